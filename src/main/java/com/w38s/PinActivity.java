/*
 * A lock screen that waits for the user to type a PIN matching the "pin" extra. The OTP view is
 * sized to the PIN, so its completion listener fires once that many digits are entered. A match
 * hides the keyboard and closes the screen after 200 ms. A mismatch flashes the boxes red, clears
 * them after 500 ms, and shakes an error chip that disappears after 1500 ms. The close button
 * launches ExitActivity, "forgot PIN" offers a fresh login, and the back key only brings the
 * keyboard back.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.mukesh.OtpView;

import app.builder.BaseDialogBuilder;

import web.id.isipulsa.appkita.R;

/**
 * PIN lock screen. Entered digits are compared with the "pin" extra, and a match is the only path
 * that calls finish once a PIN is given; without one the screen closes at once.
 */
public class PinActivity extends BaseActivity {

  /**
   * Kept as a field for onBackPressed. It stays null when onCreate returns early for a missing
   * PIN, hence the null check there.
   */
  OtpView otpView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final String pin = getIntent().getStringExtra("pin");
    if (pin == null || pin.isEmpty()) {
      finish();
      return;
    }
    setContentView(R.layout.pin_view);
    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }
    findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);

    final Chip chip = findViewById(R.id.error);
    otpView = findViewById(R.id.otp_view);
    // The item count equals the PIN length, so a 4-character PIN fires completion after the fourth
    // digit. The comparison below is exact string equality.
    otpView.setItemCount(pin.length());
    otpView.requestFocus();
    otpView.setOtpCompletionListener(otp -> {
      if (otp.equals(pin)) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.hideSoftInputFromWindow(otpView.getWindowToken(), 0);
        }
        // The short delay gives the keyboard time to hide before the activity closes.
        new Handler().postDelayed(this::finish, 200);
      } else {
        otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        otpView.setItemBackground(androidx.core.content.ContextCompat.getDrawable(baseContext, R.drawable.otp_view_error));
        // After 500 ms the field is emptied and its normal colour and background are restored, so
        // the user can retry.
        new Handler().postDelayed(() -> {
          otpView.setText("");
          otpView.setTextColor(getResources().getColor(R.color.colorPrimary));
          otpView.setItemBackground(androidx.core.content.ContextCompat.getDrawable(baseContext, R.drawable.otp_view));
        }, 500);
        chip.setVisibility(View.VISIBLE);
        Animation shake = AnimationUtils.loadAnimation(baseContext, R.anim.shake);
        chip.startAnimation(shake);
        // The chip stays visible for 1500 ms, longer than the 500 ms input reset.
        new Handler().postDelayed(() -> {
          chip.clearAnimation();
          chip.setVisibility(View.GONE);
        }, 1500);
      }
    });
    final MaterialButton maskButton = findViewById(R.id.maskButton);
    maskButton.setOnClickListener(v -> {
      // The button label tracks the mode: showing the "show" text means digits are currently
      // masked. A null masking char reveals the digits, and any other char hides them.
      if (maskButton.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
        otpView.setMaskingChar(null);
        maskButton.setText(R.string.hide);
      } else {
        otpView.setMaskingChar("\u25CF");
        maskButton.setText(R.string.show);
      }
    });
    getWindow().setNavigationBarColor(getResources().getColor(R.color.white));
    // The light navigation bar flag exists only from API 26, so older devices keep just the white
    // colour.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
    findViewById(R.id.close).setOnClickListener((v) -> ExitActivity.launchFresh(baseContext));
    // Choosing to log in again starts LoginActivity without finishing this screen.
    findViewById(R.id.forgot_pin).setOnClickListener(v -> new BaseDialogBuilder(baseContext)
      .setTitle(R.string.forgot_pin)
      .setMessage(getString(R.string.reset_pin_message))
      .setPositiveButton(R.string.relogin, (dialog, which) -> startActivity(new Intent(baseContext, LoginActivity.class)))
      .setNegativeButton(R.string.cancel, (dialog, which) -> {}).show());
  }

  @Override
  public void onBackPressed() {
    if (otpView != null) {
      otpView.requestFocus();
      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
      }
    }
  }

}
