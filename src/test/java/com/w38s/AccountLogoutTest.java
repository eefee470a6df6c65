/*
 * Tests logging out from AccountActivity: a favourite is seeded in the local favorites table, the
 * "Keluar" row is tapped and the confirmation is accepted. The test then checks that the token is
 * empty, the favorites table is emptied, and LoginActivity is started on a cleared task. A second
 * test only checks that the menu is rebuilt after the activity is recreated.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.config.ConfigManager;
import app.network.AppDatabaseHelper;
import testsupport.AppTest;

/** Logging out from the account menu: the session and the local lists go, login opens on a fresh task. */
public class AccountLogoutTest extends AppTest {

    @Test
    public void logoutClearsTheSessionAndLocalListsThenOpensLogin() throws Exception {
        Screens.freshConfig();
        signIn("demo");
        // The favourite is inserted straight into the table, and the isFavorite(2) check confirms
        // that ConfigManager sees it before logout.
        SQLiteDatabase db = new AppDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues fav = new ContentValues();
        fav.put("product_id", "pulsa");
        fav.put("provider_id", 1);
        fav.put("voucher_id", 2);
        db.insert("favorites", null, fav);
        db.close();
        assertTrue(ConfigManager.getInstance(RuntimeEnvironment.getApplication()).isFavorite(2));

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        settle();
        Screens.find(account.getWindow().getDecorView(), "Keluar").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Logout happens only on the confirmation's positive button. Tapping the row just opens
        // the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        ConfigManager config = ConfigManager.getInstance(RuntimeEnvironment.getApplication());
        // After logout the stored token reads as an empty string.
        assertEquals("", config.getToken());
        db = new AppDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "favorites"));
        db.close();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set, so that back cannot return to the signed-in
        // screens.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void theAccountMenuSurvivesARotation() throws Exception {
        Screens.freshConfig();
        signIn("demo");
        // recreate() tears the activity down and builds it again, as a configuration change would,
        // so the menu must be rebuilt with the logout row.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().recreate().get();
        settle();
        assertNotNull(Screens.find(account.getWindow().getDecorView(), "Keluar"));
    }
}
