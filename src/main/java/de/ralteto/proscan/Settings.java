/*
 * Process-wide accessor for account credentials and the newsletter consent state, all kept in one
 * private SharedPreferences file. The single instance is obtained through getInstance, and each
 * write uses commit so the value is stored before the call returns.
 */
package de.ralteto.proscan;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

    // Constants
    private static final String PREFS_FILE = "AccountData";
    //------------------------------------------------------------------------------------------------------------

    // Class members
    private static Settings instance;
    private Context context;
    //------------------------------------------------------------------------------------------------------------

    // Constructor
    //------------------------------------------------------------------------------------------------------------

    public static Settings getInstance() {
        if (instance == null) {
            // Created lazily from the app context on first use; later calls reuse this instance.
            instance = new Settings(JBLApp.getContext());
        }

        // Refresh the context on every access
        instance.context = JBLApp.getContext();

        return instance;
    }

    private Settings(Context context) {
        this.context = context;
    }
    //------------------------------------------------------------------------------------------------------------

    // Property accessors
    //------------------------------------------------------------------------------------------------------------

    public String getAccountName() {
        // Returns null until an account name has been saved.
        return getSharedPreferences().getString(PREF_ACCOUNT_NAME, null);
    }

    public String getAccountPassword() {
        return getSharedPreferences().getString(PREF_ACCOUNT_PASSWORD, null);
    }

    public void saveAccountName(String accountName) {
        // commit writes synchronously on the calling thread, and its boolean result is not used
        // here.
        getSharedPreferences().edit().putString(PREF_ACCOUNT_NAME, accountName).commit();
    }

    public void saveAccountPassword(String accountPassword) {
        getSharedPreferences().edit().putString(PREF_ACCOUNT_PASSWORD, accountPassword).commit();
    }

    private static final String PREF_ACCOUNT_NAME = "accountName";
    private static final String PREF_ACCOUNT_PASSWORD = "accountPassword";
    private static final String PREF_NEWSLETTER = "newsletter";

    // Returns SharedPreferences where Settings values are stored
    private SharedPreferences getSharedPreferences() {
        // Looked up on each access through the current context instead of being cached.
        return this.context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    // Newsletter states
    public static final int NEWSLETTER_NOT_INITIALIZED = 0;
    /**
     * Stored under the newsletter key. NewsletterHandler treats 0 as ask the user, 1 as send to
     * the server, and 2, 3 or any other value as nothing to do.
     */
    public static final int NEWSLETTER_ACCEPTED_BUT_NOT_YET_ON_SERVER = 1;
    public static final int NEWSLETTER_ACCEPTED_AND_ON_SERVER = 2;
    public static final int NEWSLETTER_DENIED = 3;

    public int getNewsletterResult() {
        // Falls back to NEWSLETTER_NOT_INITIALIZED when nothing has been stored yet, which makes
        // NewsletterHandler show the dialog.
        return getSharedPreferences().getInt(PREF_NEWSLETTER, NEWSLETTER_NOT_INITIALIZED);
    }

    public void updateNewsletterState(int newsletterState) {
        getSharedPreferences().edit().putInt(PREF_NEWSLETTER, newsletterState).commit();
    }
}
