/*
 * Tests ProductDetailsActivity opened from a home tile whose link points at a voucher page. open()
 * replaces one main_page section's contents with a single tile carrying that link. The trailing
 * number of a link is the voucher id the page loads, as favourites(2) and the reviews for voucher
 * 2 show. Checks read the page's text views, the favorites table in the app's SQLite database
 * through AppDatabaseHelper, server records, and sheets found with Screens.dialogView(). The last
 * test binds TransactionAdapter directly to check that a reused row is restyled.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import app.network.AppDatabaseHelper;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** A voucher's detail page, opened from a home tile that links to it: favourite, buy, sold and review sheets. */
public class ProductDetailsActivityTest extends AppTest {

    @Before
    public void fresh() throws Exception {
        Screens.freshConfig();
    }

    /** sari's home gets a category tile linking to the voucher's page; tapping it opens the details. */
    private ProductDetailsActivity open(String link) throws Exception {
        // Index 2 is the third main_page section, and its contents become the one tile "Promo
        // Pulsa" with the given link.
        server.state.db.getJSONArray("main_page").getJSONObject(2).put("contents", new JSONArray()
                .put(new JSONObject().put("id", "pulsa").put("title", "Promo Pulsa").put("icon", "").put("link", link)));
        signIn("sari");
        HomeActivity home = Screens.startHome();
        Screens.tapRow(home.findViewById(R.id.pages), "Promo Pulsa");
        return (ProductDetailsActivity) startNext();
    }

