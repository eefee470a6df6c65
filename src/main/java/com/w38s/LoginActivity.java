/*
 * Login screen that checks the username and password fields and posts them to the "login" API. It
 * then acts on the reply. A reply without an OTP link stores the token and opens StartupActivity.
 * Otherwise a bottom sheet asks for a 5-digit OTP. The sheet puts the finished code in
 * pendingPassword and clicks the login button, so attemptLogin sends the code in place of the
 * password. The fields otpView and errorChip are non-null only while the sheet is open, and login
 * replies use this to choose between opening the sheet and showing a wrong-code error. Google
 * sign-in goes through Credential Manager and GoogleSignInCallback, which calls loginWithGoogle. A
 * help button opens a WebView dialog run by HelpDialogWebClient.
 */
package com.w38s;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mukesh.OtpView;

import java.util.Map;

import androidx.core.content.ContextCompat;
import androidx.credentials.CredentialManager;
import androidx.credentials.GetCredentialRequest;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.ConfigManager;

import app.network.WebAppBridge;
import app.network.ApiRequester;

import app.widget.LoadingDialog;
import app.dialog.ErrorDialogs;

import web.id.isipulsa.appkita.R;

public class LoginActivity extends BaseActivity
{
    private TextInputEditText usernameInput;
    private TextInputEditText passwordInput;
    /**
     * Resolved in onCreate from the inputs' parents; used to show and clear field errors.
     */
    private TextInputLayout usernameLayout, passwordLayout;

    /**
     * Shared session; holds the username, token and request parameters used by every call here.
     */
    ConfigManager session;
    /**
     * Set while the OTP sheet is open and cleared to null by its cancel button; login replies and
     * delayed handlers test it.
     */
    OtpView otpView;
    Chip errorChip;
    /**
     * Created on first use by login, and replaced on each loginWithGoogle call.
     */
    LoadingDialog progressDialog;
    BottomSheetDialog otpSheet;
    /**
     * OTP code waiting to be sent. While set, the password length check is skipped, and the code
     * is used once and then cleared.
     */
    private String pendingPassword;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Back finishes the activity with the same fade used when it opened.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed()
            {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            getWindow().setNavigationBarColor(getColor(R.color.white));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        context = this;
        session = ConfigManager.getInstance(this);

        usernameInput = findViewById(R.id.username);
        passwordInput = findViewById(R.id.password);

        // The casts assume each input sits two levels below its TextInputLayout; a different
        // nesting would throw ClassCastException.
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();
        passwordLayout = (TextInputLayout) passwordInput.getParent().getParent();

        // A username saved by an earlier login is filled in, and focus moves to the password
        // field.
        if (!session.getUsername().isEmpty()) {
            usernameInput.setText(session.getUsername());
            passwordInput.requestFocus();
        }

        // Any focus change on a field clears that field's error message.
        usernameInput.setOnFocusChangeListener((v, hasFocus) -> {
            usernameLayout.setErrorEnabled(false);
        });

        passwordInput.setOnFocusChangeListener((v, hasFocus) -> {
            passwordLayout.setErrorEnabled(false);
        });

        findViewById(R.id.button).setOnClickListener(v -> attemptLogin());

        // Both links finish this activity, so back from the next screen does not come back here.
        findViewById(R.id.pwdButton).setOnClickListener((v) -> {
            startActivity(new Intent(context, ForgotPassActivity.class));
            finish();
        });

        findViewById(R.id.btn_register).setOnClickListener((v) -> {
            startActivity(new Intent(context, RegisterActivity.class));
            finish();
        });

        findViewById(R.id.help).setOnClickListener((v) -> showHelpDialog());

        // Both extras must be present. The fields are then filled and login runs at once, without
        // the length checks in attemptLogin.
        if (getIntent().getStringExtra("username") != null && getIntent().getStringExtra("password") != null) {
            String username = getIntent().getStringExtra("username");
            String password = getIntent().getStringExtra("password");
            usernameInput.setText(username);
            passwordInput.setText(password);
            login(username, password);
        }

        // Setting the filter to false offers every Google account on the device, not only ones
        // used with this app before. The web client id is the server client id the ID token is
        // requested for.
        GetCredentialRequest googleIdRequest = new GetCredentialRequest.Builder()
            .addCredentialOption(new GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(getString(R.string.default_web_client_id))
            .build())
            .build();

        CredentialManager credentialManager = CredentialManager.create(LoginActivity.this);

        ImageButton googleSignInButton = findViewById(R.id.googleSignInButton);
        googleSignInButton.setVisibility(View.VISIBLE);
        googleSignInButton.setOnClickListener(l -> {
            // The answer comes on the main thread's executor; the callback also moves the result
            // to the UI thread itself.
            credentialManager.getCredentialAsync(baseContext, googleIdRequest, new CancellationSignal(), ContextCompat.getMainExecutor(LoginActivity.this), new GoogleSignInCallback(LoginActivity.this));
        });
    }

