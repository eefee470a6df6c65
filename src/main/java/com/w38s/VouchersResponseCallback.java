/*
 * Processes the reply to a voucher lookup for the current transaction. The reply carries an outer
 * success flag and a nested "vouchers_by_id" object with its own flag and results, and a failure
 * at either level shows that level's message. On success, each result whose id matches the
 * transaction's voucher opens a payment dialog. Every description found is saved to the app
 * config, keyed by voucher id.
 */
package com.w38s;

import app.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.Voucher;
import app.dialog.ErrorDialogs;
import app.network.ApiRequester;

class VouchersResponseCallback implements ApiRequester.ApiCallback {
    final TransactionDetailsActivity activity;
    final LoadingDialog loadingDialog;
    VouchersResponseCallback(TransactionDetailsActivity activity, LoadingDialog loadingDialog) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void onSuccess(String response) {
        loadingDialog.dismiss();
        try {
            JSONObject jsonResponse = new JSONObject(response);
            if (jsonResponse.getBoolean("success")) {
                if (jsonResponse.getJSONObject("vouchers_by_id").getBoolean("success")) {
                    JSONArray results = jsonResponse.getJSONObject("vouchers_by_id").getJSONArray("results");
                    Map<String, String> descriptions = new HashMap<>();
                    // Example: results with ids 5 (described "A") and 7 (no description) and a
                    // transaction voucher of 5 open a dialog for 5 and save {"5": "A"}.
                    for (int index = 0; index < results.length(); index++) {
                        JSONObject data = results.getJSONObject(index);
                        // Every matching result is handled, not just the first, and the loop
                        // carries on so it can collect descriptions.
                        if (activity.transaction.getVoucherId() == data.getInt("id")) {
                            activity.createPpobPaymentDialog(Voucher.fromJson(activity.baseContext, data)).refreshState();
                        }
                        if (data.has("description")) {
                            descriptions.put(String.valueOf(data.getInt("id")),
                                    data.getString("description"));
                        }
                    }
                    // Descriptions are saved only when at least one result had one.
                    if (!descriptions.isEmpty()) {
                        activity.appConfig.saveVoucherDescriptions(descriptions);
                    }
                } else {
                    ErrorDialogs.showError(activity.baseContext, jsonResponse.getJSONObject("vouchers_by_id").getString("message"), false);
                }
            } else {
                ErrorDialogs.showError(activity.baseContext, jsonResponse.getString("message"), false);
            }
        } catch (JSONException e) {
            ErrorDialogs.showError(activity.baseContext, Objects.requireNonNull(e.getMessage()), false);
        }
    }

    @Override
    public void onError(String errorMessage) {
        // As with a failed reply, a network error closes the loading dialog and shows its message.
        loadingDialog.dismiss();
        ErrorDialogs.showError(activity.baseContext, errorMessage, false);
    }
}
