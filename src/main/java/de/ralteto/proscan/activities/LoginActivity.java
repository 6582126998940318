/*
 * Logs the user in or out against the account API provided by the base class, and reports the
 * outcome to the calling activity through its result. The login button does both jobs, switching
 * on isLoggedIn. A login runs as an Rx chain on the main thread: first sync the newsletter state,
 * then loginFinished. Every error is turned into a dialog by onErrorReturn. Window touches are
 * blocked from loginTaskStarted until the subscriber calls loginTaskStopped. updateUIState swaps
 * the form between its logged-in and logged-out layouts after each change and on every resume.
 */
package de.ralteto.proscan.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ralteto.proscan.APIServerError;
import de.ralteto.proscan.BaseActivity;
import de.ralteto.proscan.NewsletterHandler;
import de.ralteto.proscan.OnSwipeTouchListener;
import de.ralteto.proscan.R;
import de.ralteto.proscan.Settings;
import de.ralteto.proscan.Util;
import de.ralteto.proscan.models.RemoteLoginResponse;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";

    private static final String FORGOT_PASSWORD_LINK = "https://www.vendor.example/password-forgot";

    /**
     * Defaults to true when absent. With true, a successful login closes the screen with
     * RESULT_OK. With false, the screen stays open in its logged-in state.
     */
    public static final String EXTRA_FINISH_ON_LOGIN = "de.ralteto.proscan.FINISH_ON_LOGIN";

    private Button buttonLogin;

    private EditText editTextUsername;
    private EditText editTextPassword;

    private TextView textViewForgotPassword;

    private RelativeLayout bubbleNoAccountYet;

    private OnSwipeTouchListener swipeDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        editTextUsername = findViewById(R.id.editTextUsername);
        editTextPassword = findViewById(R.id.editTextPassword);
        textViewForgotPassword = findViewById(R.id.textViewForgotPassword);
        buttonLogin = findViewById(R.id.buttonLogin);
        Button buttonBack = findViewById(R.id.buttonBack);
        bubbleNoAccountYet = findViewById(R.id.bubbleNoAccountYet);
        TextView textView_bubbleNoAccountYet = findViewById(R.id.bubbleNoAccountYetText);

        final LoginActivity that = this;

        buttonLogin.setOnClickListener(view -> {
            if (!that.isLoggedIn()) {
                String username = editTextUsername.getText().toString();
                String password = editTextPassword.getText().toString();
                // Empty fields are rejected before any request, so no network call or progress
                // dialog starts for them.
                if (username.length() == 0 || password.length() == 0) {
                    that.showDialogOK(that.getResources().getString(R.string.login_dialog_no_credentials_message), that.getResources().getString(R.string.login_dialog_invalid_credentials_title), null);
                    return;
                }

                // Touches stay blocked until loginTaskStopped runs in the subscriber. Both
                // subscriber callbacks call it, so the window is unblocked whether the chain ends
                // normally or with an error.
                loginTaskStarted();
                showProgressDialog();

                Observable<RemoteLoginResponse> observableLogin = that.getJBLAccountAPI().tryToLogin(username, password);
                observableLogin
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1<RemoteLoginResponse, Observable<Boolean>>() {
                        @Override
                        public Observable<Boolean> call(RemoteLoginResponse remoteLoginResponse) {
                            dismissProgressDialog();

                            // If the server already has the newsletter active, only the local
                            // state is updated. Otherwise NewsletterHandler runs, and its result
                            // is mapped to true so the next step gets a value.
                            if (remoteLoginResponse.isNewsletterActive()) {
                                Settings.getInstance().updateNewsletterState(Settings.NEWSLETTER_ACCEPTED_AND_ON_SERVER);
                                return Observable.just(null);
                            }
                            else {
                                NewsletterHandler handler = new NewsletterHandler(LoginActivity.this);
                                return handler.handleNewsletterState().map(ignored -> true).subscribeOn(AndroidSchedulers.mainThread());
                            }
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1<Boolean, Observable<Object>>() {
                        @Override
                        public Observable<Object> call(Boolean aBoolean) {
                            // This step ignores the value it gets and only finishes the login,
                            // which may close the activity before loginTaskStopped runs.
                            loginFinished();
                            return Observable.just(null);
                        }
                    })
                    .onErrorReturn(new Func1<Throwable, Object>() {
                        @Override
                        public Object call(Throwable throwable) {
                            dismissProgressDialog();

                            if (throwable instanceof APIServerError) {
                                APIServerError apiServerError = (APIServerError) throwable;
                                // Status codes are checked first. Network causes are only looked
                                // at for other statuses, e.g. a 403 with an UnknownHostException
                                // inside shows the no-connectivity dialog.
                                if (apiServerError.getStatusCode() == 401) {
                                    that.showDialogOK(that.getResources().getString(R.string.login_dialog_invalid_credentials_message), that.getResources().getString(R.string.login_dialog_invalid_credentials_title), null);
                                }
                                else if (apiServerError.getStatusCode() == 500) {
                                    that.showDialogOK(that.getResources().getString(R.string.login_dialog_server_error_message), that.getResources().getString(R.string.login_dialog_server_error_title), null);
                                }
                                else if (apiServerError.getInnerException() != null) {
                                    if ((apiServerError.getInnerException() instanceof UnknownHostException) || (apiServerError.getInnerException() instanceof SocketTimeoutException)) {
                                        that.showDialogOK(that.getResources().getString(R.string.dialog_no_connectivity_text), that.getResources().getString(R.string.dialog_no_connectivity_title), null);
                                    }
                                    else if (apiServerError.getInnerException() instanceof SSLException) {
                                        that.showDialogOK(that.getResources().getString(R.string.dialog_sslerror), that.getResources().getString(R.string.dialog_sslerror_title), null);
                                    }
                                    else {
                                        showDialogWithUnexpectedException(new Exception(throwable));
                                    }
                                }
                                else {
                                    that.showDialogOK("Unknown error occurred. Please contact the support.", "Error", null);
                                }
                            }
                            else {
                                // An empty response body is treated as missing connectivity
                                if (throwable.getMessage() == null || !throwable.getMessage().startsWith("No content to map due to end-of-input")) {
                                    showDialogWithUnexpectedException(new Exception(throwable));
                                }
                                else {
                                    that.showDialogOK(that.getResources().getString(R.string.dialog_no_connectivity_text), that.getResources().getString(R.string.dialog_no_connectivity_title), null);
                                }
                            }
                            return Observable.just(null);
                        }
                    })
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object result) {
                            that.loginTaskStopped();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Log.d(TAG, throwable.getLocalizedMessage());
                            that.loginTaskStopped();
                        }
                    });
            }
            else {
                // Logging out needs no network round trip here. updateUIState then clears the
                // disabled fields and shows the login form again.
                that.getJBLAccountAPI().logout();
                updateUIState();
            }
        });

        buttonBack.setOnClickListener(view -> {
            // The caller sees RESULT_CANCELED whenever the screen is left without a completed
            // login, from this button as well as the system back key.
            that.setResult(RESULT_CANCELED);
            that.goBack();
        });

        editTextUsername.setTypeface(Util.getFontMd(this));
        editTextPassword.setTypeface(Util.getFontMd(this));
        textView_bubbleNoAccountYet.setTypeface(Util.getFontMd(this));
        textViewForgotPassword.setTypeface(Util.getFontBlk(this));
        buttonLogin.setTypeface(Util.getFontBlk(this));
        buttonBack.setTypeface(Util.getFontBlk(this));

        textView_bubbleNoAccountYet.setText(Html.fromHtml(getResources().getString(R.string.login_no_account_yet)));
        // LinkMovementMethod makes the anchors in the HTML string tappable.
        textView_bubbleNoAccountYet.setMovementMethod(LinkMovementMethod.getInstance());

        String userDeviceLink = String.format("<a href='%s'>%s</a>", FORGOT_PASSWORD_LINK, getString(R.string.forgot_password));
        textViewForgotPassword.setText(Html.fromHtml(userDeviceLink));
        // The link text is styled as an anchor, but the tap is handled here by opening the page in
        // the browser with an explicit VIEW intent.
        textViewForgotPassword.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FORGOT_PASSWORD_LINK));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            that.startActivity(intent);
        });
    }

    private void loginFinished() {
        if (getIntent().getBooleanExtra(EXTRA_FINISH_ON_LOGIN, true)) {
            setResult(RESULT_OK);
            goBack();
        }
        else {
            updateUIState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The login state can change while the screen is hidden, so it is read again on every
        // resume.
        updateUIState();
    }

    protected void updateUIState() {
        boolean isLoggedIn = isLoggedIn();
        if (isLoggedIn) {
            editTextUsername.setEnabled(false);
            editTextUsername.setText(getJBLAccountAPI().getAccountUsername());

            editTextPassword.setEnabled(false);
            // The placeholder only shows that a password is stored. It is set only when the field
            // is empty, so a password just typed is left as it is.
            if (editTextPassword.getText().toString().equals("")) {
                editTextPassword.setText("********");
            }

            buttonLogin.setText(getResources().getString(R.string.logout_button_label));

            bubbleNoAccountYet.setVisibility(View.INVISIBLE);
            // GONE rather than INVISIBLE takes the link out of the layout, which is why the login
            // button must be re-anchored under the password field.
            textViewForgotPassword.setVisibility(View.GONE);
        }
        else {
            // Logging out clears both fields; fields that are already enabled keep what was typed.
            if (!editTextUsername.isEnabled()) {
                editTextUsername.setText("");
                editTextPassword.setText("");
            }
            editTextUsername.setEnabled(true);

            editTextPassword.setEnabled(true);

            buttonLogin.setText(getResources().getString(R.string.login_button_label));

            bubbleNoAccountYet.setVisibility(View.VISIBLE);
            textViewForgotPassword.setVisibility(View.VISIBLE);
        }
        // This runs on both branches so the login button's position always matches the visibility
        // of the link.
        updateLoginButtonBelowConstraint(isLoggedIn);
    }

    protected boolean isLoggedIn() {
        return getJBLAccountAPI().isLoggedIn();
    }

    protected void loginTaskStarted() {
        // FLAG_NOT_TOUCHABLE makes the window ignore all touch input, so fields and buttons cannot
        // be used while the request is in flight.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    protected void loginTaskStopped() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void updateLoginButtonBelowConstraint(boolean isLoggedIn) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) buttonLogin.getLayoutParams();
        int viewId = isLoggedIn ? R.id.editTextPassword : R.id.textViewForgotPassword;
        // addRule with BELOW replaces the earlier anchor for that rule, so switching between the
        // two states does not pile up rules.
        layoutParams.addRule(RelativeLayout.BELOW, viewId);
        buttonLogin.setLayoutParams(layoutParams);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        goBack();
    }
}
