/*
 * Tests the PIN sheet that stands in front of a guarded setting. pinSheet signs in as demo, opens
 * SettingsActivity and fires the store-name preference's change listener, which brings up the PIN
 * sheet instead of saving. Each test then enters a PIN or asks for a reset code, and checks the
 * test server's copy of demo's settings or the codes it has issued.
 */
package app.dialog;

import static com.w38s.TrxKit.dialog;
import static com.w38s.TrxKit.dialogText;
import static com.w38s.TrxKit.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.w38s.SettingsActivity;
import com.w38s.TrxKit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import server.CheckoutApi;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** The PIN sheet that guards a setting, and the forgot-PIN request from it. */
public class PinDialogTest extends AppTest {

    /** Opens the settings from the app's start and changes the PIN-guarded shop name: the PIN sheet opens. */
    Dialog pinSheet() throws Exception {
        signIn("demo");
        TrxKit.home();
        FragmentActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        settle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container);
        // callChangeListener runs the preference's listener with the new value as a user change
        // would, without any UI interaction.
        Preference storeName = fragment.findPreference("custom_set_store_name");
        storeName.callChangeListener("Toko Budi");
        settle();
        assertTrue(dialogText(), dialogText().contains("PIN"));
        return dialog();
    }

    /**
     * Returns null when demo has no settings object yet, so tests can compare the value before any
     * save has happened.
     */
    Object storeName() throws Exception {
        return server.state.user("demo").optJSONObject("settings") == null ? null
                : server.state.user("demo").getJSONObject("settings").opt("store_name");
    }

    @Test
    public void rightPinSavesTheSetting() throws Exception {
        Dialog sheet = pinSheet();
        ((EditText) sheet.findViewById(R.id.otp_view)).setText("1234");
        // No submit button is pressed. Filling the four digits sends the PIN, and 400 ms lets the
        // delayed check and the dismissal run.
        advance(Duration.ofMillis(400));
        assertFalse(sheet.isShowing());
        assertEquals("Toko Budi", storeName());
    }

    @Test
    public void wrongPinIsRefusedByTheServer() throws Exception {
        Dialog sheet = pinSheet();
        ((EditText) sheet.findViewById(R.id.otp_view)).setText("9999");
        advance(Duration.ofMillis(400));
        // The comparison is written as "Toko Budi".equals(...), so it also holds when storeName()
        // returns null.
        assertFalse("Toko Budi".equals(storeName()));
    }

    @Test
    public void forgotPinSendsACodeToTheEmail() throws Exception {
        Dialog sheet = pinSheet();
        sheet.findViewById(R.id.forgot_pin).performClick();
        settle();
        AlertDialog confirm = (AlertDialog) dialog();
        // Confirming sends the forgot-PIN request, after which the server must hold a code for
        // demo.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(CheckoutApi.pinCodes.containsKey("demo"));
        // The toast shows the account's email only in masked form.
        assertTrue(toast(), toast().contains("d***@example.com"));
    }
}
