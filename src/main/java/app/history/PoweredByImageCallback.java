/*
 * Picasso target for the "powered by" image. On load it puts the bitmap into the fragment's image
 * view and reveals the footer; a failed load leaves the footer hidden, and the placeholder step
 * does nothing.
 */
package app.history;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import web.id.isipulsa.appkita.R;

class PoweredByImageCallback implements Target {
	/**
	 * Used only to reach the fragment's root view.
	 */
	final AccountLoadCallback loadCallback;
	
	PoweredByImageCallback(AccountLoadCallback loadCallback) {
		this.loadCallback = loadCallback;
	}
	
	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		((ImageView) loadCallback.fragment.root.findViewById(R.id.image)).setImageBitmap(bitmap);
		loadCallback.fragment.root.findViewById(R.id.footer).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onBitmapFailed(Exception e, Drawable errorDrawable) {
	}
	
	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}
}
