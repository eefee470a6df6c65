/*
 * Handles the server's reply to a request made from the transaction details screen. Both paths
 * first close the loading dialog. A reply flagged successful shows its message, opens the
 * transactions list and finishes the details screen, while a failed flag, unparsable JSON or a
 * network error shows an error dialog with the matching message.
 */
package com.w38s;

import android.content.Intent;
import android.widget.Toast;

import app.widget.LoadingDialog;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.ErrorDialogs;
import app.network.ApiRequester;
import app.network.AppToast;

class NavigateToTransactionsCallback implements ApiRequester.ApiCallback {
    final TransactionDetailsActivity activity;
    final LoadingDialog loadingDialog;
    NavigateToTransactionsCallback(TransactionDetailsActivity activity, LoadingDialog loadingDialog) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void onSuccess(String response) {
        loadingDialog.dismiss();
        try {
            JSONObject jsonResponse = new JSONObject(response);
            // A missing or non-boolean "success" key throws and lands in the catch below, as does
            // a missing "message".
            if (jsonResponse.getBoolean("success")) {
                AppToast.makeToast(activity.baseContext,
                        jsonResponse.getString("message"),
                        Toast.LENGTH_LONG,
                        AppToast.TYPE_SUCCESS).show();
                Intent intent = new Intent(activity.baseContext, TransactionsActivity.class);
                activity.startActivity(intent);
                // Finishing removes the details screen, so going back from the list does not
                // return to it.
                activity.finish();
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
