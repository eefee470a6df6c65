/*
 * Handles swipe gestures on the favorites list. A swiped row is drawn over a danger-coloured
 * background with a delete icon. A completed swipe removes the item from the adapter only, and a
 * snackbar offers undo, which clears pendingDeleteId and reinserts the voucher at its old
 * position. UndoSnackbarCallback sets pendingDeleteId when the snackbar appears and deletes the
 * row when it closes, so the favorites table changes only if undo wasn't chosen.
 */
package com.w38s;

import android.graphics.Canvas;
import android.graphics.Color;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import app.config.Voucher;

import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;

import web.id.isipulsa.appkita.R;

import androidx.core.content.ContextCompat;

class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
		
	final FavoritesActivity activity;
		
	SwipeToDeleteCallback(FavoritesActivity activity, int dragDirs, int swipeDirs) {
		super(dragDirs, swipeDirs);
		this.activity = activity;
	}
			
	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
		// Returning false rejects any move; the helper is also built with no drag directions.
		return false;
	}
			
	@Override
	public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
			new RecyclerViewSwipeDecorator.Builder(activity.context, canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
				.addBackgroundColor(ContextCompat.getColor(activity.context, R.color.danger))
				.addActionIcon(R.drawable.ic_delete_forever_white_24dp)
				.create()
				.decorate();
			// The decorator only paints the background and icon; super still moves the row by dX.
			super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
		}
	
	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		// The item and its position are captured before removal, so undo can put the same voucher
		// back at the same index.
		int position = viewHolder.getAdapterPosition();
		Voucher voucher = activity.adapter.getItem(position);
		activity.adapter.removeItem(position);
		Snackbar snackbar = Snackbar.make(viewHolder.itemView, R.string.deleted_from_favorites, Snackbar.LENGTH_LONG);
		snackbar.setAction(R.string.cancel, (v) -> {
			activity.pendingDeleteId = 0;
			activity.adapter.insertItem(position, voucher);
		});
		snackbar.addCallback(new UndoSnackbarCallback(this, voucher));
		snackbar.setActionTextColor(Color.YELLOW);
		snackbar.show();
	}
}
