/*
 * Checks the favourites screen, fed by rows written straight into the favorites table plus product
 * data from the server. It covers opening from the home bottom menu, checking out a row, paging by
 * ten on scroll, the empty state, deleting all and toggling product images from the toolbar menu.
 * favorite() seeds the table, open() goes through the home screen, and menuItem() with tap() finds
 * a toolbar item by title and runs it as a click would. Each test signs in and seeds the table
 * before opening the screen.
 */
package com.w38s;

import static com.w38s.BalanceActivityTest.home;
import static com.w38s.BalanceActivityTest.rows;
import static com.w38s.BalanceActivityTest.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.config.ConfigManager;
import app.network.AppDatabaseHelper;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** Favourite products: the list from the favorites table and the server, checkout, delete all, images. */
public class FavoritesActivityTest extends AppTest {

    /** Marks vouchers as favourites the way the product screen's favourite button stores them. */
    public static SQLiteDatabase favorite(int... voucherIds) {
        // Writes with the app's own database helper and returns the open database, so tests can
        // count rows after the screen changes them.
        SQLiteDatabase db = new AppDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (int id : voucherIds) {
            ContentValues values = new ContentValues();
            // Every row is a pulsa product of provider 1; only voucher_id varies, so each id names
            // one voucher.
            values.put("product_id", "pulsa");
            values.put("provider_id", 1);
            values.put("voucher_id", id);
            db.insert("favorites", null, values);
        }
        return db;
    }

    /** From the app's start (which loads the product list) through the bottom menu. */
    static FavoritesActivity open() throws Exception {
        home().findViewById(R.id.navb_favorite).performClick();
        settle();
        return (FavoritesActivity) startNext();
    }

    static MenuItem menuItem(Activity activity, String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Matched on title text; an unknown title fails the test with the title as its message.
        for (int i = 0; i < menu.size(); i++) if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        throw new AssertionError(title);
    }

    static void tap(MenuItem item) {
        ((MenuItemImpl) item).invoke();
        settle();
    }

    @Test
    public void favoritesFromHomeOpenCheckout() throws Exception {
        signIn("demo");
        favorite(2, 4);
        Activity home = home();
        home.findViewById(R.id.navb_favorite).performClick();
        settle();
        Activity favorites = startNext();
        assertTrue(favorites instanceof FavoritesActivity);
        RecyclerView list = rows(favorites.findViewById(R.id.recyclerView));
        String text = String.join("\n", texts(list));
        assertTrue(text, text.contains("Telkomsel 10.000") && text.contains("Indosat 5.000"));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.materialCardView).performClick();
        settle();
        // the checkout sheet asks for the number to send the product to
        Dialog checkout = ShadowDialog.getLatestDialog();
        assertTrue(checkout.isShowing());
        // Visibility is read two parents up from the number field, on the container that holds it.
        assertEquals(View.VISIBLE, ((View) checkout.findViewById(R.id.phoneNumber).getParent().getParent()).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        signIn("demo");
        // Eleven favourites against a first page of ten: the adapter holds 10 until the scroll
        // reaches the end, then 11.
        favorite(1, 2, 4, 5, 6, 7, 8, 11, 12, 13, 15);
        FavoritesActivity favorites = open();
        assertEquals(10, favorites.adapter.getItemCount());
        NestedScrollView scroll = favorites.findViewById(R.id.nestedScrollView);
        scroll.scrollTo(0, 100_000); // as far down as it goes
        settle();
        assertEquals(11, favorites.adapter.getItemCount());
    }

    @Test
    public void emptyTableShowsEmptyState() throws Exception {
        signIn("demo");
        FavoritesActivity favorites = open();
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.empty).getVisibility());
        assertEquals(0, favorites.adapter.getItemCount());
    }

    @Test
    public void deleteAllEmptiesTheTable() throws Exception {
        signIn("demo");
        SQLiteDatabase db = favorite(1, 2);
        FavoritesActivity favorites = open();
        tap(menuItem(favorites, "Hapus Semua"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "favorites"));
        assertTrue(toastText(), toastText().contains("Semua favorit berhasil dihapus"));
        Activity again = startNext();
        assertEquals(View.VISIBLE, again.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void imagesCanBeHiddenAndShown() throws Exception {
        signIn("demo");
        favorite(2);
        FavoritesActivity favorites = open();
        // Images start shown, so only the hide item is visible; each tap flips the stored setting
        // and swaps which item is visible.
        MenuItem hide = menuItem(favorites, "Sembunyikan Gambar");
        assertTrue(hide.isVisible());
        assertFalse(menuItem(favorites, "Tampilkan Gambar").isVisible());
        tap(hide);
        assertFalse(ConfigManager.getInstance(favorites).shouldShowProductImage());
        assertTrue(toastText(), toastText().contains("Gambar disembunyikan"));
        MenuItem show = menuItem(favorites, "Tampilkan Gambar");
        assertTrue(show.isVisible());
        tap(show);
        assertTrue(ConfigManager.getInstance(favorites).shouldShowProductImage());
    }
}
