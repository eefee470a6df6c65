/*
 * Checks where the launcher sends the user: the intro on a first run, login without a session, and
 * home with a session once the server's config is stored. Each test starts from
 * Screens.freshConfig(), and launch() builds the activity and settles it before the next started
 * screen is read.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.config.ConfigManager;
import server.State;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** The launcher: intro on the first run, login without a session, the server's config then home with one. */
public class StartupActivityTest extends AppTest {

    @Before
    public void fresh() throws Exception {
        Screens.freshConfig();
    }

    private Activity launch() {
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        settle();
        return startup;
    }

    @Test
    public void withoutSessionTheFirstRunShowsTheIntroThenLogin() {
        // The first launch goes to the intro and finishes; the second goes to login, so the first
        // run is remembered between launches.
        Activity first = launch();
        assertEquals(IntroActivity.class.getName(), Screens.next(first));
        assertTrue(first.isFinishing());
        Activity second = launch();
        assertEquals(LoginActivity.class.getName(), Screens.next(second));
    }

    @Test
    public void withSessionTheConfigIsLoadedAndHomeOpens() {
        signIn("demo");
        Activity startup = launch();
        assertEquals(HomeActivity.class.getName(), Screens.next(startup));
        String config = ConfigManager.getInstance(RuntimeEnvironment.getApplication()).getPreferences().getString("config", "");
        assertTrue(config, config.contains("custom_contact_list"));
    }

    @Test
    public void aSessionTheServerDoesNotKnowOffersToLogInAgain() throws Exception {
        // The server knows no session for this username and token, so the launcher shows
        // NOT_SIGNED_IN in a dialog whose button leads to login.
        ConfigManager config = ConfigManager.getInstance(RuntimeEnvironment.getApplication());
        config.setUsername("demo");
        config.setToken("0123456789abcdef0123456789abcdef");
        Screens.freshConfig();
        Activity startup = launch();
        View dialog = Screens.dialogView();
        assertTrue(texts(dialog).contains(State.NOT_SIGNED_IN));
        dialog.findViewById(R.id.button).performClick();
        assertEquals(LoginActivity.class.getName(), Screens.next(startup));
    }
}
