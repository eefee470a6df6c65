/*
 * Exercises the favourite-contacts sheet end to end under Robolectric, checking its rows, the test
 * server's favorite_contacts list and the phone's own favorite_contacts table. Each test signs in
 * as demo and may first seed local rows with backedUp. It then opens the sheet, acts on it, and
 * settles or advances the clock so that delayed work such as snackbar timeouts and page loads can
 * run. The list helpers lay out the RecyclerView before reading it, because unlaid rows have no
 * view holders. Swipes go straight to the ItemTouchHelper callback, which is reached by reflection
 * rather than by simulating a gesture.
 */
package app.dialog;

import static com.w38s.BalanceActivityTest.dialogText;
import static com.w38s.BalanceActivityTest.home;
import static com.w38s.BalanceActivityTest.rows;
import static com.w38s.BalanceActivityTest.toastText;
import static com.w38s.FavoritesActivityTest.favorite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.w38s.FavoritesActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import app.network.AppDatabaseHelper;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** The favourite contacts sheet: server-synced list, pick, search, add, swipe with undo, multi-select delete, local mode. */
public class FavoriteContactsDialogTest extends AppTest {

    /** The contacts this phone backed up earlier (local ids 1 and 2, as the server holds them). */
    static void backedUp() {
        // Rows are written with raw SQL, so the app's add path, and any request it would send,
        // never runs. Setting backup to 1 marks both rows as already held by the server.
        SQLiteDatabase db = new AppDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("insert into favorite_contacts (id, uid, name, number, photo_uri, date_added, backup) values (1, 1, 'Ibu', '081299990000', '', 1796000000, 1)");
        // Kantor has the larger date_added, so in the newest-first order it sits at adapter
        // position 0 and Ibu at 1. The swipe and long-click tests depend on this.
        db.execSQL("insert into favorite_contacts (id, uid, name, number, photo_uri, date_added, backup) values (2, 2, 'Kantor', '0215550123', '', 1796100000, 1)");
    }

