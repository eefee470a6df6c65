/*
 * Opens the first-run intro from a fresh configuration and leaves it two ways: tapping the next
 * button through every slide, with nothing started before the last one, or skipping at once. Both
 * paths must start LoginActivity with the landing extra set to true.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTest;

/** The intro slides of the first run, ending at the login screen. */
public class IntroActivityTest extends AppTest {

    private IntroActivity open() throws Exception {
        Screens.freshConfig();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        settle();
        return intro;
    }

    /**
     * landing is read with a default of false, so the check fails when the extra is missing.
     */
    private void assertLogin() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("landing", false));
    }

    @Test
    public void nextThroughTheSixSlidesEndsAtLogin() throws Exception {
        IntroActivity intro = open();
        View root = intro.getWindow().getDecorView();
        // Five taps on Lanjut move from the first slide to the sixth, where the finishing button
        // reads Selesai instead.
        for (int slide = 1; slide < 6; slide++) {
            Screens.find(root, "Lanjut").performClick();
            settle();
            assertNull(Screens.next(intro));
        }
        Screens.find(root, "Selesai").performClick();
        settle();
        assertLogin();
    }

    @Test
    public void skipGoesToLogin() throws Exception {
        IntroActivity intro = open();
        Screens.find(intro.getWindow().getDecorView(), "Lewati").performClick();
        settle();
        assertLogin();
    }
}
