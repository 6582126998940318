/*
 * Callback fired once the user confirms the privacy policy dialog.
 */
package de.ralteto.proscan;

public interface PrivacyPolicyDialogListener {
    public void policyAccepted();
}
