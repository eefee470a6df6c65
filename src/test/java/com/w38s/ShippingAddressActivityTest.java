/*
 * Drives the shipping address screen under Robolectric, checking its results directly in the app's
 * SQLite table shipping_address. insert() seeds rows without going through the UI, and saved()
 * counts the rows. pick() imitates a tap on an entry of the province or city dropdown, which is
 * what loads the city list and fixes the ids that get saved. The tests reach the screen either
 * from a product's buy prompt or directly through open(), then fill the add sheet, delete rows,
 * and compare what the list shows with what the table holds.
 */
package com.w38s;

import static com.w38s.TrxKit.dialog;
import static com.w38s.TrxKit.rows;
import static com.w38s.TrxKit.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import app.network.AppDatabaseHelper;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** Saved shipping addresses: adding with the province and city pickers, deleting with undo. */
public class ShippingAddressActivityTest extends AppTest {

    /**
     * A new helper is created on every call, and the tests read and write the same table that the
     * activity uses.
     */
    SQLiteDatabase db() {
        return new AppDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    long saved() {
        return DatabaseUtils.queryNumEntries(db(), "shipping_address");
    }

    /**
     * Writes a complete row straight into the table with fixed province and city ids and names;
     * the address is "Jl. " plus the name, e.g. "Jl. Satu".
     */
    void insert(String name) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("phone", "081234567890");
        row.put("province_id", 6);
        row.put("province", "DKI Jakarta");
        row.put("city_id", 151);
        row.put("city", "Jakarta Barat");
        row.put("postal_code", "11220");
        row.put("address", "Jl. " + name);
        db().insert("shipping_address", null, row);
    }

