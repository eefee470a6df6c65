/*
 * Helpers shared by screen tests for starting the app and reading what it shows. `freshConfig`
 * clears the ConfigManager singleton so the next screen created owns it, and `startHome` builds on
 * it, `awaitNext` and the drawer header to reach a fully loaded home screen. `find`, `tapRow`,
 * `dialogView`, `toast` and `next` read the visible view tree, the latest dialog or toast, and the
 * next requested activity without starting it.
 */
package com.w38s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import app.config.ConfigManager;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** What the home and order tests share: the app started from its launcher, and finding what a screen shows. */
public final class Screens {
    private Screens() {
    }

    /**
     * ConfigManager is a process-wide singleton that keeps the context it was first asked with and
     * starts screens from it: as in the app, the first screen started (not the test) creates it.
     */
    public static void freshConfig() throws Exception {
        Field instance = ConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A static field, so the target object is null; the next `getInstance` call creates a
        // fresh one.
        instance.set(null, null);
    }

    /** The launcher with a stored session, as after a login: it opens the home screen. */
    public static HomeActivity startHome() throws Exception {
        freshConfig();
        Robolectric.buildActivity(StartupActivity.class).setup();
        // The launcher's session check answers through a request, so this waits until it has asked
        // for the next screen.
        awaitNext();
        HomeActivity home = (HomeActivity) AppTest.startNext();
        // the page and the account refresh answer in turn: the drawer shows the account once both have
        long end = System.currentTimeMillis() + 10_000;
        // The header name shows the dot3 placeholder until the account data arrives; this polls
        // for up to 10 s, settling each time, for the real name.
        while (home != null && home.getString(R.string.dot3).contentEquals(home.navHeaderName.getText())
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            AppTest.settle();
        }
        AppTest.settle();
        return home;
    }

    /** Settles until the app has asked to start a screen (its request may answer after a quiet spell), at most 10 s. */
    public static void awaitNext() {
        long end = System.currentTimeMillis() + 10_000;
        do {
            // Settles at least once even if a start request is already waiting.
            AppTest.settle();
        } while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null
                && System.currentTimeMillis() < end);
    }

    /** The first visible view under root whose text is exactly the given text, or null. */
    public static TextView find(View root, String text) {
        // An invisible view hides its whole subtree, so text under a hidden parent is never found.
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        // Matches the whole text exactly; a substring is not enough.
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row of a list that shows the text. */
    public static void tapRow(View root, String text) {
        View view = find(root, text);
        while (view != null && !(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        if (view == null) throw new AssertionError("no row shows " + text);
        view.performClick();
        AppTest.settle();
    }

    public static View dialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one has been dismissed.
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }

    /** The text of the app's last toast (AppToast has its own view; a plain toast its text). */
    public static String toast() {
        if (ShadowToast.getLatestToast() == null) return null;
        View view = ShadowToast.getLatestToast().getView();
        if (view != null) {
            // A toast with a custom view keeps its text in `toast_text`; any other view falls
            // through to the plain toast text.
            TextView text = view.findViewById(R.id.toast_text);
            if (text != null) return text.getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** The class name of the activity that the app asked to start last, without starting it. */
    public static String next(Activity activity) {
        // Peeking leaves the request in the queue, so `startNext` can still start it.
        android.content.Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    public static void relayout(View view) {
        // Exactly 1080 wide with no height limit, so the view is laid out at its full natural
        // height.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }
}
