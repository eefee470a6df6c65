/*
 * Wraps the base dialog builder with the app's alert theme and re-declares its setters so each
 * returns AlertBuilder instead of the base type. A caller can then chain title, message, list
 * items, buttons and listeners and finish with create(). Every setter passes its arguments
 * unchanged to the matching base method and returns this same builder, so all configuration lives
 * in the base class's state. The neutral-button and dismiss-listener setters call base methods
 * whose names differ from their own.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import app.builder.BaseDialogBuilder;

import web.id.isipulsa.appkita.R;

public class AlertBuilder extends BaseDialogBuilder {
    public AlertBuilder(Context context) {
        // Every dialog built through this class uses R.style.AlertDialogTheme; the theme is fixed
        // here and no setter changes it.
        super(context, R.style.AlertDialogTheme);
    }
    @Override
    public AlertBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        super.setAdapter(adapter, listener);
        return this;
    }
    @Override
    public AlertBuilder setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }
    @Override
    public AlertBuilder setCustomTitle(View view) {
        super.setCustomTitle(view);
        return this;
    }
    @Override
    public AlertBuilder setIcon(Drawable icon) {
        super.setIcon(icon);
        return this;
    }
    @Override
    public AlertBuilder setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }
    @Override
    public AlertBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        super.setMultiChoiceItems(items, checkedItems, listener);
        return this;
    }
    @Override
    public AlertBuilder setNegativeButton(int textId, DialogInterface.OnClickListener onClickListener) {
        super.setNegativeButton(textId, onClickListener);
        return this;
    }
    @Override
    public AlertBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
        super.setNegativeButton(text, onClickListener);
        return this;
    }
    @Override
    public AlertDialog create() {
        return super.create();
    }
    /**
     * Chains to the base class's setNeutral with a string resource id and returns this builder so
     * the next call can follow.
     */
    public AlertBuilder setNeutralButton(int textId, DialogInterface.OnClickListener onClickListener) {
        super.setNeutral(textId, onClickListener);
        return this;
    }
    /**
     * Delegates to the base class's setNeutral, as the overload above does.
     */
    public AlertBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
        super.setNeutral(text, onClickListener);
        return this;
    }
    /**
     * Named differently from the base setOnDismissListener it calls, so the chain keeps returning
     * AlertBuilder.
     */
    public AlertBuilder setDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        super.setOnDismissListener(onDismissListener);
        return this;
    }
    @Override
    public AlertBuilder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        super.setOnKeyListener(onKeyListener);
        return this;
    }
    @Override
    public AlertBuilder setPositiveButton(int textId, DialogInterface.OnClickListener onClickListener) {
        super.setPositiveButton(textId, onClickListener);
        return this;
    }
    @Override
    public AlertBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
        super.setPositiveButton(text, onClickListener);
        return this;
    }
    @Override
    public AlertBuilder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
        super.setSingleChoiceItems(adapter, checkedItem, listener);
        return this;
    }
    @Override
    public AlertBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        super.setSingleChoiceItems(items, checkedItem, listener);
        return this;
    }
    @Override
    public AlertBuilder setTitle(int titleId) {
        super.setTitle(titleId);
        return this;
    }
    @Override
    public AlertBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }
    @Override
    public AlertBuilder setView(View view) {
        super.setView(view);
        return this;
    }
}
