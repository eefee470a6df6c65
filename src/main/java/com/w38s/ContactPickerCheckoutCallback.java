/*
 * Checkout callback that runs inside a transaction details screen. It opens the contact picker for
 * either input and writes only the picked value into that field. It forwards submissions to the
 * dialog. On success it opens a new details screen for the created id and closes this one, so back
 * skips it.
 */
package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import app.dialog.CheckoutDialog;
import app.dialog.ErrorDialogs;

/**
 * Checkout callback that fills the name and phone fields from a contact picker rather than from
 * the current transaction.
 */
class ContactPickerCheckoutCallback implements CheckoutDialog.CheckoutCallback {
    /**
     * Supplies the context, the contact picker and setTextAndSelect for every callback.
     */
    final TransactionDetailsActivity activity;
    ContactPickerCheckoutCallback(TransactionDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSubmit(CheckoutDialog dialog, Map inputData) {
        // Submission is delegated back to the dialog itself.
        dialog.submit(inputData);
    }

    @Override
    public void pickCustomerId(TextInputEditText customerIdInput) {
        // Only the picked value is written to the field. The name and photo arguments are not
        // used.
        activity.showContactPicker(customerIdInput, (value, name, photoUri) -> {
            activity.setTextAndSelect(customerIdInput, value);
        });
    }

    @Override
    public void pickPhoneNumber(TextInputEditText phoneInput) {
        // Same as the customer-id picker, applied to the phone field.
        activity.showContactPicker(phoneInput, (value, name, photoUri) -> {
            activity.setTextAndSelect(phoneInput, value);
        });
    }

    /**
     * On success this screen is replaced by a details screen for the new id. The data extra is
     * added only when it is non-null.
     */
    @Override
    public void onFinish(int id, String data) {
        Intent intent = new Intent(activity.baseContext, TransactionDetailsActivity.class);
        intent.putExtra("id", id);
        if (data != null) {
            intent.putExtra("data", data);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onError(String error) {
        // Shown through the activity's base context.
        ErrorDialogs.showError(activity.baseContext, error, false);
    }
}
