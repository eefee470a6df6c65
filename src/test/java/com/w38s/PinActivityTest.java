/*
 * Covers the app lock. homeBackFromBackground walks the launch path from StartupActivity to
 * HomeActivity, stops Home, moves its lastStopTime back by the given seconds and resumes it;
 * startNext() then shows whether PinActivity was started. The @Before resets
 * ProcessLifecycleOwner's private fields by reflection, so each test sees the app leave and return
 * to the foreground as in a fresh process. The other tests drive PinAppActivity, where the PIN is
 * set or changed, and check the PIN stored in ConfigManager, the toasts and the screen started
 * next.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.lang.reflect.Field;
import java.time.Duration;

import app.config.ConfigManager;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** The app lock: the PIN asked after five minutes in the background, leaving from it, and where it is set (PinAppActivity). */
public class PinActivityTest extends AppTest {

    @Before
    public void fresh() throws Exception {
        Screens.freshConfig();
        // ProcessLifecycleOwner is process-wide and the screens of earlier tests are never stopped:
        // its count of started screens begins at zero, as in a fresh process
        Object owner = ProcessLifecycleOwner.get();
        // These private field names belong to the lifecycle library; if one is missing,
        // getDeclaredField throws NoSuchFieldException and every test fails in setup.
        for (String name : new String[]{"mStartedCounter", "mResumedCounter", "mPauseSent", "mStopSent"}) {
            Field field = ProcessLifecycleOwner.class.getDeclaredField(name);
            field.setAccessible(true);
            // The counters go to 0 and both flags to true, so the owner counts as already paused
            // and stopped before the first screen starts.
            if (field.getType() == int.class) field.setInt(owner, 0);
            else field.setBoolean(owner, true);
        }
    }

    private ConfigManager config() {
        return ConfigManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Home from the launcher, sent to the background for the given seconds, then brought back. */
    private Activity homeBackFromBackground(long seconds) {
        signIn("demo");
        // Startup's started intent is taken and Startup is destroyed, so Home is built from that
        // same intent as in a real launch.
        ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class).setup();
        settle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        startup.pause().stop().destroy();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        settle();
        home.pause().stop();
        advance(Duration.ofSeconds(1));
        // Subtracts the given seconds from the stop time. The tests show the lock threshold lies
        // between 100, which does not lock, and 301, just over five minutes, which does.
        home.get().lastStopTime -= seconds;
        home.start().resume();
        settle();
        return home.get();
    }

    private void enter(Activity screen, String pin) {
        ((EditText) screen.findViewById(R.id.otp_view)).setText(pin);
        // The whole PIN is set at once, and the 200 ms advance lets the screen's delayed check of
        // it run.
        advance(Duration.ofMillis(200));
    }

    @Test
    public void afterFiveMinutesAwayTheAppPinIsAskedAndOnlyTheRightOneUnlocks() throws Exception {
        config().setPinApp("2468");
        homeBackFromBackground(301);
        Activity lock = startNext();
        assertTrue(String.valueOf(lock), lock instanceof PinActivity);
        // A wrong PIN shows the error view and leaves the lock open.
        enter(lock, "1111");
        assertEquals(View.VISIBLE, lock.findViewById(R.id.error).getVisibility());
        assertFalse(lock.isFinishing());
        // 500 ms pass before the second try, so any delayed reaction to the wrong PIN finishes
        // first.
        advance(Duration.ofMillis(500));
        enter(lock, "2468");
        assertTrue(lock.isFinishing());
    }

    @Test
    public void closingTheLockExitsTheApp() throws Exception {
        config().setPinApp("2468");
        // contact_list is stored beforehand so the test can check that leaving through the lock
        // removes it from preferences.
        config().getPreferences().edit().putString("contact_list", "[]").apply();
        homeBackFromBackground(301);
        Activity lock = startNext();
        lock.findViewById(R.id.close).performClick();
        // Closing the lock starts ExitActivity, which is already finishing when it is taken.
        Activity exit = startNext();
        assertTrue(exit instanceof ExitActivity);
        assertTrue(exit.isFinishing());
        assertFalse(config().getPreferences().contains("contact_list"));
    }

    @Test
    public void aShortAbsenceDoesNotLock() throws Exception {
        config().setPinApp("2468");
        homeBackFromBackground(100);
        // A null from startNext means resuming started no other activity.
        assertNull(startNext());
    }

    @Test
    public void pinAppActivitySetsThePinThatTheLockAsks() throws Exception {
        signIn("demo");
        Screens.freshConfig();
        Robolectric.buildActivity(StartupActivity.class).setup();
        settle();
        // Drains Startup's started intent so that the next startNext returns the screen opened by
        // the pin-app route.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With no PIN set yet, the remove button is hidden, and matching new and confirm PINs
        // save, toast and finish.
        config().handleUrl("/in-app/settings/pin-app");
        Activity settings = startNext();
        assertEquals(View.GONE, settings.findViewById(R.id.remove).getVisibility());
        ((EditText) settings.findViewById(R.id.newPin)).setText("1357");
        ((EditText) settings.findViewById(R.id.confirmPin)).setText("1357");
        settings.findViewById(R.id.button).performClick();
        assertEquals("1357", config().getPinApp());
        assertEquals("PIN aplikasi disimpan", Screens.toast());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void changingASetPinNeedsTheOldOneAndForgettingItLeadsToLogin() throws Exception {
        signIn("demo");
        config().setPinApp("2468");
        // With a PIN already set, the old one is required.
        Activity settings = Robolectric.buildActivity(com.w38s.settings.PinAppActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.oldPin)).setText("1111");
        ((EditText) settings.findViewById(R.id.newPin)).setText("1357");
        ((EditText) settings.findViewById(R.id.confirmPin)).setText("1357");
        settings.findViewById(R.id.button).performClick();
        // A wrong old PIN leaves the stored 2468 in place and shows "PIN salah".
        assertEquals("2468", config().getPinApp());
        assertTrue(texts(settings.getWindow().getDecorView()).contains("PIN salah"));
        // forgot_pin leads to LoginActivity.
        settings.findViewById(R.id.forgot_pin).performClick();
        assertEquals(LoginActivity.class.getName(), Screens.next(settings));
    }

    @Test
    public void withoutAPinTheLockClosesItself() {
        // PinActivity finishes during setup when no PIN is stored.
        assertTrue(Robolectric.buildActivity(PinActivity.class).setup().get().isFinishing());
    }

    @Test
    public void aClosedScreenStopsWatchingTheApp() {
        // Compares observer counts on the process lifecycle before and after a full
        // create-to-destroy cycle, so any observer a screen adds must be removed by destroy. The
        // cast depends on the process lifecycle being a LifecycleRegistry.
        LifecycleRegistry app = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        int before = app.getObserverCount();
        Robolectric.buildActivity(com.w38s.settings.PinAppActivity.class).setup().pause().stop().destroy();
        assertEquals(before, app.getObserverCount());
    }
}
