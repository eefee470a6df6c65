/*
 * Routes the app at launch by the stored token. Without a token it opens the intro once, marking
 * intro_shown so later launches go to login, or else the login screen. With a token it asks the
 * "get" API for the config block, saves the whole response through appConfig and passes the launch
 * extras on to the home screen. On any failure this screen stays open behind an error dialog.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.dialog.ErrorDialogs;
import app.network.ApiRequester;

/**
 * The launcher. Without a stored token it opens the intro on the first run, else the login
 * screen. With a token it loads the app's config from the server and opens the home screen.
 */
public class StartupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intro flag is written before the intro starts, so even an interrupted first run goes
        // to login next time.
        if (appConfig.getToken().isEmpty()) {
            if (!appConfig.getPreferences().getBoolean("intro_shown", false)) {
                appConfig.getPreferences().edit().putBoolean("intro_shown", true).apply();
                startActivity(new Intent(this, IntroActivity.class));
            } else {
                startActivity(new Intent(this, LoginActivity.class));
            }
            // finish() removes this screen, so Back from the next screen leaves the app instead of
            // returning here.
            finish();
            return;
        }

        Map<String, String> params = appConfig.buildRequestParams();
        params.put("requests[0]", "config");
        new ApiRequester(this).request(appConfig.buildApiUrl("get"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject config = json.optJSONObject("config");
                    // A response without a config block is accepted on its top-level success
                    // alone; with one, both success flags must be true.
                    if (json.getBoolean("success") && (config == null || config.getBoolean("success"))) {
                        appConfig.saveConfig(json);
                        // the extras the app was opened with (a notification, a link) are for the home screen
                        startActivity(new Intent(baseContext, HomeActivity.class).putExtras(getIntent()));
                        finish();
                    } else {
                        // A rejected session offers the button to log in again.
                        ErrorDialogs.showError(baseContext, (config != null ? config : json).getString("message"), true);
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showError(baseContext, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                ErrorDialogs.showError(baseContext, message, false);
            }
        });
    }
}
