/*
 * Robolectric tests for the transaction history screen, each reaching it the way a user does: sign
 * in, open home, tap the bottom bar's transactions item, then take the activity that tap started.
 * Rows are read from the fragment each tab page holds, and `rows` forces a layout first so that
 * child views exist. The tests change the test server's transaction list or session tokens before
 * or during a run, then check row counts for paging, filtering, refresh and recreation. Toolbar
 * menu actions and the filter sheet restart the activity, so each test picks up the new instance
 * with `startNext`.
 */
package com.w38s;

import static com.w38s.TrxKit.menu;
import static com.w38s.TrxKit.rows;
import static com.w38s.TrxKit.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** The transaction history: tabs, paging, the filter sheet and the image switch. */
public class TransactionsActivityTest extends AppTest {

    /**
     * Signs in as "demo" first, because the history needs a session. Returns whatever activity the
     * bottom-bar tap started, not the home screen; `settle` must run before `startNext` so the
     * click's posted work has launched it.
     */
    Activity openFromHome() throws Exception {
        signIn("demo");
        Activity home = TrxKit.home();
        ((BottomNavigationView) home.findViewById(R.id.navigation_bottom)).findViewById(R.id.navb_transaksi).performClick();
        settle();
        return startNext();
    }

    static RecyclerView list(Activity activity, int tab) {
        // Looks the page fragment up by the tag "f" plus the tab position, the tag ViewPager2's
        // FragmentStateAdapter gives each page. If that page has not been created yet, `fragment`
        // is null and the next line throws.
        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("f" + tab);
        return rows(fragment.getView().findViewById(R.id.recyclerView));
    }

    @Test
    public void historyFromHomeByTabOpensDetails() throws Exception {
        Activity activity = openFromHome();
        assertTrue(activity instanceof TransactionsActivity);
        RecyclerView all = list(activity, 0);
        // The test server starts with four transactions here, and the first tab lists them all.
        assertEquals(4, all.getAdapter().getItemCount());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Tab 3 shows only the two transactions that are waiting for payment, which the status
        // text check below confirms.
        tabs.getTabAt(3).select();
        settle();
        RecyclerView waiting = list(activity, 3);
        assertEquals(2, waiting.getAdapter().getItemCount());
        assertTrue(TrxKit.text(waiting), TrxKit.text(waiting).contains("MENUNGGU PEMBAYARAN"));
        // A tap on the first waiting row must start the details screen and pass that transaction's
        // id (4) as the int extra "id".
        waiting.getChildAt(0).performClick();
        Intent details = org.robolectric.Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(4, details.getIntExtra("id", 0));
    }

    @Test
    public void scrollingLoadsTheNextPage() throws Exception {
        JSONArray trx = server.state.list("transactions");
        // Copies row 0 twelve times with ids 101 to 112. Each copy is re-parsed from its JSON
        // text, so changing its id leaves row 0 alone. That makes 16 rows, more than one page.
        for (int id = 101; id <= 112; id++) trx.put(new JSONObject(trx.getJSONObject(0).toString()).put("id", id));
        Activity activity = openFromHome();
        RecyclerView all = list(activity, 0);
        // Scrolls far past the end so that the list reaches its last row and asks for the next
        // page. With 16 rows and a first page of 10, the second request adds the remaining 6.
        all.scrollBy(0, 100000);
        settle();
        assertEquals(16, rows(all).getAdapter().getItemCount());
    }

    @Test
    public void filterSheetSearchesByNumberAndResets() throws Exception {
        // Gives only the third transaction a distinctive number, so that searching for its prefix
        // can match just one row.
        server.state.list("transactions").getJSONObject(2).put("phone", "089900001111");
        Activity activity = openFromHome();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.getItem(0).getActionView().performClick();
        settle();
        Dialog sheet = TrxKit.dialog();
        ((EditText) sheet.findViewById(R.id.sNomor)).setText("08990");
        // Applying the filter finishes this screen and starts a filtered copy, which is why the
        // list is then read from `startNext`.
        sheet.findViewById(R.id.sButton1).performClick();
        assertTrue(activity.isFinishing());
        Activity filtered = startNext();
        RecyclerView found = list(filtered, 0);
        assertEquals(1, found.getAdapter().getItemCount());
        assertTrue(TrxKit.text(found), TrxKit.text(found).contains("089900001111"));
        // The badge on the filter action marks a filter as active, and it stays visible on the
        // filtered screen.
        assertEquals(View.VISIBLE, ((Toolbar) filtered.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView().findViewById(R.id.badge).getVisibility());

        ((Toolbar) filtered.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView().performClick();
        settle();
        // The second sheet button clears the filter, and the restarted screen is back to all four
        // rows.
        TrxKit.dialog().findViewById(R.id.sButton2).performClick();
        assertEquals(4, list(startNext(), 0).getAdapter().getItemCount());
    }

    @Test
    public void imagesCanBeHiddenAndShownAgain() throws Exception {
        Activity activity = openFromHome();
        // Toggling images also restarts the screen. The stored setting is read from the new
        // activity's `appConfig`, and its first row's image must be gone.
        menu(activity, "Sembunyikan Gambar");
        assertTrue(toast(), toast().contains("Gambar disembunyikan"));
        Activity hidden = startNext();
        assertFalse(((TransactionsActivity) hidden).appConfig.shouldShowProductImage());
        assertEquals(View.GONE, list(hidden, 0).getChildAt(0).findViewById(R.id.image).getVisibility());
        menu(hidden, "Tampilkan Gambar");
        assertTrue(((TransactionsActivity) startNext()).appConfig.shouldShowProductImage());
    }

    void morePages() throws Exception {
        JSONArray trx = server.state.list("transactions");
        for (int id = 101; id <= 112; id++) trx.put(new JSONObject(trx.getJSONObject(0).toString()).put("id", id));
    }

    @Test
    public void aRefusedPageIsAskedForAgain() throws Exception {
        morePages();
        Activity activity = openFromHome();
        RecyclerView all = list(activity, 0);
        String token = ((TransactionsActivity) activity).appConfig.getToken();
        // Removes the session token so that the server refuses the second page.
        server.state.tokens.remove(token);
        all.scrollBy(0, 100000);
        settle();
        // Restores the token, then scrolls up and back down. The list must ask again for the page
        // it was refused and still reach 16 rows, rather than treating the failed page as loaded.
        server.state.tokens.put(token, "demo");
        all.scrollBy(0, -100000);
        rows(all).scrollBy(0, 100000);
        settle();
        assertEquals(16, rows(all).getAdapter().getItemCount());
    }

    @Test
    public void refreshWhileAPageLoadsShowsTheFirstPageOnce() throws Exception {
        morePages();
        Activity activity = openFromHome();
        RecyclerView all = list(activity, 0);
        // Triggers the second-page request and presses refresh before `settle` lets either answer
        // arrive. Exactly 10 rows afterwards means the first page is shown once, with no duplicate
        // and no late second page appended.
        all.scrollBy(0, 100000);
        ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("f0").getView().findViewById(R.id.buttonRefresh).performClick();
        settle();
        assertEquals(10, rows(all).getAdapter().getItemCount());
    }

    @Test
    public void listSurvivesARotation() throws Exception {
        signIn("demo");
        ActivityController<TransactionsActivity> screen = Robolectric.buildActivity(TransactionsActivity.class).setup();
        settle();
        // `recreate` destroys and rebuilds the activity as a configuration change does. The
        // rebuilt instance must still list the four transactions.
        screen.recreate();
        settle();
        assertEquals(4, list(screen.get(), 0).getAdapter().getItemCount());
    }
}
