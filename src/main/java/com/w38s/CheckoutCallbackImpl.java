package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import app.dialog.CheckoutDialog;
import app.dialog.ErrorDialogs;

/**
 * Links the checkout dialog to the favorites screen. Contact picks fill its fields, and a finished
 * transaction replaces this screen with its details.
 */
class CheckoutCallbackImpl implements CheckoutDialog.CheckoutCallback {
	
	final FavoriteItemClickListener outer;
	
	CheckoutCallbackImpl(FavoriteItemClickListener outer) {
		this.outer = outer;
	}
	
	@Override
	public void pickPhoneNumber(TextInputEditText target) {
    	// Only the picked number is written. Name and label are ignored.
    	outer.activity.showContactPicker(target, (number, name, label) -> {
			outer.activity.setTextAndSelect(target, number);
    	});
    }

    @Override
    public void onSubmit(CheckoutDialog checkout, Map params) {
    	checkout.submit(params);
    }

    @Override
    public void onFinish(int transactionId, String data) {
    	Intent intent = new Intent(outer.activity.context, TransactionDetailsActivity.class);
		intent.putExtra("id", transactionId);
		// The data extra is added only when the dialog returned some.
		if (data != null) intent.putExtra("data", data);
		outer.activity.startActivity(intent);
		outer.activity.finish();
    }

    @Override
    public void onError(String message) {
    	ErrorDialogs.showError(outer.activity.context, message, false);
    }
    
    @Override
	public void pickCustomerId(TextInputEditText target) {
    	// This field also receives the picked number, not the name.
    	outer.activity.showContactPicker(target, (number, name, label) -> {
			outer.activity.setTextAndSelect(target, number);
    	});
    }
}