    private void attemptLogin()
    {
        // Hides the keyboard before validation so error messages and dialogs are not covered.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        boolean cancel = false;

        CharSequence username = usernameInput.getText();
        CharSequence password = passwordInput.getText();

        // Usernames must be 4 to 16 characters; for example, "abc" fails and "abcd" passes.
        if (username == null || (username.length() < 4 || username.length() > 16)) {
            usernameLayout.setErrorEnabled(true);
            usernameLayout.setError(getString(R.string.error_username_length));
            cancel = true;
        }

        // Passwords must be 5 to 32 characters, unless an OTP code is waiting to be sent.
        if (pendingPassword == null && (password == null || (password.length() < 5 || password.length() > 32))) {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getString(R.string.password_length_helper));
            cancel = true;
        }

        // Both fields passed, so any earlier errors are removed before the request.
        if (!cancel) {
            usernameLayout.setErrorEnabled(false);
            passwordLayout.setErrorEnabled(false);

            // A code entered in the OTP sheet is sent in place of the password
            if (pendingPassword != null) {
                // The code is cleared right after use, so the next manual press sends the typed
                // password again.
                password = pendingPassword;
                pendingPassword = null;
            }

            login(username.toString(), password.toString());
        }
    }

    private void showHelpDialog()
    {
        // Help page address with action=login. The same address is what the web client later
        // compares links against.
        final String url = session.resolveUrl("/contact-us-alternative?action=login");

        @SuppressLint("InflateParams")
        final View contentView = View.inflate(context, R.layout.custom_help_dialog, null);
        final ProgressBar progressBar = contentView.findViewById(R.id.progressBar);
        final WebView webView = contentView.findViewById(R.id.webView);

        // The dialog can be cancelled with back or an outside tap.
        final AlertDialog dialog = new app.builder.BaseDialogBuilder(context).setView(contentView).setCancelable(true).create();

        // Client, settings and load are set up when the dialog is shown, so loading starts only
        // once the dialog is on screen.
        dialog.setOnShowListener(d -> {
            webView.setWebViewClient(new HelpDialogWebClient(LoginActivity.this, url, dialog, progressBar, webView));

            final WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Sends a fixed user agent string of "WebView" to the help page.
            webSettings.setUserAgentString("WebView");
            // Scripts in the help page can call the bridge object under the name "w38s".
            webView.addJavascriptInterface(new WebAppBridge(LoginActivity.this), "w38s");
            // A cached copy is used when one exists, even if expired; otherwise the network is
            // used.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webSettings.setDomStorageEnabled(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            webSettings.setUseWideViewPort(true);
            webSettings.setSaveFormData(true);

            webView.loadUrl(url);
        });

        dialog.show();
    }

    private void login(final String username, final String password)
    {
        // One loading dialog is reused across attempts, and it is not shown twice.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();
        }
        if (!progressDialog.isShowing())
            progressDialog.show();

        Map<String, String> params = session.buildRequestParams();
        // The session's stored auth fields are dropped so the server gets only the typed username
        // and password.
        params.remove("auth_username");
        params.remove("auth_token");
        params.put("username", username);
        params.put("password", password);

        ApiRequester request = new ApiRequester(LoginActivity.this);
        request.request(session.buildApiUrl("login"), params, new ApiRequester.ApiCallback()
        {
            @Override
            public void onSuccess(String response)
            {
                // The dialog is dismissed before parsing, so it closes even when the reply is not
                // valid JSON.
                progressDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        // On success, the username is saved before the OTP check, so it stays
                        // filled in even when an OTP is still needed.
                        session.getPreferences().edit().remove("show_privacy_policy").apply();
                        session.setUsername(username);
                        json = json.getJSONObject("results");
                        String otpLink = json.getString("otp");
                        String otp = json.has("otp_value") ? json.getString("otp_value") : null;
                        // An empty "otp" value means login is complete. The token is stored, the
                        // app PIN is reset, any open OTP sheet is closed, and startup follows.
                        if (otpLink.isEmpty()) {
                            session.setToken(json.getString("token"));
                            session.setPinApp("");
                            if (otpSheet != null && otpSheet.isShowing())
                                otpSheet.dismiss();
                            startActivity(new Intent(context, StartupActivity.class));
                            finish();
                        } else if (otpView == null) {
                            showOtpSheet(otpLink, otp);
                        } else {
                            showOtpError(getString(R.string.wrong_otp_code));
                        }
                    } else {
                        String message = json.getString("message");
                        // A failure whose message contains "OTP" opens the sheet with the generic
                        // message. While the sheet is open, any failure is shown as a wrong code
                        // rather than the server's message.
                        if (message.contains("OTP")) {
                            if (otpView == null) {
                                showOtpSheet(null, null);
                            } else {
                                showOtpError(getString(R.string.wrong_otp_code));
                            }
                        } else if (otpView != null) {
                            showOtpError(getString(R.string.wrong_otp_code));
                        } else {
                            showMessage(message);
                        }
                    }
                } catch (JSONException e) {
                    // A reply missing a required key, or one that is not JSON, shows the parser's
                    // error message.
                    showMessage(e.getMessage());
                }
            }

            @Override
            public void onError(String message)
            {
                progressDialog.dismiss();
                showMessage(message);
            }
        });
    }

    private void showOtpError(String message)
    {
        // Does nothing once the sheet has been cancelled, since both views are then null.
        if (errorChip == null || otpView == null) return;

        otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        otpView.setItemBackground(androidx.core.content.ContextCompat.getDrawable(baseContext, R.drawable.otp_view_error));

        // After 500 ms the code is erased and the normal colours return, ready for a new attempt.
        new Handler().postDelayed(() -> {
            // The sheet may have been cancelled in the meantime
            if (otpView == null) return;
            otpView.setText("");
            otpView.requestFocus();
            otpView.setTextColor(getResources().getColor(R.color.colorPrimary));
            otpView.setItemBackground(androidx.core.content.ContextCompat.getDrawable(baseContext, R.drawable.otp_view));
        }, 500);

        errorChip.setText(message);
        errorChip.setVisibility(View.VISIBLE);

        Animation shake = AnimationUtils.loadAnimation(baseContext, R.anim.shake);
        errorChip.startAnimation(shake);

        // The error chip hides again after 1500 ms, unless the sheet was cancelled in between.
        new Handler().postDelayed(() -> {
            if (errorChip == null) return;
            errorChip.clearAnimation();
            errorChip.setVisibility(View.GONE);
        }, 1500);
    }

    private void showMessage(String message)
    {
        ErrorDialogs.showError(context, message, false);
    }

    @SuppressLint({"InflateParams", "RestrictedApi"})
    private void showOtpSheet(String otpLink, String otpValue)
    {
        String otpMessage;

        // A null link means the sheet came from a failure message, so the generic text is used.
        // Otherwise a known OTP value, or else the link, replaces {SOURCE} in the text.
        if (otpLink == null) {
            otpMessage = getString(R.string.otp_message_1);
        } else if (otpValue != null) {
            otpMessage = getString(R.string.otp_message_2).replace("{SOURCE}", otpValue);
        } else {
            otpMessage = getString(R.string.otp_message_3).replace("{SOURCE}", otpLink);
        }

        // A new sheet is built on each call. This only happens while otpView is null, so one sheet
        // is open at a time.
        otpSheet = new BottomSheetDialog(baseContext);

        final View view = View.inflate(baseContext, R.layout.pin_view, null);

        view.findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.footer).setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.title)).setText(R.string.otp_code);

        TextView message = view.findViewById(R.id.message);
        message.setText(otpMessage);
        message.setVisibility(View.VISIBLE);

        // Assigning these two fields marks the sheet as open for the login reply handling.
        errorChip = view.findViewById(R.id.error);

        otpView = view.findViewById(R.id.otp_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }

        // The code is 5 digits, and completion fires when the fifth is entered.
        otpView.setItemCount(5);

        otpView.requestFocus();

        // A complete code is submitted through the login button
        otpView.setOtpCompletionListener(otp -> {
            // The code is stored, and the login button is pressed after 200 ms, so attemptLogin
            // skips the password check and sends the code.
            pendingPassword = otp;
            new Handler().postDelayed(() -> findViewById(R.id.button).performClick(), 200);
        });

        final MaterialButton showButton = view.findViewById(R.id.maskButton);
        showButton.setOnClickListener((v) -> {
            // The current button label decides the direction. Showing removes masking, and hiding
            // masks each digit with a dot.
            if (showButton.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
                otpView.setMaskingChar(null);
                showButton.setText(R.string.hide);
            } else {
                otpView.setMaskingChar("●");
                showButton.setText(R.string.show);
            }
        });

        final TextView cancel = view.findViewById(R.id.cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener((v) -> {
            // Clearing these fields lets a later login open a fresh sheet, and makes the pending
            // delayed handlers return early.
            otpView = null;
            errorChip = null;
            otpSheet.dismiss();
        });

        // Back and outside taps cannot close the sheet, so the cancel button is the only way to
        // clear the sheet state.
        otpSheet.setCancelable(false);

        otpSheet.setContentView(view);

        otpSheet.setOnShowListener((dlg) -> {
            // The peek height is set to the full content height, so the sheet opens fully
            // expanded.
            final FrameLayout bottomSheet = otpSheet.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null)
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());

            if (otpSheet.getWindow() != null) {
                otpSheet.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // The background is not dimmed, and the keyboard is kept open for entering the
                // code.
                otpSheet.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });

        otpSheet.show();
    }

    public void loginWithGoogle(String email, String idToken)
    {
        // A new dialog replaces any earlier one, so later dismissals act on this one.
        progressDialog = new LoadingDialog.LoadingDialogBuilder(baseContext)
            .setMessage(getString(R.string.processing))
            .setCancelable(false)
            .build();

        progressDialog.show();

        // Unlike password login, the session's own parameters are kept, and the ID token and email
        // are added.
        Map<String, String> params = session.buildRequestParams();
        params.put("token", idToken);
        params.put("email", email);

        ApiRequester request = new ApiRequester(LoginActivity.this);
        request.request(session.buildApiUrl("sign-with-google"), params, new ApiRequester.ApiCallback()
        {
            @Override
            public void onSuccess(String response)
            {
                progressDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        json = json.getJSONObject("results");
                        // An empty username means no account is linked yet. Registration opens
                        // with the email and token from the reply, and this activity stays open.
                        if (json.getString("username").isEmpty()) {
                            Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                            intent.putExtra("email", json.getString("email"));
                            intent.putExtra("token", json.getString("token"));
                            startActivity(intent);
                        } else {
                            session.setUsername(json.getString("username"));
                            session.setToken(json.getString("token"));
                            session.setPinApp("");
                            // Clears these stored preferences after the new username and token are
                            // saved, before startup runs.
                            session.getPreferences().edit()
                                .remove("qrcode_url")
                                .remove("pref_use_pin_app")
                                .remove("pref_fingerprint")
                                .remove("show_privacy_policy")
                                .remove("balance_str")
                                .remove("user_name")
                                .remove("user_email")
                                .remove("last_numbers")
                                .apply();
                            finish();
                            // Finish is called before the start, so this screen is not left on the
                            // back stack.
                            startActivity(new Intent(baseContext, StartupActivity.class));
                        }
                    } else {
                        String message = json.getString("message");
                        showMessage(message);
                    }
                } catch (JSONException e) {
                    showMessage(e.getMessage());
                }
            }

            @Override
            public void onError(String message)
            {
                progressDialog.dismiss();

                showMessage(message);
            }
        });
    }
}
