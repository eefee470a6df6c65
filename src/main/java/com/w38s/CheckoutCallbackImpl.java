/*
 * Connects checkout dialog events back to the favorites screen through the listener's activity
 * reference. A contact pick writes the chosen number into the target field. Submitted params go
 * straight back to the dialog to send. A finished transaction opens its details screen and closes
 * favorites. Errors show a non-fatal error dialog.
 */
package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import app.dialog.CheckoutDialog;
import app.dialog.ErrorDialogs;

class CheckoutCallbackImpl implements CheckoutDialog.CheckoutCallback {
	
	final FavoriteItemClickListener itemClickListener;
	
	CheckoutCallbackImpl(FavoriteItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}
	
	@Override
	public void pickPhoneNumber(TextInputEditText target) {
    	// Only the picked number is written. Name and photo are ignored.
    	itemClickListener.activity.showContactPicker(target, (number, name, photoUri) -> {
			itemClickListener.activity.setTextAndSelect(target, number);
    	});
    }

    @Override
    public void onSubmit(CheckoutDialog checkout, Map params) {
    	checkout.submit(params);
    }

    @Override
    public void onFinish(int transactionId, String data) {
    	// The details screen gets the transaction id and, only when present, the raw data.
    	// Finishing afterwards takes favorites off the back stack.
    	Intent intent = new Intent(itemClickListener.activity.context, TransactionDetailsActivity.class);
		intent.putExtra("id", transactionId);
		if (data != null) intent.putExtra("data", data);
		itemClickListener.activity.startActivity(intent);
		itemClickListener.activity.finish();
    }

    @Override
    public void onError(String message) {
    	ErrorDialogs.showError(itemClickListener.activity.context, message, false);
    }
    
    @Override
	public void pickCustomerId(TextInputEditText target) {
    	// Customer-id picking uses the same contact picker, so the id field receives the contact's
    	// phone number.
    	itemClickListener.activity.showContactPicker(target, (number, name, photoUri) -> {
			itemClickListener.activity.setTextAndSelect(target, number);
    	});
    }
}
