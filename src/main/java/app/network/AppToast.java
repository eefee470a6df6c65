/*
 * Builds a Toast with a custom layout whose background shape and icon are chosen by a type code.
 * Callers use the static makeToast because the class is abstract.
 */
package app.network;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import web.id.isipulsa.appkita.R;

public abstract class AppToast extends Toast {
    /**
     * Type codes for makeToast; any other value leaves the layout's own background and icon
     * unchanged.
     */
    public static final int TYPE_SUCCESS = 1;
    public static final int TYPE_WARNING = 2;
    public static final int TYPE_ERROR = 3;
    public static final int TYPE_INFO = 4;
    public static final int TYPE_DEFAULT = 5;

    public static Toast makeToast(final Context context, final String message, final int duration, final int type) {
        // A plain Toast is created; the inflated view set below replaces its standard look.
        final Toast toast = new Toast(context);
        toast.setDuration(duration);

        final View toastLayout = View.inflate(context, R.layout.toast_layout, null);
        final TextView toastTV = toastLayout.findViewById(R.id.toast_text);
        final LinearLayout toast_type = toastLayout.findViewById(R.id.toast_type);
        final ImageView toast_icon = toastLayout.findViewById(R.id.toast_icon);

        toastTV.setText(message);

        // Each known type sets a matching background shape and icon; TYPE_DEFAULT hides the icon
        // instead of choosing one.
        switch (type) {
            case TYPE_SUCCESS:
                toast_type.setBackgroundResource(R.drawable.success_shape);
                toast_icon.setImageResource(R.drawable.ic_check_black_24dp);
                break;
            case TYPE_WARNING:
                toast_type.setBackgroundResource(R.drawable.warning_shape);
                toast_icon.setImageResource(R.drawable.ic_warning_black_24dp);
                break;
            case TYPE_ERROR:
                toast_type.setBackgroundResource(R.drawable.error_shape);
                toast_icon.setImageResource(R.drawable.ic_close_black_24dp);
                break;
            case TYPE_INFO:
                toast_type.setBackgroundResource(R.drawable.info_shape);
                toast_icon.setImageResource(R.drawable.ic_info_outline_black_24dp);
                break;
            case TYPE_DEFAULT:
                toast_type.setBackgroundResource(R.drawable.default_shape);
                // GONE removes the icon from the layout, so only the text remains.
                toast_icon.setVisibility(View.GONE);
                break;
        }

        toast.setDuration(duration);
        toast.setView(toastLayout);

        return toast;
    }

    /**
     * Only subclasses can call this constructor; makeToast returns ordinary Toast objects, not
     * AppToast instances.
     */
    protected AppToast() {
        super(null);
    }
}
