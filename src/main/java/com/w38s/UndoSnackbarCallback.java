/*
 * Links the undo snackbar to the pending database delete. Showing the snackbar stores the swiped
 * voucher's id in pendingDeleteId and slides the bottom bar off by its height. Dismissing it
 * deletes that favorites row unless undo reset the id to 0, shows the empty view when no rows
 * remain, and slides the bar back.
 */
package com.w38s;

import android.database.DatabaseUtils;
import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import app.config.Voucher;

import web.id.isipulsa.appkita.R;

class UndoSnackbarCallback extends BaseTransientBottomBar.BaseCallback<Snackbar> {
	
	final SwipeToDeleteCallback swipeCallback;
	final Voucher voucher;
	
	UndoSnackbarCallback(SwipeToDeleteCallback swipeCallback, Voucher voucher) {
		this.swipeCallback = swipeCallback;
		this.voucher = voucher;
	}
	
	@Override
	public void onShown(Snackbar snackbar) {
		super.onShown(snackbar);
		swipeCallback.activity.pendingDeleteId = voucher.getId();	
		swipeCallback.activity.bottomNav.animate().translationY(swipeCallback.activity.bottomNav.getHeight())
			.alpha(1.0f).setListener(null);
	}
	
	@Override
	public void onDismissed(Snackbar snackbar, int event) {
		super.onDismissed(snackbar, event);
		// An undo click sets the id to 0 before the snackbar dismisses, so the delete is skipped.
		if (swipeCallback.activity.pendingDeleteId != 0) {
			swipeCallback.activity.database.delete("favorites", "voucher_id=" + swipeCallback.activity.pendingDeleteId, null);
			// The row count is read after the delete, so removing the last favorite shows the
			// empty view.
			if (DatabaseUtils.queryNumEntries(swipeCallback.activity.database, "favorites") == 0) {
				swipeCallback.activity.findViewById(R.id.empty).setVisibility(View.VISIBLE);
			}
		}
		swipeCallback.activity.bottomNav.animate().translationY(0)
			.alpha(1.0f).setListener(null);
	}
}
