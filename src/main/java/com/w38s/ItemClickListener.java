/*
 * Routes a product tap from one of two host screens into a new CheckoutDialog for the tapped
 * adapter item. Exactly one of the two fields is non-null, fixed by the constructor used. On the
 * choices screen the dialog's results go to ChoicesCheckoutCallback. On the order screen the
 * callback writes the submitted state and sheet back onto the owner and then calls notifySheet.
 * Finishing an order opens TransactionDetailsActivity and closes the order screen.
 */
package com.w38s;

import android.content.Intent;

import app.adapter.ProductAdapter;

import app.config.Voucher;

import app.dialog.CheckoutDialog;
import app.dialog.ErrorDialogs;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import web.id.isipulsa.appkita.R;

/**
 * Opens the checkout dialog for the tapped product. From ProductChoicesActivity the phone number
 * and customer id start empty; from OrderActivityV2 a product tap opens a new checkout sheet for
 * that voucher, replacing any earlier reference, prefilled from the phone and customer-ID fields.
 */
class ItemClickListener implements ProductAdapter.ProductClickListener {

  /**
   * Set only by the ProductChoicesActivity constructor and null otherwise, so the choices path
   * below relies on owner being null.
   */
  final ProductChoicesActivity activity;

  final OrderActivityV2 owner;

  ItemClickListener(ProductChoicesActivity activity) {
    this.activity = activity;
    this.owner = null;
  }

  ItemClickListener(OrderActivityV2 owner) {
    this.owner = owner;
    this.activity = null;
  }

  @Override
  public void onItemClick(int position) {
    // The owner check must come first, because the choices path dereferences activity, which is
    // null when the order-screen constructor was used.
    if (owner != null) {
      openOrderSheet(position);
      return;
    }
    CheckoutDialog dialog = new CheckoutDialog(activity);
    Voucher item = activity.adapter.getItem(position);
    dialog.setProduct(item);
    dialog.setPhoneNumber(null);
    dialog.setCustomerId(null);
    // The callback is given this listener rather than the activity, so it reaches the activity
    // through the field above.
    dialog.setCallback(new ChoicesCheckoutCallback(this));
    dialog.refreshState();
  }

    private void openOrderSheet(int position) {
        // The new sheet is stored on the owner before anything else, so both the owner and the
        // callback below work on the sheet for this tap.
        owner.orderSheet = new CheckoutDialog(owner);
        owner.orderSheet.setSkipDetails(true);
        owner.orderSheet.setProduct(owner.adapter.getItem(position));
        // getText can return null, and in that case the sheet is left without a prefilled number.
        if (owner.phoneInput.getText() != null) {
            owner.orderSheet.setPhoneNumber(owner.phoneInput.getText().toString());
        }
        if (owner.customerIdInput.getText() != null) {
            owner.orderSheet.setCustomerId(owner.customerIdInput.getText().toString());
            // The end icon is set only when customer-ID text exists. It hints at which picker
            // pickCustomerId will open, with the same precedence: barcode wins over date, and if
            // neither flag is set the icon is left unchanged.
            if(owner.barcodeMode){
                owner.orderSheet.setEndIconDrawable(ContextCompat.getDrawable(owner.context, R.drawable.ic_crop_free_primary_24dp));
            } else if(owner.dateMode){
                owner.orderSheet.setEndIconDrawable(ContextCompat.getDrawable(owner.context, R.drawable.ic_date_range_primary_24dp));
            }
        }

        owner.orderSheet.setCallback(new CheckoutDialog.CheckoutCallback() {
            @Override
            public void onSubmit(CheckoutDialog sheet, Map state) {
                // State and sheet are stored before notifySheet, so the owner reads the values
                // from this submit.
                owner.sheetState = state;
                owner.orderSheet = sheet;
                owner.notifySheet();
            }

            @Override
            public void pickCustomerId(final TextInputEditText field) {
                if (owner.barcodeMode) {
                    owner.requestCameraScan(field);
                } else if(owner.dateMode) {
                    owner.showDatePicker(field);
                } else {
                    owner.showContactPicker(field, (number, name, photoUri) -> {
                        owner.setTextAndSelect(field, number);
                    });
                }
            }

            @Override
            public void pickPhoneNumber(TextInputEditText target) {
                owner.showContactPicker(target, (number, name, photoUri) -> {
                    owner.setTextAndSelect(target, number);
                });
            }

            @Override
            public void onFinish(int refId, String data) {
                // The reference id goes in as the int extra "id". The "data" extra is added only
                // when non-null, so a null result leaves that extra absent.
                final Intent intent = new Intent(owner.context, TransactionDetailsActivity.class);
                intent.putExtra("id", refId);
                if (data != null) {
                    intent.putExtra("data", data);
                }
                owner.startActivity(intent);
                // Finishing the order screen removes it from the back stack, so going back from
                // the details does not return to it.
                owner.finish();
            }

            @Override
            public void onError(String error) {
                ErrorDialogs.showError(owner.context, error, false);
            }
        });

        owner.orderSheet.refreshState();
    }
}
