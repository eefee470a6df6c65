/*
 * Drives the registration screen end to end against the test server: each test opens
 * RegisterActivity, which shows a terms dialog first, then fills the form and checks what the
 * server stored or what the screen reports. `open` records the terms dialog in `terms` and `agree`
 * uses it, so `agree` must run on a screen that came from `open`. `fill` types the fields and taps
 * the submit button, letting queued work finish so server state can be checked right after. A
 * reCAPTCHA token can be supplied through a system property, which is cleared after every test.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.config.ConfigManager;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** Registering: the terms sheet, the field checks, reCAPTCHA, the register call and the login that follows. */
public class RegisterActivityTest extends AppTest {
    /**
     * The terms dialog of the screen last opened by `open`; it is the newest dialog right after
     * setup.
     */
    private Dialog terms;

    /**
     * ConfigManager is reset before each test so the register screen, not an earlier test, creates
     * it.
     */
    @Before
    public void fresh() throws Exception {
        Screens.freshConfig();
    }

    /**
     * Only the reCAPTCHA test sets this property; clearing it keeps later tests from sending a
     * device token.
     */
    @After
    public void clearToken() {
        System.clearProperty("recaptcha.token");
    }

    private RegisterActivity open(Intent intent) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        // Read before `settle()` so the terms dialog is caught before anything the settled work
        // shows can become the latest dialog.
        terms = ShadowDialog.getLatestDialog();
        settle();
        return register;
    }

    private RegisterActivity agree(RegisterActivity register) {
        // Finishing the page load is what enables the agree button, as the terms test shows it
        // disabled before; without this call the click below would do nothing.
        WebView web = terms.findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        terms.findViewById(R.id.agree).performClick();
        return register;
    }

    private void fill(Activity a, String username, String email, String phone, String password) {
        ((EditText) a.findViewById(R.id.username)).setText(username);
        // A null email leaves the field untouched, for when the screen has filled and locked it
        // itself.
        if (email != null) ((EditText) a.findViewById(R.id.email)).setText(email);
        ((EditText) a.findViewById(R.id.phoneNumber)).setText(phone);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        a.findViewById(R.id.button).performClick();
        settle();
    }

    private String error(Activity a, int input) {
        // The EditText sits two levels under its TextInputLayout, which holds the error text; null
        // means the field has no error.
        CharSequence e = ((TextInputLayout) a.findViewById(input).getParent().getParent()).getError();
        return e == null ? null : e.toString();
    }

    @Test
    public void registeringCreatesTheAccountThenLogsIn() throws Exception {
        RegisterActivity register = agree(open(null));
        assertFalse(terms.isShowing());
        fill(register, "budi_baru", "budi@example.com", "+62 812-9999-0000", "rahasia99");
        JSONObject user = server.state.user("budi_baru");
        assertNotNull(user);
        // The phone is stored normalised: "+62 812-9999-0000" is saved as "081299990000".
        assertEquals("081299990000", user.getString("phone"));
        assertEquals("Pendaftaran berhasil", Screens.toast());
        Activity login = startNext();
        assertTrue(login instanceof LoginActivity);
        // The token the login screen saved must map, in the server's token table, to the newly
        // registered username, so the login used the new account.
        assertEquals("budi_baru", server.state.tokens.get(ConfigManager.getInstance(login).getToken()));
        assertEquals(StartupActivity.class.getName(), Screens.next(login));
    }

    @Test
    public void theTermsComeFromTheServerAndDisagreeingReturnsToLogin() {
        RegisterActivity register = open(null);
        WebView web = terms.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Syarat dan Ketentuan"));
        assertFalse(terms.findViewById(R.id.agree).isEnabled());
        // Disagreeing leads back to the login screen rather than leaving a blank register screen.
        terms.findViewById(R.id.disagree).performClick();
        assertEquals(LoginActivity.class.getName(), Screens.next(register));
    }

    @Test
    public void fieldsAreCheckedInOrderBeforeAnythingIsSent() throws Exception {
        RegisterActivity register = agree(open(null));
        // Only the first failing field gets an error: the 3-letter username is flagged and the bad
        // email is not yet marked.
        fill(register, "abc", "a@b", "08", "123");
        assertEquals(register.getString(R.string.error_username_length), error(register, R.id.username));
        assertNull(error(register, R.id.email));
        // With a 4-letter username the check moves on to the email, and "a@b" is rejected.
        fill(register, "abcd", "a@b", "08", "123");
        assertEquals(register.getString(R.string.error_email), error(register, R.id.email));
        // Once username and email pass, the 3-digit password fails; no account was ever created
        // for any attempt.
        fill(register, "abcd", "a@b.co", "0812", "123");
        assertEquals(register.getString(R.string.password_length_helper), error(register, R.id.password));
        assertNull(server.state.user("abcd"));
    }

    @Test
    public void aTakenUsernameShowsTheServersMessage() {
        RegisterActivity register = agree(open(null));
        fill(register, "demo", "lain@example.com", "081200001111", "rahasia99");
        assertTrue(texts(Screens.dialogView()).contains("Username sudah digunakan"));
        // After a server refusal the submit button is usable again and no screen is started.
        assertTrue(register.findViewById(R.id.button).isEnabled());
        assertNull(Screens.next(register));
    }

    @Test
    public void withAReCaptchaKeyTheDevicesTokenIsSentAndChecked() throws Exception {
        // With a site key set, the server requires this exact token; the first attempt sends none
        // and is refused.
        server.state.db.put("recaptcha_key", "site-key").put("recaptcha_token", "captcha-ok");
        RegisterActivity register = agree(open(null));
        fill(register, "tanpa_token", "t@example.com", "081200002222", "rahasia99");
        assertTrue(texts(Screens.dialogView()).contains(register.getString(R.string.cannot_verify_request)));
        assertNull(server.state.user("tanpa_token"));

        System.setProperty("recaptcha.token", "captcha-ok");
        fill(register, "dengan_token", "d@example.com", "081200003333", "rahasia99");
        assertNotNull(server.state.user("dengan_token"));
    }

    @Test
    public void aGoogleEmailIsLockedAndRegisteredAsVerified() throws Exception {
        // Extras as for a Google sign-in: the email comes with an ID token.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)
                .putExtra("email", "baru@example.com").putExtra("token", "google-id-token-baru");
        RegisterActivity register = agree(open(intent));
        assertFalse(register.findViewById(R.id.email).isEnabled());
        // The email field is skipped because the screen has filled it from the intent and disabled
        // it.
        fill(register, "baru", null, "081200004444", "rahasia99");
        JSONObject user = server.state.user("baru");
        assertEquals("baru@example.com", user.getString("email"));
        assertTrue(user.getBoolean("email_verified"));
    }

    @Test
    public void whenTheTermsCannotBeFetchedTheirPageCanStillBeAgreedTo() {
        // With the server stopped the terms fail to load, yet the agree button must still be
        // enabled so registration is not blocked.
        server.stop();
        open(null);
        assertTrue(terms.findViewById(R.id.agree).isEnabled());
    }
}
