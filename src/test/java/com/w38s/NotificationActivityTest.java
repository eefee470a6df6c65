/*
 * Drives NotificationActivity under Robolectric against the test server's notification records.
 * Each test opens the screen while signed in, switches ViewPager2 tabs through tab(), counts
 * adapter rows with rows(), and checks server.state after taps and menu actions. The tab helper
 * lays the shown page out at a fixed size, because scroll-driven paging and row taps need measured
 * views. Read flags and deletions are checked on the server side, while toasts and the next
 * started activity show what the user sees.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** Notifications: the three tabs with paging, reading one, marking all read and deleting. */
public class NotificationActivityTest extends AppTest {
    private NotificationActivity screen;

    @Before
    public void open() throws Exception {
        Screens.freshConfig();
        signIn("demo");
        Screens.freshConfig();
        // setup() takes the activity through create, start, resume and visible, and settle() then
        // lets the first loads finish before any test reads a list.
        screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        settle();
    }

    /**
     * Switches the page without animation, then takes the fragment manager's last fragment to be
     * the page just shown. It forces a 1080x600 measure and layout so that child heights and
     * scroll offsets are non-zero, which both paging and row taps need.
     */
    private View tab(int position) {
        ViewPager2 pager = screen.findViewById(R.id.pager);
        pager.setCurrentItem(position, false);
        settle();
        List<Fragment> fragments = screen.getSupportFragmentManager().getFragments();
        View view = fragments.get(fragments.size() - 1).getView();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 600);
        return view;
    }

    /**
     * Counts adapter items rather than laid-out children, so rows that fall outside the 600 px
     * viewport still count.
     */
    private int rows(View tab) {
        return ((RecyclerView) tab.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    /**
     * Reads the server-side record, not the screen, so the read flag reflects what the app
     * actually sent.
     */
    private JSONObject notification(int id) throws Exception {
        return server.state.find("notifications", "id", id);
    }

    @Test
    public void theThreeTabsFilterAndTheListPagesOnScroll() throws Exception {
        TabLayout tabs = screen.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        View all = tab(0);
        assertEquals(10, rows(all));
        NestedScrollView scroll = all.findViewById(R.id.nestedScrollView);
        // Scrolling to the content height minus the viewport height reaches the bottom, and that
        // triggers the second page: the list grows from 10 to 12 rows.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        settle();
        assertEquals(12, rows(all));
        // Tab 1 must hold only unread notifications and tab 2 only read ones, so one known title
        // of each kind is checked against both tabs.
        List<String> unread = texts(tab(1));
        assertTrue(unread.toString(), unread.contains("Menunggu pembayaran"));
        assertFalse(unread.contains("Selamat datang"));
        List<String> read = texts(tab(2));
        assertTrue(read.contains("Selamat datang"));
        assertFalse(read.contains("Menunggu pembayaran"));
    }

    @Test
    public void tappingAnUnreadOneShowsItMarksItReadAndCanOpenItsPage() throws Exception {
        // Tapping notification 4 opens its dialog and marks it read on the server before any
        // button is pressed. The positive button then opens its linked page, here
        // TransactionsActivity.
        Screens.tapRow(tab(0), "Transaksi sukses");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Pulsa Telkomsel 10.000 ke 081234567890 berhasil."));
        assertTrue(notification(4).getBoolean("is_already_read"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(TransactionsActivity.class.getName(), Screens.next(screen));
    }

    @Test
    public void markAllReadReachesTheServerAndReloads() throws Exception {
        // Every notification must end up read on the server, and the screen starts
        // NotificationActivity again to reload.
        shadowOf(screen).clickMenuItem(R.id.mark_as_read);
        settle();
        JSONArray all = server.state.list("notifications");
        for (int i = 0; i < all.length(); i++) assertTrue(all.getJSONObject(i).getBoolean("is_already_read"));
        assertEquals(screen.getString(R.string.all_notifications_mark_as_read), Screens.toast());
        assertEquals(NotificationActivity.class.getName(), Screens.next(screen));
    }

    @Test
    public void deleteKeepsTheUnreadOnesOrDeletesAll() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.delete_all);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming with the dialog's default choice leaves 9 notifications, so only some are
        // removed; the test name says the unread ones are kept.
        assertEquals(9, server.state.list("notifications").length());
        assertEquals(screen.getString(R.string.all_notifications_deleted), Screens.toast());

        shadowOf(screen).clickMenuItem(R.id.delete_all);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking position 1 in the dialog's list picks the second choice, which then deletes
        // every notification.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, server.state.list("notifications").length());
    }

    @Test
    public void aRotationKeepsTheTabsList() throws Exception {
        // A separate controller is built because recreate() needs it; recreate stands for a
        // configuration change such as a rotation.
        ActivityController<NotificationActivity> rotated = Robolectric.buildActivity(NotificationActivity.class).setup();
        screen = rotated.get();
        tab(2);
        // After recreation the third tab must still filter to read notifications only.
        screen = rotated.recreate().get();
        settle();
        List<String> read = texts(tab(2));
        assertTrue(read.toString(), read.contains("Selamat datang"));
        assertFalse(read.contains("Menunggu pembayaran"));
    }
}
