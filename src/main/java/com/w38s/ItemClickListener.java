package com.w38s;

import app.adapter.ProductAdapter;

import config.Voucher;

import app.dialog.CheckoutDialog;

/**
 * Opens the checkout dialog for the tapped product, with phone number and customer id starting
 * empty.
 */
class ItemClickListener implements ProductAdapter.ProductClickListener {

  final ProductChoicesActivity activity;

  ItemClickListener(ProductChoicesActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onItemClick(int position) {
    CheckoutDialog dialog = new CheckoutDialog(activity);
    Voucher item = activity.adapter.getItem(position);
    dialog.setProduct(item);
    dialog.setPhoneNumber(null);
    dialog.setCustomerId(null);
    dialog.setCallback(new ActionListener(this));
    dialog.refreshState();
  }

}
