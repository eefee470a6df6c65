/*
 * Tests ProductChoicesActivity, the full list behind a home section's view-more link. viewMore
 * rewrites one main_page section in server state to list every voucher id, signs in and follows
 * the link from home. The activity then shows ten vouchers at a time and loads more when scrolled
 * to the bottom. The other tests cover the checkout path from a row, the menu that hides product
 * images and narrows the grid, and that missing extras or a failed first request leave no
 * placeholder showing.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

import app.config.ConfigManager;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** The "view more" list of a home product section: vouchers by id, ten a page, images shown or hidden. */
public class ProductChoicesActivityTest extends AppTest {

    @Before
    public void fresh() throws Exception {
        Screens.freshConfig();
    }

    /** sari's "Produk Pilihan" section gets every voucher of the shop: more than ten shows "view more". */
    private ProductChoicesActivity viewMore() throws Exception {
        JSONArray ids = new JSONArray();
        JSONArray vouchers = server.state.list("vouchers");
        for (int i = 0; i < vouchers.length(); i++) ids.put(vouchers.getJSONObject(i).getInt("id"));
        // Index 4 is the fifth main_page section, and its data is replaced by the ids of all
        // vouchers in server order.
        server.state.db.getJSONArray("main_page").getJSONObject(4).put("data", ids);
        signIn("sari");
        HomeActivity home = Screens.startHome();
        Screens.find(home.findViewById(R.id.pages), "Lihat semua produk pilihan").performClick();
        return (ProductChoicesActivity) startNext();
    }

    @Test
    public void viewMoreListsTenVouchersAPageAndLoadsTheNextAtTheBottom() throws Exception {
        ProductChoicesActivity choices = viewMore();
        assertEquals("Produk Pilihan", ((androidx.appcompat.widget.Toolbar) choices.findViewById(R.id.toolbar)).getTitle().toString());
        // The first page holds 10 items, and the shimmer placeholder is hidden once it arrives.
        assertEquals(10, choices.adapter.getItemCount());
        assertEquals(View.GONE, choices.findViewById(R.id.shimmer).getVisibility());

        advance(Duration.ofMillis(100));
        NestedScrollView scroll = choices.findViewById(R.id.nestedScrollView);
        // Scrolling to the content height minus the viewport height reaches the bottom, which
        // loads the rest. The last item is then the last voucher in server order, and the count
        // equals all vouchers.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        settle();
        assertEquals(server.state.list("vouchers").length(), choices.adapter.getItemCount());
        assertEquals("Power Bank 10000 mAh", choices.adapter.getItem(choices.adapter.getItemCount() - 1).getName());
    }

    @Test
    public void tappingAVoucherOpensItsCheckout() throws Exception {
        ProductChoicesActivity choices = viewMore();
        Screens.relayout(choices.recyclerView);
        Screens.tapRow(choices.recyclerView, "Telkomsel 10.000");
        View sheet = Screens.dialogView();
        // from this list the number is asked first
        ((android.widget.TextView) sheet.findViewById(R.id.phoneNumber)).setText("081234567890");
        // next confirms the number and replaces the sheet with the checkout, so dialogView() is
        // read again.
        sheet.findViewById(R.id.next).performClick();
        settle();
        sheet = Screens.dialogView();
        assertTrue(texts(sheet).toString(), texts(sheet).contains("Telkomsel 10.000"));
        assertTrue(texts(sheet).toString(), texts(sheet).contains("081234567890"));
    }

    @Test
    public void imagesCanBeHiddenAndShownFromTheMenu() throws Exception {
        ProductChoicesActivity choices = viewMore();
        ConfigManager config = ConfigManager.getInstance(choices);
        // Both items are found by title because only one of them is visible at a time.
        Menu menu = shadowOf(choices).getOptionsMenu();
        MenuItem hide = null, show = null;
        for (int i = 0; i < menu.size(); i++) {
            if ("Sembunyikan Gambar".contentEquals(menu.getItem(i).getTitle())) hide = menu.getItem(i);
            if ("Tampilkan Gambar".contentEquals(menu.getItem(i).getTitle())) show = menu.getItem(i);
        }
        assertTrue(hide.isVisible());
        assertFalse(show.isVisible());
        // The span before hiding is kept to check that hiding images never widens the grid and
        // that showing them restores exactly this span.
        int gridSpan = ((GridLayoutManager) choices.recyclerView.getLayoutManager()).getSpanCount();

        ((androidx.appcompat.view.menu.MenuBuilder) menu).performItemAction(hide, 0);
        // Performing the hide item stores the choice in ConfigManager and swaps which menu item is
        // visible.
        assertFalse(config.shouldShowProductImage());
        assertTrue(show.isVisible());
        assertTrue(((GridLayoutManager) choices.recyclerView.getLayoutManager()).getSpanCount() <= gridSpan);

        ((androidx.appcompat.view.menu.MenuBuilder) menu).performItemAction(show, 0);
        assertTrue(config.shouldShowProductImage());
        assertEquals(gridSpan, ((GridLayoutManager) choices.recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void withoutItsExtrasTheListCloses() throws Exception {
        signIn("demo");
        // Built without the title and product extras, the activity finishes during setup.
        ProductChoicesActivity choices = org.robolectric.Robolectric.buildActivity(ProductChoicesActivity.class).setup().get();
        assertTrue(choices.isFinishing());
    }

    @Test
    public void aFailedFirstPageHidesThePlaceholder() throws Exception {
        signIn("demo");
        // With the server stopped, the first page request fails, and the shimmer placeholder must
        // still end up hidden.
        server.stop();
        // The product extra is a JSON array of voucher ids written as text.
        ProductChoicesActivity choices = org.robolectric.Robolectric.buildActivity(ProductChoicesActivity.class,
                new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), ProductChoicesActivity.class)
                        .putExtra("title", "Produk Pilihan").putExtra("product", "[1, 2]")).setup().get();
        settle();
        assertEquals(View.GONE, choices.findViewById(R.id.shimmer).getVisibility());
    }
}
