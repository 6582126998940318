/*
 * Gson target for a login reply with two flags. The JSON keys are in snake_case, and either flag
 * is false when its key is missing.
 */
package de.ralteto.proscan.models;

import com.google.gson.annotations.SerializedName;

public class RemoteLoginResponse {

    @SerializedName("newsletter_active")
    private boolean newsletterActive;

    @SerializedName("privacy_agreement")
    private boolean privacyAgreement;

    public boolean isNewsletterActive() {
        return newsletterActive;
    }

    public boolean isPrivacyAgreement() {
        return privacyAgreement;
    }
}
