/*
 * A modal dialog built in code: a horizontal row holding an indeterminate spinner and a text view,
 * padded by 20 dp. The builder collects the message and the cancelable flag and creates the dialog
 * in build. requestLocation returns a wrapping builder whose build adds an on-show listener, so
 * the location work starts only once the dialog is shown.
 */
package app.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Modal progress dialog: a spinner with a message. Built through {@link LoadingDialogBuilder}.
 */
public class LoadingDialog extends AlertDialog {
    private final TextView messageView;

    LoadingDialog(Context context, String message, boolean cancelable) {
        super(context);
        // Converts 20 dp to pixels. On a screen with density 3.0 the padding is 60 px.
        final float density = context.getResources().getDisplayMetrics().density;
        final int padding = Math.round(20 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        // Only left padding is set, which separates the text from the spinner.
        messageView.setPadding(padding, 0, 0, 0);
        messageView.setText(message);
        layout.addView(messageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setView(layout);
        setCancelable(cancelable);
        // The one flag controls both closing by the back button and closing by a touch outside.
        setCanceledOnTouchOutside(cancelable);
    }

    /**
     * Can be called while the dialog is showing to change the text in place.
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    public static class LoadingDialogBuilder {
        private final Context context;
        private String message;
        /**
         * Defaults to true, so without setCancelable the dialog can be closed by back or by
         * touching outside.
         */
        private boolean cancelable = true;

        public LoadingDialogBuilder(Context context) {
            this.context = context;
        }

        public LoadingDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public LoadingDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LoadingDialog build() {
            return new LoadingDialog(context, message, cancelable);
        }

        /**
         * The built dialog, once shown, takes one location fix (the last known one, else a new one
         * from GPS when useGps is set, or from the network), stores it as the preferences latitude
         * and longitude that every request sends, and dismisses itself. Without the location
         * permission it dismisses at once.
         */
        public LoadingDialogBuilder requestLocation(final android.app.Activity activity, final boolean useGps) {
            // The returned builder's build calls base.build(). The message and cancelable flag
            // therefore come from this builder, and later setMessage or setCancelable calls on the
            // returned builder do not reach the dialog.
            final LoadingDialogBuilder base = this;
            return new LoadingDialogBuilder(context) {
                @Override
                public LoadingDialog build() {
                    final LoadingDialog dialog = base.build();
                    // Nothing happens at build time. The lookup starts each time show brings the
                    // dialog up.
                    dialog.setOnShowListener(d -> {
                        android.location.LocationManager lm = (android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                        // Only ACCESS_FINE_LOCATION is checked, so a grant of coarse location
                        // alone also dismisses at once.
                        if (lm == null || androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                            dialog.dismiss();
                            return;
                        }
                        // The chosen provider serves both the last-known lookup and the fresh
                        // request.
                        String provider = useGps ? android.location.LocationManager.GPS_PROVIDER : android.location.LocationManager.NETWORK_PROVIDER;
                        android.location.LocationListener listener = location -> {
                            // Stores the coordinates as decimal strings. apply writes them
                            // asynchronously, and the dialog is dismissed without waiting for the
                            // write.
                            app.config.ConfigManager.getInstance(activity).getPreferences().edit()
                                    .putString("latitude", String.valueOf(location.getLatitude()))
                                    .putString("longitude", String.valueOf(location.getLongitude()))
                                    .apply();
                            dialog.dismiss();
                        };
                        // A cached fix is used whatever its age. A fresh single update is
                        // requested only when none exists, and it is delivered on the main looper.
                        android.location.Location last = lm.getLastKnownLocation(provider);
                        if (last != null) {
                            listener.onLocationChanged(last);
                        } else {
                            // Until that update arrives the dialog stays up. If none ever comes,
                            // only a cancelable dialog can be closed by the user.
                            lm.requestSingleUpdate(provider, listener, android.os.Looper.getMainLooper());
                        }
                    });
                    return dialog;
                }
            }.setMessage(message).setCancelable(cancelable);
        }
    }
}
