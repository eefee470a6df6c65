/*
 * Handles the reply to the batched account request from AccountActivity. A successful reply fills
 * the activity's account, toolbar, headers and fragments, and refreshes the cached bottom menu. An
 * unsuccessful reply or any JSON error shows an error dialog instead. A JSON error partway through
 * leaves the steps before it applied.
 */
package com.w38s;

import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.ErrorDialogs;
import app.config.Account;
import app.network.ApiRequester;
import app.network.BottomMenuHelper;

import web.id.isipulsa.appkita.R;

class AccountResponseCallback implements ApiRequester.ApiCallback {
    final AccountActivity accountActivity;
    AccountResponseCallback(AccountActivity accountActivity) {
        this.accountActivity = accountActivity;
    }

    @Override
    public void onError(String message) {
        // A null message shows no dialog at all.
        if (message != null) {
            ErrorDialogs.showError(accountActivity.baseContext, message, false);
        }
    }

    @Override
    public void onSuccess(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.getBoolean("success")) {
                // The account is stored on the activity first, because the later steps read it and
                // because the edit-profile action is enabled once it is set.
                accountActivity.account = Account.parse(json.getJSONObject("account_details").getJSONObject("results"));
                accountActivity.menuFragment.setAccount(accountActivity.account);
                Toolbar toolbar = accountActivity.findViewById(R.id.toolbar);
                toolbar.setTitle(accountActivity.account.getName());
                accountActivity.setSupportActionBar(toolbar);
                // An up arrow is shown only when the bottom menu is hidden. Tapping it runs
                // onBackPressed, which also skips the exit animation.
                if ((Boolean) accountActivity.appConfig.getConfig("hide_bottom_menu", false)) {
                    toolbar.setNavigationOnClickListener(view -> {
                        accountActivity.onBackPressed();
                    });
                    if (accountActivity.getSupportActionBar() != null) {
                        accountActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    }
                }
                accountActivity.collapsingToolbar.setTitle(accountActivity.account.getName());
                // If the settings result is missing or not successful, the same four default names
                // are used in either case.
                if (json.has("settings")) {
                    if (json.getJSONObject("settings").getBoolean("success")) {
                        accountActivity.menuFragment.setSettings(json.getJSONObject("settings").getJSONArray("results").toString());
                    } else {
                        accountActivity.menuFragment.setSettings(new JSONArray().put("display").put("pin").put("print").put("security").toString());
                    }
                } else{
                    accountActivity.menuFragment.setSettings(new JSONArray().put("display").put("pin").put("print").put("security").toString());
                }
                accountActivity.menuFragment.setPhotoUrl(accountActivity.account.getPhotoUrl());
                accountActivity.menuFragment.setPhone(accountActivity.account.getPhone());
                // account_menu is required: if it is absent, a JSONException skips every step
                // below and shows an error.
                JSONArray menuJson = json.getJSONObject("account_menu").getJSONArray("results");
                accountActivity.menuFragment.setMenuItems(menuJson);
                accountActivity.nameHeader.setText(accountActivity.account.getName());
                accountActivity.emailHeader.setText(accountActivity.account.getEmail());

                if (json.has("unread_notification_count")) {
                    // This result is read as a single int under "result", unlike the other
                    // entries, which use "results".
                    int count = json.getJSONObject("unread_notification_count").getInt("result");
                    accountActivity.menuFragment.setUnreadCount(count);
                }
                // Caching the results lets AccountActivity.onCreate apply this menu on the next
                // launch. Removing the cache otherwise stops a stale menu from being reused.
                if (json.has("bottom_menu") && json.getJSONObject("bottom_menu").getBoolean("success")) {
                    JSONObject results = json.getJSONObject("bottom_menu").getJSONObject("results");
                    accountActivity.appConfig.getPreferences().edit().putString("custom_bottom_menu", results.toString()).apply();
                    BottomMenuHelper.setupMenu(accountActivity.baseContext, accountActivity.bottomNavigation, results);
                } else {
                    accountActivity.appConfig.getPreferences().edit().remove("custom_bottom_menu").apply();
                }
                accountActivity.profileFragment.setAccount(accountActivity.account);
            } else {
                ErrorDialogs.showError(accountActivity.baseContext, json.getString("message"), true);
            }
        } catch (JSONException e) {
            // A JSONException without a message makes requireNonNull throw a NullPointerException
            // instead of showing the dialog.
            ErrorDialogs.showError(accountActivity.baseContext, Objects.requireNonNull(e.getMessage()), false);
        }
    }
}
