/*
 * Opens a checkout dialog for the tapped favorite. The product comes from the activity's adapter,
 * and phone and customer id start empty. The callback is set before refreshState, so results route
 * back through CheckoutCallbackImpl.
 */
package com.w38s;

import app.adapter.ProductAdapter;
import app.dialog.CheckoutDialog;

class FavoriteItemClickListener implements ProductAdapter.ProductClickListener {

	final FavoritesActivity activity;
	
	FavoriteItemClickListener(FavoritesActivity activity) {
		this.activity = activity;
	}
		
	@Override
	public void onItemClick(int position) {
		CheckoutDialog checkout = new CheckoutDialog(activity);
		checkout.setProduct(activity.adapter.getItem(position));
		checkout.setPhoneNumber(null);
		checkout.setCustomerId(null);
		checkout.setCallback(new CheckoutCallbackImpl(this));
		checkout.refreshState();
	}
}
