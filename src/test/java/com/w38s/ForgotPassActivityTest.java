/*
 * Drives the forgot-password screen through one helper that types a name, taps the button and
 * waits, then checks three outcomes. A known e-mail leaves a reset row on the server and leads
 * back to login. An unknown account shows the server's message in a dialog and starts nothing. A
 * name too short for the local check puts an error on the field and sends no request.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** Forgot password: the request for a username or e-mail, its check and the server's refusal. */
public class ForgotPassActivityTest extends AppTest {

    /**
     * Each case starts from a fresh configuration and a newly set-up activity, so no typed text or
     * earlier result carries over between tests.
     */
    private ForgotPassActivity ask(String user) throws Exception {
        Screens.freshConfig();
        ForgotPassActivity forgot = Robolectric.buildActivity(ForgotPassActivity.class).setup().get();
        ((EditText) forgot.findViewById(R.id.username)).setText(user);
        forgot.findViewById(R.id.button).performClick();
        settle();
        return forgot;
    }

    @Test
    public void aKnownEmailGetsTheResetAndReturnsToLogin() throws Exception {
        ForgotPassActivity forgot = ask("sari@example.com");
        assertEquals("Petunjuk untuk mengatur ulang password telah dikirim ke sari@example.com", Screens.toast());
        // The reset row holds the account's username even though an e-mail address was typed, so
        // the server resolves the address to its user before recording it.
        assertEquals("sari", server.state.list("password_resets").getJSONObject(0).getString("username"));
        assertEquals(LoginActivity.class.getName(), Screens.next(forgot));
    }

    @Test
    public void anUnknownAccountShowsTheServersMessage() throws Exception {
        ForgotPassActivity forgot = ask("siapa");
        assertTrue(texts(Screens.dialogView()).contains("Akun tidak ditemukan"));
        assertNull(Screens.next(forgot));
    }

    @Test
    public void aTooShortNameIsNotSent() throws Exception {
        ForgotPassActivity forgot = ask("abc");
        // The field's grandparent is the TextInputLayout that carries the error text, hence the
        // double getParent and the cast.
        TextInputLayout layout = (TextInputLayout) forgot.findViewById(R.id.username).getParent().getParent();
        assertEquals(forgot.getString(R.string.error_usermail_length), String.valueOf(layout.getError()));
        assertEquals(0, server.state.list("password_resets").length());
    }
}
