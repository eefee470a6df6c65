/*
 * Keeps a bitmap and binds it into its own layout's image view each time the row is bound. The
 * setters call notifyChanged only when asked, so a caller can make several changes and redraw
 * once.
 */
package com.w38s.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import web.id.isipulsa.appkita.R;

/**
 * A preference row that shows a picture under its title and summary (the print logo). The
 * boolean of the setters says whether the row is redrawn at once.
 */
public class ImagePreference extends Preference {
    private Bitmap image;

    public ImagePreference(Context context) {
        super(context);
        // This layout must contain R.id.image; a row bound without that view shows no picture.
        setLayoutResource(R.layout.preference_image);
    }

    /** null removes the picture. */
    public void setImage(Bitmap image, boolean notify) {
        this.image = image;
        if (notify) notifyChanged();
    }

    public Bitmap getImage() {
        return image;
    }

    /** Sets the real summary, so getSummary() reads it back. */
    public void setSummaryText(CharSequence text, boolean notify) {
        setSummary(text);
        if (notify) notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ImageView imageView = (ImageView) holder.findViewById(R.id.image);
        if (imageView == null) return;
        imageView.setImageBitmap(image);
        // Rows are recycled, so both the bitmap and the visibility are set on every bind, and a
        // null bitmap hides the view.
        imageView.setVisibility(image != null ? View.VISIBLE : View.GONE);
    }
}
