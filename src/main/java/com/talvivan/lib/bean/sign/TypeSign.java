package com.talvivan.lib.bean.sign;

/** How the signature is tied to the document. */
public enum TypeSign {
    ENVELOPED, ATTACHED
}
