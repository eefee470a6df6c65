/*
 * Drives the settings screen under Robolectric against the test server's state for user "demo".
 * open() builds the activity and returns the preference fragment in its container. byTitle finds
 * items anywhere in the nested preference tree, and stored reads what the server kept in the
 * user's settings object. Every test signs in before open(), because the screen is built from the
 * server's answers. Changes go through performClick or callChangeListener followed by settle(), so
 * the save request has finished before the server state and the preference value are checked.
 */
package com.w38s;

import static com.w38s.BalanceActivityTest.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;

import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** The settings screen: its sections from the server, each item saved on the server, PIN and password screens. */
public class SettingsActivityTest extends AppTest {

    /**
     * Sets the activity up, then settles so the server's answers have built the preference screen
     * before the fragment is looked up in R.id.container; the cast yields null if no fragment sits
     * there.
     */
    PreferenceFragmentCompat open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Depth-first search in tree order: each item's title is compared first, and a nested group is
     * searched only when its own title does not match, so the first match wins. Untitled items are
     * skipped and null means no match. A group that holds the match is searched twice, once to
     * test and once to return.
     */
    static Preference byTitle(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p.getTitle() != null && title.contentEquals(p.getTitle())) return p;
            if (p instanceof PreferenceGroup && byTitle((PreferenceGroup) p, title) != null) return byTitle((PreferenceGroup) p, title);
        }
        return null;
    }

    /** The page that the auto-login link leads to. */
    static String redirect(String url) {
        // Takes everything after the first "redirect=" (9 characters long), URL-decodes and trims
        // it, then Base64-decodes the result into the page path that the tests compare with
        // endsWith.
        return new String(Base64.decode(android.net.Uri.decode(url.substring(url.indexOf("redirect=") + 9).trim()), Base64.DEFAULT));
    }

    /**
     * Throws a JSONException when the settings object or the key is absent, which is why the PIN
     * test checks with has() instead.
     */
    Object stored(String key) throws Exception {
        return server.state.user("demo").getJSONObject("settings").get(key);
    }

    @Test
    public void serverItemsAreSavedOnTheServer() throws Exception {
        signIn("demo");
        PreferenceFragmentCompat settings = open();
        PreferenceGroup screen = settings.getPreferenceScreen();
        for (String title : new String[]{"PIN Transaksi", "Ukuran kertas", "Logo", "Password", "Notifikasi promo", "Bahasa struk"}) {
            assertNotNull(title, byTitle(screen, title));
        }
        // The switch starts checked, so one click must store false on the server and leave the
        // switch off.
        SwitchPreference promo = settings.findPreference("custom_set_promo_notification");
        promo.performClick();
        settle();
        assertEquals(false, stored("promo_notification"));
        assertFalse(promo.isChecked());

        ListPreference language = settings.findPreference("custom_set_receipt_language");
        // callChangeListener only runs the fragment's listener and does not set the value, so
        // reading "en" afterwards shows that the listener applied it once the save succeeded.
        language.callChangeListener("en");
        settle();
        assertEquals("en", stored("receipt_language"));
        assertEquals("en", language.getValue());
    }

    @Test
    public void pinVerifiedItemSavesOnlyWithTheRightPin() throws Exception {
        signIn("demo");
        PreferenceFragmentCompat settings = open();
        EditTextPreference store = settings.findPreference("custom_set_store_name");
        store.callChangeListener("Toko Budi");
        settle();
        // Changing the store name first asks for the transaction PIN in a dialog; filling otp_view
        // is enough to submit it, and one second of app time lets the check answer.
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.otp_view)).setText("9999");
        advance(Duration.ofSeconds(1));
        assertTrue(toastText(), toastText().contains("PIN transaksi salah"));
        // A wrong PIN leaves the field empty and writes nothing; the settings object may not exist
        // yet, hence the optJSONObject guard before has().
        assertEquals("", store.getText());
        assertFalse(server.state.user("demo").optJSONObject("settings") != null
                && server.state.user("demo").getJSONObject("settings").has("store_name"));

        // The same change is retried, and "1234" is the PIN that demo accepts, so the name is
        // saved and shown.
        store.callChangeListener("Toko Budi");
        settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.otp_view)).setText("1234");
        advance(Duration.ofSeconds(1));
        assertEquals("Toko Budi", stored("store_name"));
        assertEquals("Toko Budi", store.getText());
    }

    @Test
    public void securitySectionUpdatesSecurity() throws Exception {
        signIn("demo");
        PreferenceFragmentCompat settings = open();
        ListPreference otp = settings.findPreference("pref_otp");
        otp.callChangeListener("email");
        settle();
        assertEquals("email", server.state.user("demo").getString("otp_method"));
        SwitchPreference notify = settings.findPreference("pref_login_notify");
        boolean before = notify.isChecked();
        notify.performClick();
        settle();
        // Toggling login notification must keep the OTP method set just before, and a freshly
        // opened screen must read "email" back from the server.
        assertEquals(!before, server.state.user("demo").getBoolean("login_notify"));
        assertEquals("email", server.state.user("demo").getString("otp_method"));
        assertEquals("email", ((ListPreference) open().findPreference("pref_otp")).getValue());
    }

    @Test
    public void pinAndPasswordItemsOpenTheirScreens() throws Exception {
        signIn("demo");
        PreferenceFragmentCompat settings = open();
        // Each click starts an activity that startNext picks up; the PIN and password screens load
        // a WebView through an auto-login URL on the test server, whose redirect names the page.
        byTitle(settings.getPreferenceScreen(), "PIN Transaksi").performClick();
        Activity pinTrx = startNext();
        assertTrue(pinTrx instanceof PinTrxActivity);
        String url = shadowOf((WebView) pinTrx.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url()) && redirect(url).endsWith("/in-app/settings/pin-trx"));

        byTitle(settings.getPreferenceScreen(), "PIN Aplikasi").performClick();
        assertTrue(startNext() instanceof PinAppActivity);

        byTitle(settings.getPreferenceScreen(), "Password").performClick();
        Activity password = startNext();
        assertTrue(password instanceof PasswordActivity);
        url = shadowOf((WebView) password.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, redirect(url).endsWith("/in-app/settings/change-password"));
    }

    @Test
    public void aRotationBuildsTheScreenAgain() throws Exception {
        signIn("demo");
        // recreate() destroys and rebuilds the activity as a configuration change does, and the
        // Security section must still appear after settling.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
        settle();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertNotNull(byTitle(settings.getPreferenceScreen(), activity.getString(R.string.security)));
    }

    @Test
    public void aRefusedAccountStillBuildsTheScreen() throws Exception {
        signIn("demo");
        // account_details answering success false must still build the screen, only without the
        // Security section.
        server.getKey("account_details", (r, p) -> new JSONObject().put("success", false).put("message", "Sibuk"));
        PreferenceFragmentCompat settings = open();
        assertNull(byTitle(settings.getPreferenceScreen(), settings.getString(R.string.security)));
    }
}
