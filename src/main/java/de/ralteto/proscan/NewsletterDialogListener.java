/*
 * Callbacks fired by NewsletterDialog when the user picks yes or no.
 */
package de.ralteto.proscan;

public interface NewsletterDialogListener {
    public void newsletterAccepted();
    public void newsletterDenied();
}
