/*
 * Turns the stored newsletter state into a single-item Observable. If no choice is stored, it asks
 * the user through NewsletterDialog and persists the answer. Only an acceptance that has not yet
 * been sent chains into the account API's newsletter call. Any other outcome emits one null item
 * and completes.
 */
package de.ralteto.proscan;

import android.content.Context;

import rx.Observable;

public class NewsletterHandler {

    // Class members
    private Context context;

    // Constructor
    //------------------------------------------------------------------------------------------------------------

    public NewsletterHandler(Context context) {
        this.context = context;
    }

    // Methods
    //------------------------------------------------------------------------------------------------------------

    public Observable<Void> handleNewsletterState() {

        // Read once, when this method is called rather than at subscription, so resubscribing to
        // the returned Observable reuses this value even after the dialog has updated Settings.
        final int settingsResult = Settings.getInstance().getNewsletterResult();

        return Observable.<Boolean>create(subscriber -> {

            if (settingsResult == Settings.NEWSLETTER_NOT_INITIALIZED) {

                // Dialog never shown yet
                NewsletterDialog newsletterDialog = new NewsletterDialog(context, new NewsletterDialogListener() {
                    @Override
                    public void newsletterAccepted() {
                        Settings.getInstance().updateNewsletterState(Settings.NEWSLETTER_ACCEPTED_BUT_NOT_YET_ON_SERVER);
                        subscriber.onNext(true);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void newsletterDenied() {
                        Settings.getInstance().updateNewsletterState(Settings.NEWSLETTER_DENIED);
                        subscriber.onNext(false);
                        subscriber.onCompleted();
                    }
                });

                // Nothing is emitted until the user taps a button, so the stream stays open while
                // the dialog is shown.
                newsletterDialog.show();
            } else if (settingsResult == Settings.NEWSLETTER_ACCEPTED_BUT_NOT_YET_ON_SERVER) {

                // Dialog was accepted but not sent to server until now
                subscriber.onNext(true);
                subscriber.onCompleted();
            } else {

                // Dialog was accepted and already sent to server, or dialog was declined
                subscriber.onNext(false);
                subscriber.onCompleted();
            }

        }).flatMap(aBoolean -> {
            // True comes from state 1 or a fresh acceptance and continues with the server request.
            // False ends the stream after a single null item.
            if (aBoolean) {

                // Send newsletter request to server
                return JBLAccountAPI.getInstance().tryToInitializeNewsletter();
            } else {

                // No server request
                return Observable.just(null);
            }
        });
    }
}
