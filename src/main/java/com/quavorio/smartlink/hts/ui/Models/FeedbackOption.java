/*
 * Pairs a variant name with a mail string. The constructor sets both, and getters return them
 * unchanged, including null.
 */
package com.quavorio.smartlink.hts.ui.Models;

public class FeedbackOption {

    String variantName;
    String mail;

    public FeedbackOption(String variantName, String mail) {
        this.variantName = variantName;
        this.mail = mail;
    }

    public String getMail() {
        return mail;
    }

    public String getVariantName() {
        return variantName;
    }
}
