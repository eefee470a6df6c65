/*
 * Checks swipe-to-delete on the favourites list. A swiped row leaves the adapter at once, and
 * tapping the snackbar's Batal action before five seconds pass brings it back. The table row is
 * deleted only when the snackbar goes without an undo. Two more tests check that positions stay
 * right after an undo, and that removing a row while the adapter is filtered removes that voucher
 * from the full list.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.network.AppDatabaseHelper;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** Favourites: a swiped row goes with an undo snackbar; the stored row goes when the snackbar does. */
public class FavoritesSwipeTest extends AppTest {

    @Test
    public void swipeDeletesUnlessUndone() throws Exception {
        SQLiteDatabase db = new AppDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (int voucher : new int[]{1, 2}) {
            ContentValues row = new ContentValues();
            // Unlike favorite()'s rows, these rows also carry a phone number.
            row.put("phone", "081234567890");
            row.put("product_id", "pulsa");
            row.put("provider_id", 1);
            row.put("voucher_id", voucher);
            db.insert("favorites", null, row);
        }
        signIn("demo");
        TrxKit.home();
        Activity activity = Robolectric.buildActivity(FavoritesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FavoritesActivity.class)).setup().get();
        settle();
        RecyclerView list = TrxKit.rows(activity.findViewById(R.id.recyclerView));
        assertEquals(2, list.getAdapter().getItemCount());

        TrxKit.swipe(list, 0);
        assertEquals(1, list.getAdapter().getItemCount());
        // Undo is tapped before the clock advances, so after five seconds both rows are back and
        // the table still holds two.
        TrxKit.withText(activity.getWindow().getDecorView(), "Batal").performClick();
        advance(Duration.ofSeconds(5));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "favorites"));

        TrxKit.swipe(list, 0);
        // Without undo, the five seconds let the snackbar go, and only then is the stored row
        // removed.
        advance(Duration.ofSeconds(5));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "favorites"));
    }

    FavoritesActivity openWithTwo() throws Exception {
        FavoritesActivityTest.favorite(1, 2);
        signIn("demo");
        TrxKit.home();
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        settle();
        return activity;
    }

    @Test
    public void afterUndoTheNextCardOpensItsOwnVoucher() throws Exception {
        FavoritesActivity activity = openWithTwo();
        RecyclerView list = TrxKit.rows(activity.findViewById(R.id.recyclerView));
        TrxKit.swipe(list, 0);
        TrxKit.withText(activity.getWindow().getDecorView(), "Batal").performClick();
        advance(Duration.ofSeconds(5));
        int[] tapped = {-1};
        // The listener is replaced to record the position a tap reports; after the undo, the
        // second card must report position 1.
        activity.adapter.setListener(position -> tapped[0] = position);
        TrxKit.rows(list).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.materialCardView).performClick();
        assertEquals(1, tapped[0]);
    }

    @Test
    public void removingARowUnderASearchRemovesThatVoucher() throws Exception {
        FavoritesActivity activity = openWithTwo();
        String kept = activity.adapter.getItem(0).getName();
        // Filtering on the second item's name leaves only that item, so removeItem(0) targets it;
        // clearing the filter must then show only the first item.
        activity.adapter.getFilter().filter(activity.adapter.getItem(1).getName());
        settle();
        activity.adapter.removeItem(0);
        activity.adapter.getFilter().filter("");
        settle();
        assertEquals(1, activity.adapter.getItemCount());
        assertEquals(kept, activity.adapter.getItem(0).getName());
    }
}
