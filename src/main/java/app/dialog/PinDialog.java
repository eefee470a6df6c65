/*
 * Asks for the user's PIN in a bottom sheet with a masked OTP input, a show/hide toggle, a cancel
 * button and a forgot-PIN button. The caller sets a PinListener and then calls showDialog, which
 * builds the sheet once and shows it. A complete PIN, or Done after at least four digits, reaches
 * onPinEntered after a 300 ms delay. Cancel, back or outside taps reach onCancel. Forgot-PIN
 * results come back through PinConfirmHandler.
 */
package app.dialog;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;

import app.config.ConfigManager;

import web.id.isipulsa.appkita.R;

public class PinDialog {
    final Activity activity;
    private final ConfigManager prefs;

    /**
     * Package-private so PinConfirmHandler can report a cancel through it after a forgot-PIN
     * request succeeds.
     */
    PinListener listener;

    private BottomSheetDialog dialog;

    public PinDialog(Activity activity) {
        this.activity = activity;
        prefs = ConfigManager.getInstance(activity);
    }

    public PinDialog buildDialog() {
        dialog = new BottomSheetDialog(activity);

        View contentView = View.inflate(activity, R.layout.pin_view, null);
        contentView.findViewById(R.id.icon).setVisibility(View.GONE);
        contentView.findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);

        TextView title = contentView.findViewById(R.id.title);
        title.setText(R.string.pin);

        TextView message = contentView.findViewById(R.id.message);
        // Shows a custom 'pin_helper' message from ConfigManager if one is present, with
        // please_verify_pin as the default.
        message.setText((String) prefs.getCustomMessage("pin_helper", activity.getString(R.string.please_verify_pin)));
        message.setVisibility(View.VISIBLE);

        final OtpView otpView = contentView.findViewById(R.id.otp_view);
        // setImportantForAutofill exists only from API 26, hence the version check; it keeps
        // autofill from offering saved values for the PIN boxes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        // One box for each allowed PIN digit, sized from the configured maximum length.
        otpView.setItemCount(prefs.getMaxPinLength());
        otpView.requestFocus();

        final MaterialButton maskButton = contentView.findViewById(R.id.maskButton);
        maskButton.setOnClickListener(v -> {
            String maskButtonText = maskButton.getText().toString();
            // The toggle state is read from the button label. While the label reads show, masking
            // is cleared so the digits appear, and the label flips to hide.
            if (maskButtonText.equalsIgnoreCase(activity.getString(R.string.show))) {
                otpView.setMaskingChar(null);
                maskButton.setText(R.string.hide);
            } else {
                otpView.setMaskingChar("●");
                maskButton.setText(R.string.show);
            }
        });

        final MaterialButton close =
            contentView.findViewById(R.id.close);
        close.setText(R.string.cancel);

        final MaterialButton forgotPinButton =
            contentView.findViewById(R.id.forgot_pin);

        // All handlers depend on this check, so a listener set after buildDialog is not wired
        // unless buildDialog runs again. setListener has to come first.
        if (listener != null) {
            otpView.setOtpCompletionListener(otp -> new Handler().postDelayed(() -> {
                listener.onPinEntered(this, otp);
            }, 300));

            otpView.setOnEditorActionListener((v, id, event) -> {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    // The Done key submits early only with four or more characters. Shorter input
                    // returns false, which leaves the key's default handling in place.
                    if (otpView.getText() != null && otpView.getText().length() >= 4) {
                        new Handler().postDelayed(() -> {
                            listener.onPinEntered(this, otpView.getText().toString());
                        }, 300);
                        return true;
                    }
                }
                return false;
            });

            close.setOnClickListener(view -> {
                // Only notifies the listener; the sheet stays open unless something calls
                // dismissDialog.
                listener.onCancel(this);
            });

            forgotPinButton.setOnClickListener(view -> {
                new ForgotPinDialog(activity).setListener(new PinConfirmHandler(this)).showForgotPin();
            });

            dialog.setOnCancelListener(di -> listener.onCancel(this));
        }

        dialog.setCancelable(true);
        dialog.setContentView(contentView);
        dialog.setOnShowListener(di -> {
            BottomSheetDialog d = (BottomSheetDialog) di;

            if (d.getWindow() != null) {
                d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }

            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(contentView.getHeight());
            }
        });

        return this;
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    public PinDialog setListener(PinListener listener) {
        this.listener = listener;
        return this;
    }

    public void showDialog() {
        // Built on first show and reused afterwards, keeping its earlier listener wiring.
        if (dialog == null) {
            buildDialog();
        }
        dialog.show();
    }

    public interface PinListener {
        void onPinEntered(PinDialog dialog, String pin);
        void onCancel(PinDialog dialog);
    }
}
