package com.talvivan.inbox.model.dto;

import com.google.gson.annotations.SerializedName;
import com.talvivan.inbox.model.Certificate2;

import java.util.List;

/**
 * Gson-mapped wrapper. If the JSON has no "certificates" key, getCertificates returns null.
 */
public class CertificateList {


    public List<Certificate2> getCertificates() {
        return certificates;
    }

    @SerializedName("certificates")
    private List<Certificate2> certificates;
}
