/*
 * Handles the server reply for a send request made behind a confirmation dialog. The loading
 * dialog closes first in both callbacks. A successful reply also closes the confirmation dialog,
 * records the send time and shows the message, while any failure leaves the confirmation open and
 * shows an error dialog.
 */
package com.w38s;

import android.content.DialogInterface;
import android.widget.Toast;

import app.widget.LoadingDialog;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.ErrorDialogs;
import app.network.ApiRequester;
import app.network.AppToast;

class SaveTimestampCallback implements ApiRequester.ApiCallback {
    final TransactionDetailsActivity activity;
    final LoadingDialog loadingDialog;
    final DialogInterface confirmDialog;

    SaveTimestampCallback(TransactionDetailsActivity activity,
                          LoadingDialog loadingDialog,
                          DialogInterface confirmDialog) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
        this.confirmDialog = confirmDialog;
    }

    @Override
    public void onSuccess(String response) {
        loadingDialog.dismiss();
        try {
            JSONObject jsonResponse = new JSONObject(response);
            if (jsonResponse.getBoolean("success")) {
                // Only success dismisses the confirmation dialog, so after an error or a parse
                // failure it remains open.
                confirmDialog.dismiss();
                // Timestamp in seconds
                activity.appConfig.setLastSendFeedback(System.currentTimeMillis() / 1000L);
                AppToast.makeToast(activity.baseContext,
                        jsonResponse.getString("message"),
                        Toast.LENGTH_LONG,
                        AppToast.TYPE_SUCCESS).show();
            } else {
                ErrorDialogs.showError(activity.baseContext, jsonResponse.getString("message"), false);
            }
        } catch (JSONException e) {
            ErrorDialogs.showError(activity.baseContext, Objects.requireNonNull(e.getMessage()), false);
        }
    }

    @Override
    public void onError(String errorMessage) {
        loadingDialog.dismiss();
        ErrorDialogs.showError(activity.baseContext, errorMessage, false);
    }
}
