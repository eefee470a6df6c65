package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import app.dialog.CheckoutDialog;
import app.dialog.ErrorDialogs;

/**
 * Wires the checkout dialog to the product screen. Both contact pickers fill the given field with
 * the picked phone number only.
 */
class TransactionDialogCallback implements CheckoutDialog.CheckoutCallback {
  final ProductDetailsActivity activity;

  TransactionDialogCallback(ProductDetailsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onFinish(int id, String coinString) {
    // Opens the new transaction's details and finishes the product screen, so Back does not return
    // to it. "data" is added only when coinString is non-null.
    Intent intent = new Intent(activity.baseContext, TransactionDetailsActivity.class);
    intent.putExtra("id", id);
    if (coinString != null) {
      intent.putExtra("data", coinString);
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
      , (phone, name, id) -> activity.setTextAndSelect(textInputEditText, phone)
    );
  }

  @Override
  public void onError(String message) {
    ErrorDialogs.showError(activity.baseContext, message, false);
  }

  @Override
  public void pickCustomerId(final TextInputEditText textInputEditText) {
    activity.showContactPicker(textInputEditText
      , (phone, name, id) -> activity.setTextAndSelect(textInputEditText, phone)
    );
  }
}
