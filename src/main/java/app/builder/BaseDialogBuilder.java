/*
 * Extends Material's alert dialog builder with setNeutral overloads that return BaseDialogBuilder
 * instead of the parent type. A chain that sets the neutral button therefore keeps this class's
 * own methods in reach.
 */
package app.builder;

import android.content.Context;
import android.content.DialogInterface;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The app's dialog builder: Material's alert dialog builder, plus setNeutral for the neutral
 * button (AlertBuilder chains through it).
 */
public class BaseDialogBuilder extends MaterialAlertDialogBuilder {
    public BaseDialogBuilder(Context context) {
        super(context);
    }

    public BaseDialogBuilder(Context context, int overrideThemeResId) {
        super(context, overrideThemeResId);
    }

    /**
     * Calls setNeutralButton, drops its return value and returns this.
     */
    public BaseDialogBuilder setNeutral(int textId, DialogInterface.OnClickListener listener) {
        super.setNeutralButton(textId, listener);
        return this;
    }

    public BaseDialogBuilder setNeutral(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNeutralButton(text, listener);
        return this;
    }
}
