/*
 * Checkout callback used from the transaction details screen: submission is passed straight back
 * to the dialog, and the pickers copy their values from the current transaction. A finished
 * checkout opens a new details screen for the returned id, passing the optional data, and closes
 * the current one. Errors show an error dialog.
 */
package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import app.dialog.CheckoutDialog;
import app.dialog.ErrorDialogs;

/**
 * Checkout callback that prefills the customer id and phone fields from the current transaction.
 */
class TransactionFormCallback implements CheckoutDialog.CheckoutCallback {
    final TransactionDetailsActivity activity;
    TransactionFormCallback(TransactionDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSubmit(CheckoutDialog dialog, Map inputData) {
        dialog.submit(inputData);
    }

    @Override
    public void pickCustomerId(TextInputEditText customerIdInput) {
        customerIdInput.setText(activity.transaction.getCustomerId());
    }

    @Override
    public void pickPhoneNumber(TextInputEditText phoneInput) {
        phoneInput.setText(activity.transaction.getPhone());
    }

    @Override
    public void onFinish(int id, String data) {
        Intent intent = new Intent(activity.baseContext, TransactionDetailsActivity.class);
        intent.putExtra("id", id);
        // The "data" extra is added only when present, so the next screen gets no key for a null
        // value.
        if (data != null) {
            intent.putExtra("data", data);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onError(String error) {
        ErrorDialogs.showError(activity.baseContext, error, false);
    }
}
