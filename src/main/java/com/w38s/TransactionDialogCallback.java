/*
 * Connects the checkout dialog opened from ProductDetailsActivity to that screen. Submitting
 * passes the form data back to the dialog's own submit, and a finished order opens the transaction
 * details. Errors go to ErrorDialogs. Both pickers open the activity's contact picker and write
 * the chosen contact's phone number into the given field.
 */
package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import app.dialog.CheckoutDialog;
import app.dialog.ErrorDialogs;

class TransactionDialogCallback implements CheckoutDialog.CheckoutCallback {
  final ProductDetailsActivity activity;

  TransactionDialogCallback(ProductDetailsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onFinish(int id, String data) {
    // Opens the new transaction's details and finishes the product screen, so Back does not return
    // to it. The "data" extra is added only when data is non-null.
    Intent intent = new Intent(activity.baseContext, TransactionDetailsActivity.class);
    intent.putExtra("id", id);
    if (data != null) {
      intent.putExtra("data", data);
    }
    activity.startActivity(intent);
    activity.finish();
  }

  @Override
  public void onSubmit(final CheckoutDialog dialog, final Map<String, String> data) {
    dialog.submit(data);
  }

  @Override
  public void pickPhoneNumber(final TextInputEditText textInputEditText) {
    activity.showContactPicker(textInputEditText
      , (phone, name, photoUri) -> activity.setTextAndSelect(textInputEditText, phone)
    );
  }

  @Override
  public void onError(String message) {
    ErrorDialogs.showError(activity.baseContext, message, false);
  }

  @Override
  public void pickCustomerId(final TextInputEditText textInputEditText) {
    // The customer-id field is filled with the picked contact's phone number as well; name and
    // photo are not used.
    activity.showContactPicker(textInputEditText
      , (phone, name, photoUri) -> activity.setTextAndSelect(textInputEditText, phone)
    );
  }
}
