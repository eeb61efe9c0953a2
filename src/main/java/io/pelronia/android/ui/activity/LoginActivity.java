/*
 * Runs the sign-in screen. It checks the typed email and password, asks ApiClient to log in, and
 * on success fetches the account and then the server list before opening VpnActivity with the
 * user. Each stage replaces one shared progress dialog held in progressDialog, and each failure
 * shows an alert through showLoginError. If ApiClient already holds a logged user and a server
 * list when the screen is created, the form is skipped. Email and password are written to shared
 * preferences after full success and prefill the fields next time.
 */
package io.pelronia.android.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.pelronia.android.R;
import io.pelronia.android.api.ApiClient;
import io.pelronia.android.model.ServerLocation;
import io.pelronia.android.model.UserAccount;
import io.pelronia.android.util.EmailValidator;

import java.util.ArrayList;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Obtained in onCreate; every network step on this screen goes through it.
     */
    private ApiClient apiClient;
    // UI references.
    @BindView(R.id.email)
    AutoCompleteTextView mEmailView;
    @BindView(R.id.password)
    EditText mPasswordView;
    @BindView(R.id.login_progress)
    View mProgressView;
    @BindView(R.id.login_form)
    View mLoginFormView;

    /**
     * Set when a login request starts and cleared in onDestroy; showLoginError shows nothing while
     * it is null.
     */
    private LoginAttempt pendingLogin;
    private SharedPreferences prefs;
    /**
     * The single progress dialog on screen; every show path dismisses the previous one first.
     */
    private AlertDialog progressDialog;



    @OnClick(R.id.email_sign_in_button)
    void attemptLogin() {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // cancel records any validation error. focusView ends on the last failing field checked,
        // so when both fields fail the email gets focus, because email is checked after the
        // password.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isValidPassword(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!isValidEmail(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress dialog and start the login request.
            try {
                // Any exception from showing the dialog is swallowed so the login request is still
                // sent.
                showAuthenticating(true);
            } catch (Exception ignore) {}
            // A new LoginAttempt replaces any earlier one and keeps the typed credentials for the
            // account fetch and for saving to preferences.
            pendingLogin = new LoginAttempt(email, password);
            apiClient.login(email, password, pendingLogin);
        }
    }

    private void openVpnActivity(UserAccount user, ArrayList<ServerLocation> serverLocations) {
        Intent intent = new Intent(this, VpnActivity.class);
        intent.putExtra("extra_user", user);
        // The incoming extras "PAGE" or extra_is_open_detail_directly are forwarded to VpnActivity
        // as extra_is_open_detail_directly=true.
        if (getIntent().hasExtra("PAGE") || getIntent().hasExtra("extra_is_open_detail_directly"))
            intent.putExtra("extra_is_open_detail_directly", true);
        startActivity(intent);
        // The dialog is dismissed before finish so it is not left on a closing activity.
        dismissDialog(progressDialog);
        finish();
    }

    private void dismissDialog(AlertDialog progressDialog) {
        // Does nothing for a null dialog or one that is not showing; any exception from dismiss is
        // printed and swallowed.
        try {
            if ((progressDialog != null) && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isValidEmail(String email) {
        return EmailValidator.isValid(email);
    }

    private boolean isValidPassword(String password) {
        // At least five characters are needed: "abcd" fails, "abcde" passes.
        return password.length() > 4;
    }

    @OnClick(R.id.forgot_password_textview)
    void forgotPasswordOnClick() {
        openWebPage("https://service.example/my-account/lost-password/");
    }

    private void openWebPage(String url) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("extra_url", url);
        startActivity(intent);
    }

    /**
     * Shows or dismisses the authenticating progress dialog.
     */
    private void showAuthenticating(final boolean show) {
        // Both branches first dismiss the current dialog; only the show branch then builds a
        // non-cancelable authenticating dialog.
        if (show) {
            dismissDialog(progressDialog);
            showProgress(this, R.string.login_authenticating, false);
        } else {
            dismissDialog(progressDialog);
        }
    }

    private void showLoginError(final String error) {
        // The alert appears only while a login attempt exists, so nothing shows after onDestroy
        // clears it. runOnUiThread builds the dialog on the UI thread, whatever thread calls this
        // method.
        if (pendingLogin != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setMessage(error);
                    builder.setTitle(R.string.login_failure);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.create().show();
                }
            });
        }
    }

    private void showFetchingInfo(final boolean show) {
        if (show) {
            dismissDialog(progressDialog);
            // Unlike the authenticating dialog, this one is cancelable.
            showProgress(this, R.string.login_get_info, true);
        } else
            dismissDialog(progressDialog);
    }

    /**
     * Receives the result of ApiClient.login and chains the next requests: the account fetch, then
     * the server list. It keeps the typed email and password because the account fetch needs the
     * password and the final success saves both.
     */
    class LoginAttempt implements ApiClient.LoginCallback {
        private String email;
        private String password;

        public LoginAttempt(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        public void onFailure(String error) {
            showAuthenticating(false);
            showLoginError(error);
        }

        @Override
        public void onSuccess(String accessToken) {
            showAuthenticating(false);
            try {
                showFetchingInfo(true);
            } catch (Exception e){}
            // The account fetch takes the typed password. Its failure shows the generic
            // login_error text instead of a server message.
            apiClient.fetchAccount(password, new ApiClient.AccountCallback() {
                @Override
                public void onFailure() {
                    showFetchingInfo(false);
                    showLoginError(getString(R.string.login_error));
                }

                @Override
                public void onSuccess(UserAccount user) {
                    showFetchingInfo(false);
                    // Copies the typed password into the account so it goes with the user to
                    // VpnActivity.
                    user.setPassword(password);
                    apiClient.fetchServerList(new ApiClient.ServerListCallback() {
                        @Override
                        public void onFailure(String error) {
                            // A failed server list still opens VpnActivity, but the credentials
                            // are not saved.
                            openVpnActivity(user, null);
                        }

                        @Override
                        public void onSuccess(ArrayList<ServerLocation> locations) {
                            // Credentials are saved only after both the account and the server
                            // list succeed, under the same keys onCreate reads to prefill the
                            // form.
                            prefs.edit().putString("io.pelronia.android.email", email).apply();
                            prefs.edit().putString("io.pelronia.android.password", password).apply();
                            openVpnActivity(user, locations);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        apiClient = ApiClient.obtain(this);
        // When ApiClient already caches a user and a server list, VpnActivity opens at once. The
        // return stops the rest of onCreate, so no layout or views are bound.
        if (apiClient.getLoggedUser() != null && apiClient.getVpnLists() != null) {
            openVpnActivity(apiClient.getLoggedUser(), apiClient.getVpnLists());
            finish();
            return;
        }
        // Must be set before the prefill below and before any login callback writes to it.
        prefs = getSharedPreferences("io.pelronia.android", Context.MODE_PRIVATE);

        setContentView(R.layout.activity_login);
        // Binding must follow setContentView so the views exist; after it, mEmailView and
        // mPasswordView can be used.
        ButterKnife.bind(this);
        apiClient = ApiClient.obtain(this);
        initViews();

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The keyboard's done action or a hardware enter (IME_NULL) submits the form like
                // the sign-in button; returning true consumes the event.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    try {
                        attemptLogin();
                    } catch (Exception e) {}
                    return true;
                }
                return false;
            }
        });

        // Empty strings when nothing has been saved, which leaves the fields blank.
        String prevEmail = prefs.getString("io.pelronia.android.email", "");
        String prevPassword = prefs.getString("io.pelronia.android.password", "");

        mEmailView.setText(prevEmail);
        mPasswordView.setText(prevPassword);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
    }

    private void initViews() {
    }

    @Override
    protected void onDestroy() {
        // Clearing it stops a later login callback from showing an error alert.
        if (pendingLogin != null) {
            pendingLogin = null;
        }
        dismissDialog(progressDialog);
        super.onDestroy();
    }

    @OnClick(R.id.sign_up_textview)
    void signUpOnClick() {
        openWebPage("https://service.example/");
    }

    private void showProgress(Context context, int msgId, boolean allowCancel)
    {
        showProgressDialog(context, null, context.getString(msgId), allowCancel);
    }

    private void showProgressDialog(Context context, String title, String msg, boolean allowCancel)
    {
        // Dismisses the old dialog first so only one exists; the new one becomes progressDialog,
        // which later dismiss calls act on.
        dismissDialog(progressDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent because the dialog supplies its own container.
        View dialogView = inflater.inflate(R.layout.progress_dialog, null);
        builder.setView(dialogView);
        TextView message = dialogView.findViewById(R.id.message);
        if (msg != null)
            message.setText(msg);
        if (title != null)
            builder.setTitle(title);
        // allowCancel decides whether the back key can close the dialog.
        builder.setCancelable(allowCancel);
        progressDialog = builder.create();
        try {
            // An exception from show is ignored, leaving progressDialog set but not showing.
            progressDialog.show();
        } catch (Exception ex) {}
    }

}
