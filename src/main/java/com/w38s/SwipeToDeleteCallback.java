package com.w38s;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import config.Voucher;

import app.network.SwipeCanvasHelper;

import web.id.isipulsa.appkita.R;

import z.a_2;

/**
 * A swiped row leaves the adapter at once. Its database row is deleted only when the snackbar is
 * dismissed without undo.
 */
class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
		
	final FavoritesActivity activity;
		
	SwipeToDeleteCallback(FavoritesActivity activity, int dragDirs, int swipeDirs) {
		super(dragDirs, swipeDirs);
		this.activity = activity;
	}
			
	@Override
	public boolean y(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
		return false;
	}
			
	@Override
	public void u(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
			new SwipeCanvasHelper.SwipeDecorationBuilder(activity.context, canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
				.setBackgroundColor(a_2.c(activity.context, R.color.danger))
				.setActionIcon(R.drawable.ic_delete_forever_white_24dp)
				.create()
				.decorate();
			super.u(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
		}
	
	@Override
	public void B(RecyclerView.ViewHolder viewHolder, int direction) {
		// Position and voucher are captured before removal, so undo puts the same voucher back in
		// the same place.
		int position = viewHolder.j();
		Voucher voucher = activity.adapter.getItem(position);
		activity.adapter.removeItem(position);
		Snackbar snackbar = Snackbar.make(viewHolder.itemView, R.string.deleted_from_favorites, Snackbar.LENGTH_LONG);
		snackbar.setAction(R.string.cancel, (v) -> {
			// Clearing the pending id tells the dismissal callback to keep the database row.
			activity.pendingDeleteId = 0;
			activity.adapter.insertItem(position, voucher);
		});
		snackbar.u(new UndoSnackbarCallback(this, voucher));
		snackbar.t0(0xFFFFFF00);
		snackbar.a0();
	}
}
