/*
 * Holds the certificate list that Gson reads from the JSON key "certificates", handing it out
 * through one getter.
 */
package com.talvivan.inbox.model.dto;

import com.google.gson.annotations.SerializedName;
import com.talvivan.inbox.model.CosignCertificate;

import java.util.List;

public class CertificateList {


    public List<CosignCertificate> getCertificates() {
        return certificates;
    }

    @SerializedName("certificates")
    private List<CosignCertificate> certificates;
}
