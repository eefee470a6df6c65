/*
 * Static helpers shared by the checkout and transaction tests: `home` walks from the launcher
 * through every activity it starts. The other helpers read text from views, dialogs and toasts,
 * tap toolbar items by title, and look up transactions in the test server's state. All view
 * lookups are depth-first over real view trees. `rows` and `swipe` lay a RecyclerView out at a
 * fixed size first, because Robolectric lays nothing out on its own and a list without layout has
 * no child rows or view holders. Each action helper ends with `AppTest.settle` so its effects are
 * done before the caller asserts.
 */
package com.w38s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ShopServer;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** What the checkout and transaction tests share: the way in from the app's start, and reading the screen. */
public final class TrxKit {
    private TrxKit() {
    }

    /** Starts the app as the launcher does and follows it to the home screen. */
    public static Activity home() throws Exception {
        Activity screen = Robolectric.buildActivity(StartupActivity.class).setup().get();
        AppTest.settle();
        // Follows the chain of started activities until none is pending, so the result is the last
        // screen reached (home after a sign-in), not the launcher.
        for (Activity next = AppTest.startNext(); next != null; next = AppTest.startNext()) screen = next;
        return screen;
    }

    public static String text(View view) {
        return String.join("\n", AppTest.texts(view));
    }

    public static String screen(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String dialogText() {
        Dialog d = dialog();
        // Returns an empty string when no dialog was shown or the latest one is already dismissed,
        // so callers can test with `contains` without a null check.
        return d == null || !d.isShowing() ? "" : text(d.getWindow().getDecorView());
    }

    public static String toast() {
        // Returns an empty string when no toast was shown.
        return ShadowToast.getLatestToast() == null ? "" : text(ShadowToast.getLatestToast().getView());
    }

    /** Taps the toolbar menu item with this title (the screens add them in code, without ids). */
    public static void menu(Activity activity, String title) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // `contentEquals` compares the title's characters, so a styled or spannable title
            // still matches a plain String.
            if (title.contentEquals(item.getTitle())) {
                ((MenuBuilder) menu).performItemAction(item, 0);
                AppTest.settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    public static boolean hasMenu(Activity activity, String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) return true;
        }
        return false;
    }

    /** Lays the list out so that its rows exist, and returns it. */
    public static RecyclerView rows(RecyclerView list) {
        // The list is measured 1080 pixels wide exactly and at most 20000 high, then laid out in
        // that box, so it binds as many rows as fit in 20000 pixels. That makes `getChildAt` and
        // `findViewHolderForAdapterPosition` usable right after the call.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** The first view under root (itself included) that shows this text. */
    public static View withText(View root, String text) {
        // Checks the root before its children, so a match on an outer view wins over deeper ones.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The stand-in server's transaction with this id. */
    public static JSONObject trx(ShopServer server, int id) throws Exception {
        JSONArray list = server.state.list("transactions");
        // Returns null when no transaction has this id.
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getInt("id") == id) return list.getJSONObject(i);
        return null;
    }

    /** The newest transaction on the stand-in server. */
    public static JSONObject lastTrx(ShopServer server) throws Exception {
        JSONArray list = server.state.list("transactions");
        // Takes the last array entry as the newest. An empty list makes `getJSONObject(-1)` throw
        // a JSONException.
        return list.getJSONObject(list.length() - 1);
    }

    /** The started activity's class, without starting it. */
    public static Class<?> nextStarted() throws Exception {
        // `peekNextStartedActivity` leaves the intent queued, so a later `startNext` or
        // `getNextStartedActivity` still sees it. It returns null when nothing was started or the
        // intent names no component.
        android.content.Intent intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
    }

    /** Swipes a row away as the list's ItemTouchHelper does at the end of a swipe gesture. */
    public static void swipe(RecyclerView list, int position) throws Exception {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            // ItemTouchHelper attaches itself to the list as an item decoration, which is how it
            // is found here.
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // The callback is only reachable through the private field `mCallback`, so it is
                // read by reflection. Calling `onSwiped` directly skips the touch gesture and runs
                // what the screen does when a row is swiped left.
                java.lang.reflect.Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
                f.setAccessible(true);
                ((ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(i)))
                        .onSwiped(rows(list).findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
                AppTest.settle();
                return;
            }
        }
        throw new AssertionError("no swipe handler");
    }
}
