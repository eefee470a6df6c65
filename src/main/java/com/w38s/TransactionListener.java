/*
 * Receives checkout events for HomeActivity from the renderer built in loadPages. A finished
 * transaction opens its details screen and closes home, both pick requests fill the field with a
 * number from the contact picker, submit passes the parameters straight back to the dialog, and
 * errors show an error dialog.
 */
package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import app.dialog.CheckoutDialog;
import app.dialog.ErrorDialogs;

class TransactionListener implements CheckoutDialog.CheckoutCallback {

    final HomeActivity activity;

    TransactionListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFinish(int transactionId, String transactionDataJson) {
        final Intent intent = new Intent(activity.baseContext,TransactionDetailsActivity.class);
        intent.putExtra("id", transactionId);
        // A null data json sends only the id.
        if (transactionDataJson != null) {
            intent.putExtra("data", transactionDataJson);
        }
        activity.startActivity(intent);
        // Finishing HomeActivity after starting the details screen removes home from the back
        // stack.
        activity.finish();
    }

    @Override
    public void pickPhoneNumber(TextInputEditText textInputEditText) {
        activity.showContactPicker(textInputEditText, (number, ignoredName, ignoredPhoto) -> activity.setTextAndSelect(textInputEditText, number));
    }

    @Override
    public void onSubmit(CheckoutDialog checkoutDialog, Map<String, String> parameters) {
        checkoutDialog.submit(parameters);
    }

    @Override
    public void pickCustomerId(TextInputEditText textInputEditText) {
        activity.showContactPicker(textInputEditText, (number, ignoredName, ignoredPhoto) -> activity.setTextAndSelect(textInputEditText, number));
    }

    @Override
    public void onError(String errorMessage) {
        ErrorDialogs.showError(activity.baseContext, errorMessage, false);
    }
}
