/*
 * Starts with a fresh task, cleared of all earlier activities, then removes two cached preferences
 * and finishes at once. This ends the app's task without another screen showing.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.config.ConfigManager;

public class ExitActivity extends AppCompatActivity {

    public static void launchFresh(Context context) {

        Intent i = new Intent(context, ExitActivity.class);

        // CLEAR_TASK together with NEW_TASK removes every activity in the task, so ExitActivity is
        // left alone there.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.content.SharedPreferences prefs = ConfigManager.getInstance(this).getPrefs();
        // apply writes in the background, and finish does not wait for the write.
        prefs.edit()
                .remove("testimonial_alert")
                .remove("contact_list")
                .apply();
        finish();
    }
}
