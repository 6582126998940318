/*
 * Holds the signed-in account's username and password in a lazily created shared instance,
 * mirrored in Settings so they survive restarts. tryToLogin checks credentials against the server
 * and stores them only after a response is parsed, and logout clears them.
 * tryToInitializeNewsletter registers the newsletter and makes up to three attempts, pausing ten
 * seconds on the calling thread after each failure, counted in a field shared across calls.
 */
package de.ralteto.proscan;

import android.content.Context;

import com.google.gson.GsonBuilder;

import de.ralteto.proscan.gson.BooleanTypeAdapter;
import de.ralteto.proscan.models.RemoteLoginResponse;
import de.ralteto.proscan.models.wrappers.RemoteLoginWrapperResponse;

import rx.Observable;

public class JBLAccountAPI {
    private static final String TAG = "JBLAccountAPI";
    private static JBLAccountAPI instance;

    private String accountName;
    private String accountPassword;
    private Context context;
    /**
     * Counts down on each failed attempt; at zero the next call resets it and gives up. Trace:
     * failures at 3, 2 and 1 make three requests, and the call at 0 completes empty.
     */
    private int attemptsLeftToEnableNewsletter = 3;
    private final int timeToWaitBetweenAttempts = 10; // sec

    private JBLAccountAPI(Context context) {
        this.context = context;
        this.loadAccountData();
    }

    public static JBLAccountAPI getInstance() {
        if (instance == null) {
            instance = new JBLAccountAPI(JBLApp.getContext());
        }
        // Refreshed on every call so new HTTP clients get the current application context.
        instance.context = JBLApp.getContext();
        return instance;
    }

    private void loadAccountData() {
        accountName = Settings.getInstance().getAccountName();
        accountPassword = Settings.getInstance().getAccountPassword();
    }

    private void saveAccountData() {
        Settings.getInstance().saveAccountName(accountName);
        Settings.getInstance().saveAccountPassword(accountPassword);
    }


    public String getAccountUsername() {
        return accountName;
    }

    public String getAccountPassword() {
        return accountPassword;
    }

    /**
     * Only the username is checked; the password may still be null.
     */
    public boolean isLoggedIn() {
        return null != accountName;
    }

    /**
     * The response is parsed by gson with a custom boolean adapter. Credentials and the newsletter
     * flag are set only inside flatMap, so a failed request leaves the stored account unchanged.
     */
    public Observable<RemoteLoginResponse> tryToLogin(String username, String password) {
        JBLHttpClient httpClient = new JBLHttpClient(context);

        return httpClient
                .get("https://api.vendor.example/user", username, password)
                .flatMap((String result) -> {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(boolean.class, new BooleanTypeAdapter());
                    RemoteLoginWrapperResponse response = gsonBuilder.create().fromJson(result, RemoteLoginWrapperResponse.class);

                    accountName = username;
                    accountPassword = password;
                    if (response.getData().isNewsletterActive()) {
                        Settings.getInstance().updateNewsletterState(Settings.NEWSLETTER_ACCEPTED_AND_ON_SERVER);
                    }
                    saveAccountData();

                    return Observable.just(response.getData());
                });
    }

    public Observable<Void> tryToInitializeNewsletter() {
        if (attemptsLeftToEnableNewsletter <= 0) {
            // Three attempts are used up; the next request starts with three again.
            attemptsLeftToEnableNewsletter = 3;
            return Observable.empty();
        }

        JBLHttpClient httpClient = new JBLHttpClient(context);

        return httpClient
                .postJsonToUrl(null, "https://api.vendor.example/user/newsletter", true)
                .flatMap((result) -> {
                    Settings.getInstance().updateNewsletterState(Settings.NEWSLETTER_ACCEPTED_AND_ON_SERVER);

                    return Observable.just((Void)null);
                })
                .onErrorResumeNext((error) -> {
                    if (error instanceof APIServerError) {
                        if (((APIServerError)error).getStatusCode() == 422) {
                            Settings.getInstance().updateNewsletterState(Settings.NEWSLETTER_ACCEPTED_AND_ON_SERVER);

                            return Observable.just((Void)null);
                        } else {
                            return retryNewsletterInitialization();
                        }
                    }
                    else {
                        return retryNewsletterInitialization();
                    }
                })
                .flatMap((ignored) -> {
                    return Observable.just((Void)null);
                });
    }

    private Observable<Void> retryNewsletterInitialization() {
        attemptsLeftToEnableNewsletter--;

        try {
            // Blocks the thread delivering the error for ten seconds before calling again.
            Thread.sleep(1000 * timeToWaitBetweenAttempts);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return tryToInitializeNewsletter();
    }

    /**
     * Writes the cleared values to Settings as well, so the logout persists.
     */
    public void logout() {
        accountName = null;
        accountPassword = null;

        saveAccountData();
    }
}
