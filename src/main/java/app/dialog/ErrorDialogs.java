/*
 * Shows a non-cancelable error dialog built from the error_dialog layout, with the message text, a
 * close button and an optional action button. A message containing a fixed account-verification
 * phrase forces the action button on and points it at VerificationsActivity. Otherwise the action
 * button, when shown, opens LoginActivity. Button listeners are attached once the dialog is shown,
 * and both buttons dismiss the dialog before doing anything else.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.w38s.LoginActivity;
import com.w38s.VerificationsActivity;

import app.builder.BaseDialogBuilder;

import web.id.isipulsa.appkita.R;

public abstract class ErrorDialogs {
    public static void showError(Context context,
                                 final String message,
                                 boolean showButton) {
        final View view = View.inflate(context, R.layout.error_dialog, null);

        TextView messageView = view.findViewById(R.id.message);
        messageView.setText(message);

        MaterialButton closeButton = view.findViewById(R.id.close),
                actionButton = view.findViewById(R.id.button);

        // The phrase check overrides the caller's showButton, so a verification message always
        // gets its action button, relabelled with the verifications string.
        if (message.contains("verifikasi akun kamu terlebih dahulu")) {
            actionButton.setText(R.string.verifications);
            showButton = true;
        }

        if (!showButton) actionButton.setVisibility(View.GONE);

        BaseDialogBuilder builder = new BaseDialogBuilder(context);

        builder.setView(view);
        // With cancelable set to false, the dialog waits for one of its two buttons.
        builder.setCancelable(false);

        Dialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        di.dismiss();
                    }
                });
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        di.dismiss();
                        // Same phrase test as above, repeated here so the action matches the label
                        // that was chosen before show.
                        if (message.contains("verifikasi akun kamu terlebih dahulu")) {
                            context.startActivity(new Intent(context, VerificationsActivity.class));
                            return;
                        }

                        context.startActivity(new Intent(context, LoginActivity.class));
                    }
                });
            }
        });
        dialog.show();
    }
}