    /** Opens the sheet as the contact options dialog's "favourites" row does. */
    Dialog openSheet() {
        // Every step below opens a new dialog, and ShadowDialog only returns the latest one, so
        // the order of these calls decides which dialog each lookup finds.
        FavoritesActivity host = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        settle();
        host.showContactPicker(new EditText(host), null);
        settle();
        // The latest dialog here is the contact options dialog, and its favorite row opens the
        // sheet, which then becomes the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.favorite).performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Joins every text of the laid-out rows with newlines, so that tests can check for a name, or
     * compare the positions of two names, with indexOf.
     */
    static String list(Dialog sheet) {
        return String.join("\n", texts(rows(sheet.findViewById(R.id.recyclerView))));
    }

    /**
     * Returns null only through a NullPointerException, when the position has no view holder after
     * layout.
     */
    static View row(Dialog sheet, int position) {
        return rows(sheet.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The server state keeps every user's contacts in one list, so only demo's entries are copied
     * out. That way, counts in the tests cover only what this session owns.
     */
    JSONArray serverContacts() throws Exception {
        JSONArray mine = new JSONArray();
        JSONArray all = server.state.list("favorite_contacts");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("username").equals("demo")) mine.put(all.get(i));
        return mine;
    }

    /**
     * Opens a new helper on each call, so every assertion reads the table as it is at that moment.
     */
    static SQLiteDatabase db() {
        return new AppDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
    }

    @Test
    public void favoriteFillsTheCheckoutNumber() throws Exception {
        signIn("demo");
        favorite(2);
        home().findViewById(R.id.navb_favorite).performClick();
        settle();
        FavoritesActivity favorites = (FavoritesActivity) startNext();
        // Tapping the first favourite's card opens the checkout dialog that holds the phone field.
        rows(favorites.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.materialCardView).performClick();
        settle();
        // The phone EditText sits two levels inside its TextInputLayout, and that layout's end
        // icon opens the contact options dialog.
        EditText phone = ShadowDialog.getLatestDialog().findViewById(R.id.phoneNumber);
        ((TextInputLayout) phone.getParent().getParent()).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.favorite).performClick();
        settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // newest first: Kantor, then Ibu
        assertTrue(list(sheet), list(sheet).indexOf("Kantor") >= 0 && list(sheet).indexOf("Kantor") < list(sheet).indexOf("Ibu"));
        // Position 1 is Ibu in the newest-first order, so picking it must write Ibu's number into
        // the checkout field and close the sheet.
        row(sheet, 1).performClick();
        settle();
        assertEquals("081299990000", phone.getText().toString());
        assertFalse(sheet.isShowing());
    }

    @Test
    public void addContactIsBackedUpToTheServer() throws Exception {
        signIn("demo");
        Dialog sheet = openSheet();
        sheet.findViewById(R.id.fab).performClick();
        settle();
        Dialog add = ShadowDialog.getLatestDialog();
        // The first submit has both fields empty and must be refused with the required-fields
        // toast.
        add.findViewById(R.id.sButton1).performClick();
        assertTrue(toastText(), toastText().contains("Nama dan Nomor HP harus diisi."));
        // a name beyond ASCII travels as it is
        ((EditText) add.findViewById(R.id.name)).setText("Zoë");
        ((EditText) add.findViewById(R.id.phoneNumber)).setText("085711110000");
        add.findViewById(R.id.sButton1).performClick();
        settle();
        assertTrue(list(sheet), list(sheet).contains("Zoë"));
        // Takes the last of demo's server entries, assuming the new contact is appended to the end
        // of the list.
        JSONObject stored = serverContacts().getJSONObject(serverContacts().length() - 1);
        assertEquals("085711110000", stored.getString("number"));
        assertEquals("Zoë", stored.getString("name"));
        // Exactly one local row for the number, flagged backup = 1: the contact was stored on the
        // phone once and marked as sent.
        assertEquals(1, DatabaseUtils.queryNumEntries(db(), "favorite_contacts", "number=? and backup=1", new String[]{"085711110000"}));

        sheet.findViewById(R.id.fab).performClick();
        settle();
        add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.name)).setText("Adik lagi");
        ((EditText) add.findViewById(R.id.phoneNumber)).setText("085711110000");
        // The same number under a different name is refused as already in the list, so duplicates
        // are judged by number, not by name.
        add.findViewById(R.id.sButton1).performClick();
        assertTrue(toastText(), toastText().contains("sudah ada di daftar favorit"));
    }

    @Test
    public void searchRunsOnTheServer() throws Exception {
        signIn("demo");
        Dialog sheet = openSheet();
        ((EditText) sheet.findViewById(R.id.search)).setText("kant");
        // With text in the search field the search button is visible, and the filtering happens on
        // the server when it is clicked. Compare the refused-server test, where the button stays
        // gone.
        View button = sheet.findViewById(R.id.button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        settle();
        assertTrue(list(sheet), list(sheet).contains("Kantor"));
        assertFalse(list(sheet), list(sheet).contains("Ibu"));
    }

    @Test
    public void swipeDeletesAfterTheSnackbarUnlessUndone() throws Exception {
        signIn("demo");
        backedUp();
        Dialog sheet = openSheet();
        RecyclerView recycler = rows(sheet.findViewById(R.id.recyclerView));
        // Position 0 is Kantor. Calling onSwiped directly skips the drag and starts the delete
        // with its undo snackbar.
        ItemTouchHelper.Callback swipe = swipeCallback(recycler);
        swipe.onSwiped(recycler.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        advance(Duration.ofMillis(500));
        TextView undo = sheet.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Batal", undo.getText().toString());
        undo.performClick();
        // Five seconds outlasts the snackbar, so a restored contact must stay even after the
        // snackbar's dismissal has run.
        advance(Duration.ofSeconds(5));
        assertTrue(list(sheet), list(sheet).contains("Kantor"));

        // Lays the list out again, so that the restored row has a view holder at position 0 before
        // it is swiped a second time.
        rows(recycler);
        swipe.onSwiped(recycler.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // This time the snackbar expires untouched, which commits the delete to the list and the
        // local table.
        advance(Duration.ofSeconds(5));
        assertFalse(list(sheet), list(sheet).contains("Kantor"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "favorite_contacts", "name=?", new String[]{"Kantor"}));
        // the next load tells the server which contact went
        sheet.dismiss();
        openSheet();
        // After the reload only one of demo's contacts is left on the server, which is Ibu.
        assertEquals(1, serverContacts().length());
    }

    @Test
    public void multiSelectDeletesTheSelectedContacts() throws Exception {
        signIn("demo");
        backedUp();
        Dialog sheet = openSheet();
        // A long click starts selection mode with Kantor, at position 0, as the only selected row.
        row(sheet, 0).performLongClick();
        settle();
        assertEquals("1 kontak dipilih", ((TextView) sheet.findViewById(R.id.count)).getText().toString());
        // In selection mode the fab asks for confirmation of the delete, naming how many contacts
        // are selected.
        sheet.findViewById(R.id.fab).performClick();
        settle();
        assertTrue(dialogText(), dialogText().contains("1 kontak"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming removes Kantor from the server and keeps Ibu.
        assertEquals(1, serverContacts().length());
        assertEquals("Ibu", serverContacts().getJSONObject(0).getString("name"));
        assertFalse(list(sheet), list(sheet).contains("Kantor"));
    }

    @Test
    public void refusedServerFallsBackToLocalListFilteredAsTyped() throws Exception {
        signIn("demo");
        backedUp();
        // the session expires: the server refuses, the sheet reads the phone's own table
        server.state.tokens.clear();
        // Clearing the server's tokens makes every request from this session fail authorisation,
        // so the list comes from the two seeded local rows.
        Dialog sheet = openSheet();
        assertTrue(list(sheet), list(sheet).contains("Ibu") && list(sheet).contains("Kantor"));
        ((EditText) sheet.findViewById(R.id.search)).setText("Ib");
        // In local mode the list filters as the text changes, with no button press, and the server
        // search button stays hidden.
        settle();
        assertTrue(list(sheet), list(sheet).contains("Ibu"));
        assertFalse(list(sheet), list(sheet).contains("Kantor"));
        assertEquals(View.GONE, sheet.findViewById(R.id.button).getVisibility());
    }

    /**
     * ItemTouchHelper attaches itself to the RecyclerView as an item decoration, so the
     * decorations are scanned for it. Its callback is then read from the private mCallback field.
     */
    static ItemTouchHelper.Callback swipeCallback(RecyclerView recycler) throws Exception {
        for (int i = 0; i < recycler.getItemDecorationCount(); i++) {
            if (recycler.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                return (ItemTouchHelper.Callback) callback.get(recycler.getItemDecorationAt(i));
            }
        }
        // Reached only if the sheet attached no ItemTouchHelper to the list.
        throw new AssertionError("no swipe");
    }

    @Test
    public void contactFromAnotherPhoneDeletesItsOwnRow() throws Exception {
        // Nothing is seeded locally: the load stores both server contacts as local rows with ids
        // of the phone's own choosing.
        signIn("demo");
        // nothing stored on this phone: both contacts come from the server, under new row ids
        Dialog sheet = openSheet();
        RecyclerView recycler = rows(sheet.findViewById(R.id.recyclerView));
        swipeCallback(recycler).onSwiped(recycler.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        advance(Duration.ofSeconds(5));
        // Only Kantor's row may go, and Ibu's single row must stay, so the swipe deletes exactly
        // the row that backs the swiped item.
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "favorite_contacts", "name=?", new String[]{"Kantor"}));
        assertEquals(1, DatabaseUtils.queryNumEntries(db(), "favorite_contacts", "name=?", new String[]{"Ibu"}));
    }

    @Test
    public void laterPageLostToTheNetworkKeepsItsFooter() throws Exception {
        signIn("demo");
        // Adds ten more contacts for demo, with ids 3 to 12, string uids and rising date_added, so
        // demo holds twelve in all.
        for (int i = 3; i <= 12; i++) server.state.list("favorite_contacts").put(new JSONObject().put("id", i).put("username", "demo")
                .put("uid", String.valueOf(i)).put("name", "Teman " + i).put("number", "08570000000" + i).put("date_added", 1796200000 + i));
        Dialog sheet = openSheet();
        RecyclerView recycler = sheet.findViewById(R.id.recyclerView);
        // The count of 11 after the first load includes the footer row. The same count after the
        // failed load shows that neither rows nor footer were dropped.
        assertEquals(11, recycler.getAdapter().getItemCount());
        server.stop();
        // the footer comes into view: page 2 is asked for and the network fails
        rows(recycler);
        settle();
        assertEquals(11, recycler.getAdapter().getItemCount());
    }

    @Test
    public void upgradeFromVersionTwoAddsTheContactsTable() {
        // Builds a database under the package name, holding only an unrelated table and at version
        // 2, then closes it. The helper's next open must then upgrade it and create an empty
        // favorite_contacts table.
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase(RuntimeEnvironment.getApplication().getPackageName(), 0, null);
        old.execSQL("CREATE TABLE shipping_address (id INTEGER PRIMARY KEY, name TEXT)");
        old.setVersion(2);
        old.close();
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "favorite_contacts"));
    }
}
