/*
 * Opens the login screen against the test server and checks each way in: username and password,
 * the local length checks, the server's refusal, the OTP sheet, credentials handed over in an
 * intent, and Google sign-in with account details set as system properties. Success means the
 * token saved in ConfigManager maps to the expected user in server.state.tokens and
 * StartupActivity is started; failure means no token was saved. The help dialog's WebViewClient is
 * called directly to check how it hands on links and handles a failed request.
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
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.config.ConfigManager;
import server.AuthApi;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** The login screen: password login, its checks, the OTP step, the register hand-over and Google sign-in. */
public class LoginActivityTest extends AppTest {

    @Before
    public void fresh() throws Exception {
        Screens.freshConfig();
    }

    /**
     * The Google account lives in system properties, which outlast a single test, so they are
     * cleared after each one to keep a later test from signing in with a left-over account.
     */
    @After
    public void clearAccount() {
        System.clearProperty("google.account.email");
        System.clearProperty("google.account.idToken");
    }

    private ConfigManager config() {
        return ConfigManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private LoginActivity open() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        return login;
    }

    private void type(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.button).performClick();
        settle();
    }

    private String signedInUser() {
        // Maps the token saved on the device back to a user through the server's token table,
        // which shows the session is one the server really issued.
        return server.state.tokens.get(config().getToken());
    }

    @Test
    public void passwordLoginStoresTheSessionAndStartsTheApp() throws Exception {
        LoginActivity login = open();
        type(login, "demo", "rahasia123");
        assertEquals("demo", config().getUsername());
        assertEquals("demo", signedInUser());
        assertEquals(StartupActivity.class.getName(), Screens.next(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void tooShortFieldsShowErrorsAndSendNothing() {
        LoginActivity login = open();
        // Both values are short enough to fail the local checks, so no token is stored and no
        // screen is started.
        type(login, "abc", "1234");
        TextInputLayout user = (TextInputLayout) login.findViewById(R.id.username).getParent().getParent();
        TextInputLayout pass = (TextInputLayout) login.findViewById(R.id.password).getParent().getParent();
        assertEquals(login.getString(R.string.error_username_length), String.valueOf(user.getError()));
        assertEquals(login.getString(R.string.password_length_helper), String.valueOf(pass.getError()));
        assertEquals("", config().getToken());
        assertNull(Screens.next(login));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = open();
        type(login, "demo", "salah123");
        assertTrue(texts(Screens.dialogView()).contains("Username atau password salah"));
        assertEquals("", config().getToken());
    }

    @Test
    public void otpStepRejectsAWrongCodeAndSignsInWithTheSentOne() throws Exception {
        LoginActivity login = open();
        type(login, "sari", "sandi4567");
        // This account needs an OTP, so the password step opens a sheet instead of finishing the
        // login.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(texts(sheet.getWindow().getDecorView()).contains("Masukkan kode OTP yang dikirim ke SMS ke 085711112222"));
        // The code the server sent is read from AuthApi.pendingOtp so the test can type it.
        String code = AuthApi.pendingOtp.get("sari");
        assertNotNull(code);
        EditText otp = sheet.findViewById(R.id.otp_view);
        // The wrong code is made to differ from the sent one: 11111 when the sent code is 00000,
        // otherwise 00000.
        otp.setText(code.equals("00000") ? "11111" : "00000");
        // The clock moves 200 ms after typing before the error chip is checked, the time the sheet
        // is given to act on the code.
        advance(Duration.ofMillis(200));
        View chip = sheet.findViewById(R.id.error);
        assertEquals(View.VISIBLE, chip.getVisibility());
        assertTrue(texts(chip).contains(login.getString(R.string.wrong_otp_code)));
        assertEquals("", config().getToken());

        // A further 500 ms passes before the sent code is typed, so the second entry is handled
        // apart from the wrong one.
        advance(Duration.ofMillis(500));
        otp.setText(code);
        advance(Duration.ofMillis(200));
        assertEquals("sari", signedInUser());
        assertFalse(sheet.isShowing());
        assertEquals(StartupActivity.class.getName(), Screens.next(login));
    }

    @Test
    public void registerExtrasLogInAtOnce() throws Exception {
        // These username and password extras, the way the register screen hands them on, make the
        // screen log in without any typing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("username", "demo").putExtra("password", "rahasia123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        settle();
        assertEquals("demo", signedInUser());
        assertEquals(StartupActivity.class.getName(), Screens.next(login));
    }

    private void tapGoogle(LoginActivity login, String email, String idToken) {
        // Sets the account the Google button picks up, then taps the button.
        System.setProperty("google.account.email", email);
        System.setProperty("google.account.idToken", idToken);
        login.findViewById(R.id.googleSignInButton).performClick();
        settle();
    }

    @Test
    public void googleAccountOfAUserSignsIn() throws Exception {
        LoginActivity login = open();
        tapGoogle(login, "demo@example.com", "google-id-token-demo");
        assertEquals("demo", config().getUsername());
        assertEquals("demo", signedInUser());
        assertTrue(startNext() instanceof StartupActivity);
        // A known Google account goes all the way through StartupActivity to HomeActivity.
        assertTrue(startNext() instanceof HomeActivity);
    }

    @Test
    public void unknownGoogleAccountGoesToRegisterWithItsEmail() throws Exception {
        LoginActivity login = open();
        tapGoogle(login, "baru@example.com", "google-id-token-baru");
        assertEquals("", config().getToken());
        Activity register = startNext();
        assertTrue(register instanceof RegisterActivity);
        EditText email = register.findViewById(R.id.email);
        assertEquals("baru@example.com", email.getText().toString());
        // The address comes from Google, so the register form fills it in and locks the field.
        assertFalse(email.isEnabled());
    }

    @Test
    public void googleTokenTheServerCannotVerifyIsRefused() {
        LoginActivity login = open();
        // The server cannot verify "forged", so it answers with a refusal and no token is kept.
        tapGoogle(login, "demo@example.com", "forged");
        assertTrue(texts(Screens.dialogView()).contains("Akun Google tidak dapat diverifikasi"));
        assertEquals("", config().getToken());
    }

    @Test
    public void helpOpensTheContactPageAndLinksLeadToTheOtherScreens() {
        LoginActivity login = open();
        login.findViewById(R.id.help).performClick();
        settle();
        android.webkit.WebView web = Screens.dialogView().findViewById(R.id.webView);
        // The help dialog loads the alternative contact page with action=login in its query.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/contact-us-alternative?action=login"));
        login.findViewById(R.id.pwdButton).performClick();
        assertEquals(ForgotPassActivity.class.getName(), Screens.next(login));
    }

    @Test
    public void aLinkInTheHelpPageIsHandedOnAsItIs() {
        LoginActivity login = open();
        login.findViewById(R.id.help).performClick();
        settle();
        android.webkit.WebView web = Screens.dialogView().findViewById(R.id.webView);
        // The query string is kept: the url extra must equal the tapped link exactly.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url() + "/harga?page=2");
        assertEquals(server.url() + "/harga?page=2", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void theHelpPageStaysWhenOnlyAPictureOnItFails() {
        LoginActivity login = open();
        login.findViewById(R.id.help).performClick();
        settle();
        Dialog help = ShadowDialog.getLatestDialog();
        android.webkit.WebView web = help.findViewById(R.id.webView);
        // A dynamic proxy implements WebResourceRequest and returns false from every call, so
        // isForMainFrame() reports a request that is not the page itself.
        android.webkit.WebResourceRequest picture = (android.webkit.WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{android.webkit.WebResourceRequest.class}, (p, m, a) -> false);
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, picture,
                new android.webkit.WebResourceResponse("image/png", "utf-8", 404, "Not Found", null, null));
        // A 404 for such a request must leave the help dialog open.
        assertTrue(help.isShowing());
    }
}
