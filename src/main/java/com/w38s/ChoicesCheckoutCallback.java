/*
 * Checkout callback used from the product list. It reaches the hosting activity through the item
 * listener. Both contact pickers write the picked number into the field they were opened from.
 * Submission is handed back to the dialog, and failures show a non-fatal error dialog.
 */
package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import app.dialog.CheckoutDialog;

import app.dialog.ErrorDialogs;

/**
 * Checkout callbacks for the product list. A created order replaces this screen with its
 * transaction details.
 */
class ChoicesCheckoutCallback implements CheckoutDialog.CheckoutCallback {

  /**
   * The only route to the activity, its context and its contact picker. Every callback goes
   * through itemClickListener.activity.
   */
  final ItemClickListener itemClickListener;

  ChoicesCheckoutCallback(ItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  @Override
  public void onFinish(int id, String data) {
    Intent intent = new Intent(itemClickListener.activity.baseContext, TransactionDetailsActivity.class);
    intent.putExtra("id", id);
    // The "data" extra is added only when present, so the details screen may receive just the id.
    if (data != null) {
      intent.putExtra("data", data);
    }
    itemClickListener.activity.startActivity(intent);
    // Finishing here means back from the transaction details skips the product list.
    itemClickListener.activity.finish();
  }

  @Override
  public void pickCustomerId(TextInputEditText input) {
    // The picked contact's number goes into the given field, which is also selected.
    itemClickListener.activity.showContactPicker(input, (phone, name, photoUri) -> itemClickListener.activity.setTextAndSelect(input, phone));
  }

  @Override
  public void onSubmit(CheckoutDialog dialog, Map data) {
    // Passes the submitted map straight to dialog.submit, which performs the request.
    dialog.submit(data);
  }

  @Override
  public void pickPhoneNumber(TextInputEditText input) {
    // Behaves the same as pickCustomerId: only the picked phone value is written to the field and
    // selected, while the name and photo are ignored.
    itemClickListener.activity.showContactPicker(input, (phone, name, photoUri) -> itemClickListener.activity.setTextAndSelect(input, phone));
  }

  @Override
  public void onError(String message) {
    // The false argument is passed on every error dialog call in these screens.
    ErrorDialogs.showError(itemClickListener.activity.baseContext, message, false);
  }
}
