/*
 * Robolectric tests of LoginActivity against a local ApiServer: successful login from the start
 * screen and from the profile, logout, the error dialogs, the newsletter question, and the
 * forgot-password link. setUp resets singletons, starts the server with two accounts that differ
 * in their newsletter flag, and stores the privacy policy as accepted. The login helper fills the
 * fields and presses the button without waiting, so each test waits for its own visible outcome.
 * The profile intent keeps the screen open after login.
 */
package de.ralteto.proscan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import de.ralteto.proscan.activities.LoginActivity;
import de.ralteto.proscan.activities.MyAquariumsActivity;
import de.ralteto.proscan.activities.PreSelectActivity;
import de.ralteto.proscan.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login and logout against the stand-in server, its error dialogs and the newsletter question.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server = TestSupport.startServer();
        // The third argument is the account's newsletter flag. This account is true, so its login
        // records the newsletter as already accepted on the server.
        server.addAccount("fish@example.com", "secret", true);
        // This account is false, so logging in with it raises the newsletter question.
        server.addAccount("new@example.com", "secret", false);
        // Uses the same preference file and key the start screen reads for policy acceptance.
        RuntimeEnvironment.getApplication().getSharedPreferences("PrivacyPolicy", 0).edit().putBoolean("Policy", true).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static LoginActivity login(Intent intent, String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.editTextUsername)).setText(user);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
        return activity;
    }

    private static Intent profileIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra(LoginActivity.EXTRA_FINISH_ON_LOGIN, false);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void loginFromMyAquariumsStoresTheAccountAndOpensTheAquariums() {
        ActivityController<PreSelectActivity> controller = Robolectric.buildActivity(PreSelectActivity.class).setup();
        PreSelectActivity preSelect = controller.get();
        preSelect.findViewById(R.id.buttonMyAquariums).performClick();
        // My aquariums without stored credentials opens the login screen for a result.
        Intent loginIntent = shadowOf(preSelect).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());

        LoginActivity login = login(loginIntent, "fish@example.com", "secret");
        TestSupport.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("fish@example.com", Settings.getInstance().getAccountName());
        assertEquals("secret", Settings.getInstance().getAccountPassword());
        // No question is asked because the server already has the newsletter accepted for this
        // account.
        assertEquals(Settings.NEWSLETTER_ACCEPTED_AND_ON_SERVER, Settings.getInstance().getNewsletterResult());

        controller.pause();
        // The result is delivered between pause and resume, as on a device returning from the
        // login screen. After resume, My aquariums opens and its button turns green.
        shadowOf(preSelect).receiveResult(loginIntent, Activity.RESULT_OK, null);
        controller.resume();
        assertEquals(MyAquariumsActivity.class.getName(), shadowOf(preSelect).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.drawable.greenbutton, shadowOf(preSelect.findViewById(R.id.buttonMyAquariums).getBackground()).getCreatedFromResId());
    }

    @Test
    public void loginFromTheProfileStaysAndLogsOut() {
        LoginActivity login = login(profileIntent(), "fish@example.com", "secret");
        Button button = login.findViewById(R.id.buttonLogin);
        EditText username = login.findViewById(R.id.editTextUsername);
        // The button label switching to logout marks a completed login. The screen stays open
        // because of the profile intent.
        TestSupport.waitFor(() -> button.getText().toString().equals(string(R.string.logout_button_label)));
        assertFalse(login.isFinishing());
        assertFalse(username.isEnabled());
        assertEquals("fish@example.com", username.getText().toString());

        // Logging out clears the stored account at once. It re-enables and empties the username
        // field and restores the login label.
        button.performClick();
        assertNull(Settings.getInstance().getAccountName());
        assertTrue(username.isEnabled());
        assertEquals("", username.getText().toString());
        assertEquals(string(R.string.login_button_label), button.getText().toString());
    }

    @Test
    public void missingOrWrongCredentialsAndServerErrorsGiveTheirDialogs() {
        // With an empty password, the dialog is shown without any request reaching the server.
        login(profileIntent(), "fish@example.com", "");
        assertEquals(string(R.string.login_dialog_no_credentials_message), TestSupport.latestAlertMessage());
        assertTrue(server.requests.isEmpty());

        login(profileIntent(), "fish@example.com", "wrong");
        TestSupport.waitFor(() -> string(R.string.login_dialog_invalid_credentials_message).equals(TestSupport.latestAlertMessage()));
        // A rejected login stores no account name.
        assertNull(Settings.getInstance().getAccountName());

        // A 500 on the user lookup is reported as a server error, not as invalid credentials.
        server.failWith("GET", "/user", 500);
        login(profileIntent(), "fish@example.com", "secret");
        TestSupport.waitFor(() -> string(R.string.login_dialog_server_error_message).equals(TestSupport.latestAlertMessage()));
    }

    @Test
    public void newsletterYesIsSentToTheServer() {
        LoginActivity login = login(profileIntent(), "new@example.com", "secret");
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewsletterDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes_button).performClick();
        // Yes is recorded locally only after the server has accepted it with a POST to
        // /user/newsletter.
        TestSupport.waitFor(() -> Settings.getInstance().getNewsletterResult() == Settings.NEWSLETTER_ACCEPTED_AND_ON_SERVER);
        assertTrue(server.account("new@example.com").newsletter);
        assertTrue(server.requests.contains("POST /user/newsletter"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void newsletterNoIsStoredAndMyAquariumsAsksFirst() {
        // Credentials are stored beforehand, so My aquariums skips the login screen but still asks
        // about the newsletter first.
        Settings.getInstance().saveAccountName("new@example.com");
        Settings.getInstance().saveAccountPassword("secret");
        PreSelectActivity preSelect = Robolectric.buildActivity(PreSelectActivity.class).setup().get();
        preSelect.findViewById(R.id.buttonMyAquariums).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewsletterDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Nothing opens while the question is pending.
        assertNull(shadowOf(preSelect).getNextStartedActivity());

        dialog.findViewById(R.id.dialog_no_button).performClick();
        // peek does not consume the started intent, so it can still be read at 514.
        TestSupport.waitFor(() -> shadowOf(preSelect).peekNextStartedActivity() != null);
        assertEquals(Settings.NEWSLETTER_DENIED, Settings.getInstance().getNewsletterResult());
        assertEquals(MyAquariumsActivity.class.getName(), shadowOf(preSelect).getNextStartedActivity().getComponent().getClassName());
        // No only stores NEWSLETTER_DENIED locally, and nothing is sent to the server.
        assertFalse(server.requests.contains("POST /user/newsletter"));
    }

    @Test
    public void forgotPasswordOpensTheBrowser() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.textViewForgotPassword).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The link is a fixed address opened in the browser through ACTION_VIEW.
        assertEquals("https://www.vendor.example/password-forgot", intent.getDataString());
    }
}
