/*
 * Handles the response to the account refresh that HomeActivity.refreshAccount sends, turning each
 * returned block into stored preferences or direct updates on the activity. A successful response
 * updates the drawer header, the toolbar settings, the notification count, the bottom, top and
 * navigation menus, the payments and the cached account fields. It then shows a popup or the
 * privacy policy when one is present, and finally asks the activity to rebuild its header from the
 * stored values. The resumed flag separates a refresh from onResume from the first refresh, and
 * only the first may ask for an in-app review. Any JSON error stops processing silently and keeps
 * whatever was applied up to that point.
 */
package com.w38s;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import app.config.ToolbarSettings;
import app.network.ApiRequester;
import app.network.BottomMenuHelper;

class AccountResponseHandler implements ApiRequester.ApiCallback {

    /**
     * Every step writes into this activity's views and preferences. navHeaderName,
     * bottomNavigation and the page renderer must therefore exist, and onCreate creates them
     * before loadPages starts a refresh.
     */
    final HomeActivity activity;
    /**
     * True when the refresh came from onResume. It blocks the review prompt, so the prompt is only
     * considered on the first refresh after creation.
     */
    final boolean resumed;

    AccountResponseHandler(HomeActivity activity, boolean resumed) {
        this.activity = activity;
        this.resumed = resumed;
    }

    @Override
    public void onSuccess(String response) {
        try {
            final JSONObject json = new JSONObject(response);
            // When success is false nothing is applied, and the response is dropped without any
            // message.
            if (json.getBoolean("success")) {
                activity.appConfig.saveConfig(json);

                JSONObject dataAccount = json.getJSONObject("account").getJSONObject("results");
                activity.navHeaderName.setText(dataAccount.getString("name"));
                // The drawer's second line shows the phone number here, while onCreate fills it
                // from the stored user_email, so its content can change after the first refresh.
                activity.navHeaderEmail.setText(dataAccount.getString("phone"));
                // Without a toolbar block the title falls back to a greeting with the account
                // name, so a name N gives the title "Hai, N". Without a toolbar_button block an
                // empty object is saved.
                final JSONObject toolbar = json.has("toolbar") ? json.getJSONObject("toolbar").getJSONObject("results") : new JSONObject().put("title", "Hai, " + dataAccount.getString("name"));
                final JSONObject button = json.has("toolbar_button") ? json.getJSONObject("toolbar_button").getJSONObject("results") : new JSONObject();
                // The settings are saved before updateToolbar runs, because updateToolbar reads
                // them back through ToolbarSettings.load.
                ToolbarSettings.save(activity.baseContext, toolbar, button);
                activity.updateToolbar();

                if (json.has("unread_notification_count")) {
                    activity.appConfig.getPreferences().edit().putInt("notification_count", json.getJSONObject("unread_notification_count").getInt("result")).apply();
                }

                if (json.has("bottom_menu") && json.getJSONObject("bottom_menu").getBoolean("success")) {
                    final JSONObject bottomMenu = json.getJSONObject("bottom_menu").getJSONObject("results");
                    // The bottom menu is rebuilt only when its JSON text differs from the stored
                    // copy, so an unchanged menu keeps its state. A missing or failed block only
                    // clears the stored copy and leaves the visible menu as it is.
                    if (!activity.appConfig.getPreferences().getString("custom_bottom_menu", "").equals(bottomMenu.toString())) {
                        activity.appConfig.getPreferences().edit().putString("custom_bottom_menu", bottomMenu.toString()).apply();
                        BottomMenuHelper.setupMenu(activity.baseContext, activity.bottomNavigation, bottomMenu);
                    }
                } else {
                    activity.appConfig.getPreferences().edit().remove("custom_bottom_menu").apply();
                }

                if (json.has("popup") && json.get("popup") instanceof JSONObject){
                    if(json.getJSONObject("popup").getBoolean("success")) {
                        activity.showMessageDialog(json.getJSONObject("popup").getJSONObject("results"));
                    }
                }

                // These cached fields feed other code: updateBalanceBar reads balance_str, and
                // onCreate reads user_name and user_email for the drawer header. getString throws
                // when any of the four keys is missing, which ends processing here.
                activity.appConfig.getPreferences().edit()
                        .putString("balance_str", dataAccount.getString("balance_str"))
                        .putString("user_name", dataAccount.getString("name"))
                        .putString("user_email", dataAccount.getString("email"))
                        .putString("user_phone", dataAccount.getString("phone"))
                        .apply();


                // Top menu v5 is stored or cleared, the v2 to v4 keys are always removed, and v1
                // is stored or cleared. loadTopMenu at the end picks among these stored values.
                if(json.has("top_menu_v5") && json.getJSONObject("top_menu_v5").getBoolean("success")) {
                    activity.appConfig.getPreferences().edit().putString("custom_top_menu_v5", json.getJSONObject("top_menu_v5").getJSONObject("results").toString()).apply();
                } else {
                    activity.appConfig.getPreferences().edit().remove("custom_top_menu_v5").apply();
                }
                activity.appConfig.getPreferences().edit().remove("custom_top_menu_v4").apply();
                activity.appConfig.getPreferences().edit().remove("custom_top_menu_v3").apply();
                activity.appConfig.getPreferences().edit().remove("custom_top_menu_v2").apply();

                if(json.has("top_menu") && json.getJSONObject("top_menu").getBoolean("success")) {
                    final JSONObject topMenu = json.getJSONObject("top_menu").getJSONObject("results");
                    activity.appConfig.getPreferences().edit().putString("custom_top_menu", topMenu.toString()).apply();
                } else {
                    activity.appConfig.getPreferences().edit().remove("custom_top_menu").apply();
                }

                if (json.has("navigation_menu") && json.getJSONObject("navigation_menu").getBoolean("success")) {
                    if(json.getJSONObject("navigation_menu").has("override")){
                        json.getJSONObject("navigation_menu").getBoolean("override");
                    }
                    activity.buildNavigationMenu(json.getJSONObject("navigation_menu").getJSONArray("results"));
                }

                if(json.has("payments")){
                    activity.appConfig.setPayments(json.getJSONObject("payments").getJSONArray("results"));
                }

                // A privacy policy in the response is shown with its accept option; accepting it
                // stops later refreshes from requesting it. Otherwise the review flow may start,
                // but only on a non-resumed refresh with a balance above zero.
                if (json.has("privacy_policy")) {
                    JSONObject privacyPolicy = json.getJSONObject("privacy_policy");
                    activity.showPrivacyPolicy(privacyPolicy.getString("content"), true);
                }else if(!resumed && dataAccount.getLong("balance") > 0) {
                    final ReviewManager reviewManager = ReviewManagerFactory.create(activity);
                    reviewManager.requestReviewFlow()
                        .addOnSuccessListener(reviewInfo -> reviewManager.launchReviewFlow(activity, reviewInfo)
                                .addOnSuccessListener(unused -> {}));
                }

                // Replaces item 0 of the page renderer, the slot loadPages reserved for the
                // header, with the freshly stored top menu or the balance bar.
                activity.loadTopMenu(true);
            }
        } catch (JSONException ignored) {}
    }

    @Override
    public void onError(String error) {
    }
}