    private String text(ProductDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /**
     * Counts rows for one voucher id in the app's local favorites table, not on the server.
     */
    private long favourites(int voucherId) {
        return DatabaseUtils.queryNumEntries(new AppDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(),
                "favorites", "voucher_id=?", new String[]{String.valueOf(voucherId)});
    }

    @Test
    public void detailsShowTheVoucherAndItsCounts() throws Exception {
        ProductDetailsActivity details = open("produk/pulsa/telkomsel/telkomsel-10000-2");
        assertEquals("Telkomsel 10.000", text(details, R.id.voucher));
        assertEquals("Telkomsel", text(details, R.id.providerName));
        assertEquals("Pulsa", text(details, R.id.productName));
        assertEquals("Operator", text(details, R.id.labelProviderName));
        // The price is formatted with a dot as the thousands separator, so "11.500" is looked for
        // inside the text.
        assertTrue(text(details, R.id.price).contains("11.500"));
        // The review count shows the 2 reviews the server already holds for voucher 2.
        assertEquals("2", text(details, R.id.review));
        assertEquals(View.VISIBLE, details.findViewById(R.id.description).getVisibility());
    }

    @Test
    public void favouriteButtonAddsAndRemovesTheFavoritesRow() throws Exception {
        ProductDetailsActivity details = open("produk/pulsa/telkomsel/telkomsel-10000-2");
        // Each tap toggles the favourite: the first inserts one row and toasts, and the second
        // removes it and toasts.
        details.findViewById(R.id.buttonFavorite).performClick();
        assertEquals(1, favourites(2));
        assertEquals("Ditambahkan ke favorit", Screens.toast());
        details.findViewById(R.id.buttonFavorite).performClick();
        assertEquals(0, favourites(2));
        assertEquals("Dihapus dari favorit", Screens.toast());
    }

    @Test
    public void buyOpensTheCheckoutOfTheVoucher() throws Exception {
        ProductDetailsActivity details = open("produk/aksesoris/aksesoris/kabel-data-usb-c-21");
        // A physical product shows its weight and a shipping address, and buy opens a sheet.
        assertEquals("150 gr", text(details, R.id.weight));
        assertTrue(text(details, R.id.shippingAddress).contains("Bandung"));
        details.findViewById(R.id.buttonBuy).performClick();
        settle();
        assertNotNull(Screens.dialogView());
    }

    @Test
    public void reviewSheetPagesThroughAllReviews() throws Exception {
        // The 12 reviews added to the existing 2 make 14.
        for (int i = 0; i < 12; i++) {
            // i % 10 keeps every phone number the same length.
            server.state.list("voucher_reviews").put(new JSONObject().put("id", 100 + i).put("voucher_id", 2)
                    .put("username", "").put("name", "Pembeli " + i).put("phone", "0811000000" + i % 10)
                    .put("message", "Ulasan " + i).put("date", "1 Des 2026"));
        }
        ProductDetailsActivity details = open("produk/pulsa/telkomsel/telkomsel-10000-2");
        assertEquals("14", text(details, R.id.review));
        details.findViewById(R.id.layoutReview).performClick();
        settle();
        View sheet = Screens.dialogView();
        RecyclerView list = sheet.findViewById(R.id.recyclerView);
        // The sheet's first page holds 10 reviews.
        assertEquals(10, list.getAdapter().getItemCount());
        advance(Duration.ofMillis(100));
        androidx.core.widget.NestedScrollView scroll = sheet.findViewById(R.id.nestedScrollView);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        settle();
        // Scrolling to the bottom loads the remaining 4, bringing the total to 14 and currentPage
        // to 2.
        assertEquals(14, list.getAdapter().getItemCount());
        assertEquals(2, details.currentPage);
    }

    @Test
    public void soldSheetListsTheVouchersSales() throws Exception {
        ProductDetailsActivity details = open("produk/pulsa/telkomsel/telkomsel-5000-1");
        // The sold count shown on the page must match the number of rows in the sold sheet.
        int sold = Integer.parseInt(text(details, R.id.sold));
        assertTrue(sold > 0);
        details.findViewById(R.id.layoutSold).performClick();
        settle();
        RecyclerView list = Screens.dialogView().findViewById(R.id.recyclerView);
        assertEquals(sold, list.getAdapter().getItemCount());
        Screens.relayout(list);
        List<String> rows = texts(list);
        // Buyers' numbers are masked to the first four and last four digits with four stars
        // between, as 0812****7890 shows.
        assertTrue(rows.toString(), rows.contains("0812****7890"));
    }

    @Test
    public void unknownVoucherShowsTheServersMessageAndCloses() throws Exception {
        // A voucher id the server does not know yields the server's message as a toast, and the
        // page finishes.
        ProductDetailsActivity details = open("produk/pulsa/telkomsel/hilang-99");
        settle();
        assertEquals("Produk tidak ditemukan", Screens.toast());
        assertTrue(details.isFinishing());
    }

    @Test
    public void noVoucherIdClosesAtOnce() throws Exception {
        signIn("demo");
        Screens.startHome();
        // With no intent extras, the page toasts a generic error and finishes at once.
        ProductDetailsActivity details = Robolectric.buildActivity(ProductDetailsActivity.class).setup().get();
        assertEquals("Terjadi kesalahan", Screens.toast());
        assertTrue(details.isFinishing());
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void memberRowAfterAGuestRowLosesTheGuestLook() {
        // One row holder is bound first to a default Transaction and then to one marked
        // setIsUser(true). Its left view must end tinted colorPrimary, so binding a member row has
        // to reset the guest styling left by the earlier bind.
        app.adapter.TransactionAdapter adapter = new app.adapter.TransactionAdapter();
        app.config.Transaction member = new app.config.Transaction();
        member.setIsUser(true);
        adapter.addItem(new app.config.Transaction());
        adapter.addItem(member);
        // The raw Adapter type lets createViewHolder and bindViewHolder accept the plain
        // ViewHolder without generic casts.
        RecyclerView.Adapter rows = adapter;
        // A FrameLayout serves as parent, and view type 0 is used for both rows.
        RecyclerView.ViewHolder row = rows.createViewHolder(new android.widget.FrameLayout(RuntimeEnvironment.getApplication()), 0);
        rows.bindViewHolder(row, 0);
        rows.bindViewHolder(row, 1);
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.colorPrimary),
                row.itemView.findViewById(R.id.left).getBackgroundTintList().getDefaultColor());
    }
}
