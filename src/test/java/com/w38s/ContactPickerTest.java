/*
 * Checks the contact picker opened from the favourites screen against a fake address book
 * registered under the contacts authority. pickFromPhoneBook() signs in, opens FavoritesActivity,
 * shows the picker for a fresh EditText with the current listener, and taps the options dialog's
 * phone book row. answerPermission() then accepts the rationale dialog and feeds back a system
 * permission result. The config value custom_contact_list chooses between the system picker
 * (false) and the in-app list (true). The tests check the number written into the field or passed
 * to a caller's listener, the settings offer after a refusal, and the terms link inside the
 * rationale text.
 */
package com.w38s;

import static com.w38s.BalanceActivityTest.dialogText;
import static com.w38s.BalanceActivityTest.rows;
import static com.w38s.DepositActivityTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.config.ConfigManager;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** Picking a contact: the permission dialog and its links, the system picker, the in-app list from the phone book. */
public class ContactPickerTest extends AppTest {

    /** The phone's address book: three contacts, one of them without a number. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Rows are {phone row id, contact id, number, display name}; contact 1 has two numbers
         * that differ only in format, and row 11's +62 812-3456-7890 is expected to come out as
         * 081234567890.
         */
        static final Object[][] PHONES = {
                {11L, 1L, "+62 812-3456-7890", "Budi Kantor"},
                {12L, 1L, "0812-3456-7890", "Budi Kantor"},
                {21L, 2L, "0857 1111 2222", "Ani"}};

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Any URI under the phone data content URI is answered from PHONES; every other URI,
            // such as the contacts table, gets the fixed contact list below.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{"_id", "contact_id", "data1", "display_name", "photo_uri"});
                for (Object[] p : PHONES) {
                    // Only selections starting with contact_id or _id are understood, each matched
                    // on the first argument; any other selection yields an empty cursor, and a
                    // null selection throws on startsWith.
                    boolean byContact = selection.startsWith("contact_id") && args[0].equals(String.valueOf(p[1]));
                    boolean byRow = selection.startsWith("_id") && args[0].equals(String.valueOf(p[0]));
                    if (byContact || byRow) phones.addRow(new Object[]{p[0], p[1], p[2], p[3], null});
                }
                return phones;
            }
            // Contact 3 has has_phone_number 0 and no phone rows, and rows come as Budi, Tanpa
            // Nomor, Ani, so the Ani-before-Budi order the list test expects comes from the picker
            // itself.
            MatrixCursor contacts = new MatrixCursor(new String[]{"_id", "display_name", "photo_uri", "has_phone_number"});
            contacts.addRow(new Object[]{1L, "Budi Kantor", null, 1});
            contacts.addRow(new Object[]{3L, "Tanpa Nomor", null, 0});
            contacts.addRow(new Object[]{2L, "Ani", null, 1});
            return contacts;
        }

        /**
         * The provider answers reads only; type lookups and writes return null or zero.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * host and target are set by pickFromPhoneBook(); listener stays null unless a test sets it
     * before that call.
     */
    FavoritesActivity host;
    EditText target;
    ContactPicker.ContactSelectListener listener;

    @Before
    public void phoneBook() {
        // Registered before each test so every query against the contacts authority reaches
        // PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    /** The options dialog's "phone book" row, on a screen with a number field. */
    void pickFromPhoneBook() throws Exception {
        signIn("demo");
        host = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        settle();
        // A fresh EditText that belongs to no layout serves as the number field the picker fills.
        target = new EditText(host);
        host.showContactPicker(target, listener);
        settle();
        // The latest dialog here is the picker's options dialog, whose R.id.button is the phone
        // book choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        settle();
    }

    /** The system's permission screen answers. */
    void answerPermission(boolean granted) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Accepting the rationale starts the permission request, which Robolectric records as an
        // activity started for a result; that intent is kept to answer it below.
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is made on the application before the result arrives, so a later permission
        // check agrees with the result extras.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The result carries the names and results extras that a permission request returns, so
        // the activity's result handling sees an ordinary grant or denial.
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_CONTACTS})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        settle();
    }

    @Test
    public void permissionDialogThenSystemPickerFillsTheNumber() throws Exception {
        // False selects the system picker path.
        ConfigManager.getInstance(RuntimeEnvironment.getApplication()).putConfigValue("custom_contact_list", false);
        pickFromPhoneBook();
        assertTrue(dialogText(), dialogText().contains("membaca kontak") && dialogText().contains("Syarat dan Ketentuan"));
        answerPermission(true);
        // The picker asks for a phone row with ACTION_PICK on the phone data URI; the reply points
        // at row 11, whose number must land in the field as 081234567890.
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.getData());
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "11")));
        settle();
        assertEquals("081234567890", target.getText().toString());
    }

    @Test
    public void inAppListFromThePhoneBookIsFilteredAndPicked() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The permission is granted beforehand, so the test goes straight from the phone book
        // choice to the list sheet without answering a rationale.
        ConfigManager.getInstance(RuntimeEnvironment.getApplication()).putConfigValue("custom_contact_list", true);
        pickFromPhoneBook();
        Dialog sheet = ShadowDialog.getLatestDialog();
        String list = String.join("\n", texts(rows(sheet.findViewById(R.id.recyclerView))));
        // Ani must come before Budi Kantor, contacts without a number are left out, and Budi's two
        // numbers, which come out alike, appear only once.
        assertTrue(list, list.indexOf("Ani") < list.indexOf("Budi Kantor") && list.contains("085711112222"));
        assertFalse(list, list.contains("Tanpa Nomor"));
        assertEquals(list.indexOf("081234567890"), list.lastIndexOf("081234567890"));
        ((EditText) sheet.findViewById(R.id.search)).setText("Bud");
        settle();
        assertTrue(tapText(rows(sheet.findViewById(R.id.recyclerView)), "Budi Kantor"));
        settle();
        assertEquals("081234567890", target.getText().toString());
        // The stored contact_list still holds Ani's number after "Bud" was typed and Budi was
        // picked, so it keeps the whole phone book rather than the filtered or picked row.
        assertTrue(ConfigManager.getInstance(host).getPreferences().getString("contact_list", "").contains("085711112222"));
    }

    @Test
    public void refusalOffersTheAppSettings() throws Exception {
        // No permission is granted and custom_contact_list is not set before this flow.
        pickFromPhoneBook();
        answerPermission(false);
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Buka Pengaturan", denied.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(host).getNextStartedActivity();
        while (settings != null && !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) settings = shadowOf(host).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // After a refusal the field stays empty.
        assertEquals("", target.getText().toString());
    }

    /**
     * Native graphics mode gives the message TextView a real text layout, which the search for the
     * link's position on screen needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void termsLinkInThePermissionDialogOpensTheTerms() throws Exception {
        pickFromPhoneBook();
        Dialog rationale = ShadowDialog.getLatestDialog();
        TextView message = rationale.findViewById(R.id.message);
        // a point of the message that lies on the terms link
        ConfigManager config = ConfigManager.getInstance(host);
        float[] at = null;
        // The message is scanned in 2 px steps, row by row; at keeps the first point whose
        // character offset carries a URLSpan with URL "tos".
        for (int y = 0; y < message.getHeight() && at == null; y += 2) {
            for (int x = 0; x < message.getWidth() && at == null; x += 2) {
                int offset = config.getOffsetAtPoint(message, x, y);
                URLSpan[] spans = ((Spanned) message.getText()).getSpans(offset, offset, URLSpan.class);
                if (spans.length > 0 && spans[0].getURL().equals("tos")) at = new float[]{x, y};
            }
        }
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP is dispatched at that point, and the link handling answers it by
        // showing the terms bottom sheet.
        message.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0], at[1], 0));
        settle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof app.dialog.TosBottomSheet);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCallersOwnListenerGetsThePickedNumber() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ConfigManager.getInstance(RuntimeEnvironment.getApplication()).putConfigValue("custom_contact_list", true);
        // A one-element array lets the lambda store the picked number, since a captured local must
        // be effectively final.
        String[] picked = {null};
        // Set before pickFromPhoneBook(), which passes it to showContactPicker.
        listener = (phone, name, photoUri) -> picked[0] = phone;
        pickFromPhoneBook();
        assertTrue(tapText(rows(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView)), "Ani"));
        settle();
        // Tapping Ani delivers her 0857 1111 2222 to the listener as 085711112222.
        assertEquals("085711112222", picked[0]);
    }
}
