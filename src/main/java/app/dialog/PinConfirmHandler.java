/*
 * Receives the outcome of a forgot-PIN request started from PinDialog and reports it with toasts
 * on that dialog's activity.
 */
package app.dialog;

import android.widget.Toast;

import app.network.AppToast;

class PinConfirmHandler implements ForgotPinDialog.ForgotPinListener {
    final PinDialog dialog;

    /**
     * Created only in PinDialog's branch that runs when a listener is set.
     */
    PinConfirmHandler(PinDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onFailure(String message) {
        AppToast.makeToast(
                dialog.activity,
                message,
                Toast.LENGTH_SHORT,
                AppToast.TYPE_ERROR
        ).show();
    }

    @Override
    public void onSuccess(String message) {
        // Reports a cancel to the PIN flow first, then shows the sent-code message.
        dialog.listener.onCancel(dialog);
        AppToast.makeToast(dialog.activity, message, Toast.LENGTH_LONG, AppToast.TYPE_SUCCESS).show();
    }
}