    /** Picks an entry of a dropdown field as a tap on its list does. */
    static void pick(AutoCompleteTextView field, String entry) {
        // The listener receives this throwaway ListView as its parent. setText with filter false
        // fills the field without opening the dropdown, then the item click listener gets position
        // and id both i, as a real tap passes them. It fails with an AssertionError when no
        // adapter item equals the entry.
        ListView list = new ListView(field.getContext());
        list.setAdapter(field.getAdapter());
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (entry.equals(field.getAdapter().getItem(i))) {
                field.setText(entry, false);
                field.getOnItemClickListener().onItemClick(list, null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /**
     * Signs in before building, since the screen loads for the signed-in user, and settles so the
     * list is filled.
     */
    Activity open() {
        signIn("demo");
        Activity activity = Robolectric.buildActivity(ShippingAddressActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShippingAddressActivity.class)).setup().get();
        settle();
        return activity;
    }

    @Test
    public void addFromTheCheckoutPromptWithProvinceAndCityPickers() throws Exception {
        signIn("demo");
        // Buying product 21 with no saved address shows a prompt whose button starts the address
        // screen, and that screen opens the add sheet at once.
        TrxKit.home();
        Activity product = Robolectric.buildActivity(ProductDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("id", 21)).setup().get();
        settle();
        product.findViewById(R.id.buttonBuy).performClick();
        settle();
        dialog().findViewById(R.id.button).performClick();
        Activity screen = startNext();
        assertTrue(screen instanceof ShippingAddressActivity);
        Dialog sheet = dialog();
        ((EditText) sheet.findViewById(R.id.name)).setText("Sari");
        ((EditText) sheet.findViewById(R.id.phoneNumber)).setText("+62 857-1111-2222");
        // Picking the province first fills the city dropdown, so the city can only be picked after
        // it.
        pick(sheet.findViewById(R.id.provinsi), "DKI Jakarta");
        pick(sheet.findViewById(R.id.kota), "Jakarta Selatan");
        ((EditText) sheet.findViewById(R.id.kodePos)).setText("12230");
        ((EditText) sheet.findViewById(R.id.alamat)).setText("Jl. Kenanga 7");
        sheet.findViewById(R.id.saveAddress).performClick();
        assertTrue(toast(), toast().contains("berhasil"));
        // The typed "+62 857-1111-2222" must be stored as "085711112222", so the +62 becomes 0 and
        // spaces and dashes drop; the picked names are stored as ids 6 and 153.
        android.database.Cursor c = db().rawQuery("select phone, province_id, city_id from shipping_address", null);
        assertTrue(c.moveToFirst());
        assertEquals("085711112222", c.getString(0));
        assertEquals(6, c.getInt(1));
        assertEquals(153, c.getInt(2));
        c.close();
        // After saving, the next started activity is the list, which must show the new address.
        Activity list = startNext();
        assertTrue(TrxKit.screen(list), TrxKit.screen(list).contains("Jl. Kenanga 7"));
    }

    @Test
    public void emptySheetMarksEveryField() throws Exception {
        Activity activity = open();
        activity.findViewById(R.id.fab).performClick();
        settle();
        Dialog sheet = dialog();
        ((EditText) sheet.findViewById(R.id.kodePos)).setText("123");
        // Only a three-digit postal code is typed, so every field, the postal code included, must
        // show an error and nothing is saved.
        sheet.findViewById(R.id.saveAddress).performClick();
        for (int id : new int[]{R.id.name, R.id.phoneNumber, R.id.provinsi, R.id.kota, R.id.kodePos, R.id.alamat}) {
            // The edit text's parent's parent is taken as its TextInputLayout, which wraps the
            // field in an inner frame.
            TextInputLayout layout = (TextInputLayout) sheet.findViewById(id).getParent().getParent();
            assertTrue(layout.getError() != null);
        }
        assertEquals(0, saved());
    }

    @Test
    public void deleteByMenuCanBeUndoneAndBySwipeIsKept() throws Exception {
        insert("Satu");
        insert("Dua");
        Activity activity = open();
        RecyclerView list = rows(activity.findViewById(R.id.recyclerView));
        // The row's button opens a popup, and its first item removes the row from the list.
        list.getChildAt(0).findViewById(R.id.button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(popup.getMenu().getItem(0).getItemId(), 0);
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        // Tapping "Batal" within the 5 s window brings the row back, and both rows are still in
        // the table afterwards.
        TrxKit.withText(activity.getWindow().getDecorView(), "Batal").performClick();
        advance(Duration.ofSeconds(5));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, saved());

        // A swipe is not undone, so after 5 s the row is gone from both the list and the table.
        TrxKit.swipe(list, 0);
        advance(Duration.ofSeconds(5));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, saved());
    }

    @Test
    public void cityTypedAfterAnotherProvinceIsSavedWithItsIdAndTheSheetCloses() throws Exception {
        insert("Satu");
        open().findViewById(R.id.fab).performClick();
        settle();
        Dialog sheet = dialog();
        ((EditText) sheet.findViewById(R.id.name)).setText("Sari");
        ((EditText) sheet.findViewById(R.id.phoneNumber)).setText("085711112222");
        pick(sheet.findViewById(R.id.provinsi), "DKI Jakarta");
        pick(sheet.findViewById(R.id.kota), "Jakarta Selatan");
        // Changing the province after a city was picked, then typing "Bandung" without picking it,
        // must still store that city's id 23; the sheet then closes.
        pick(sheet.findViewById(R.id.provinsi), "Jawa Barat");
        ((EditText) sheet.findViewById(R.id.kota)).setText("Bandung");
        ((EditText) sheet.findViewById(R.id.kodePos)).setText("40111");
        ((EditText) sheet.findViewById(R.id.alamat)).setText("Jl. Braga 2");
        sheet.findViewById(R.id.saveAddress).performClick();
        android.database.Cursor c = db().rawQuery("select city_id from shipping_address where name = 'Sari'", null);
        assertTrue(c.moveToFirst());
        assertEquals(23, c.getInt(0));
        c.close();
        assertTrue(!sheet.isShowing());
    }
}
