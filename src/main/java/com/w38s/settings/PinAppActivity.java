/*
 * Compares everything against the PIN read once on entry. With no PIN stored, only the new-PIN
 * fields show; with one stored, both saving and removing require it in the old-PIN field. Saving
 * checks the old PIN, then a 4–6 digit new PIN, then a matching confirmation, and shows only the
 * first error. The forgot link goes to login on a cleared task.
 */
package com.w38s.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.BaseActivity;
import com.w38s.LoginActivity;

import app.network.AppToast;

import web.id.isipulsa.appkita.R;

/**
 * Sets the app PIN (pin_app) that PinActivity asks for after the app was in the background. A
 * set PIN must be entered before it can be changed or removed; a forgotten PIN is reset by logging
 * in again (login clears pin_app).
 */
public class PinAppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_app_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        // Read once; every change closes the screen afterwards, so this value never goes stale.
        final String currentPin = appConfig.getPinApp();
        final TextInputEditText oldPinInput = findViewById(R.id.oldPin);
        final TextInputEditText newPinInput = findViewById(R.id.newPin);
        final TextInputEditText confirmInput = findViewById(R.id.confirmPin);
        final TextInputLayout oldPinLayout = (TextInputLayout) oldPinInput.getParent().getParent();
        final TextInputLayout newPinLayout = (TextInputLayout) newPinInput.getParent().getParent();
        final TextInputLayout confirmLayout = (TextInputLayout) confirmInput.getParent().getParent();

        if (currentPin.isEmpty()) {
            oldPinLayout.setVisibility(View.GONE);
            findViewById(R.id.remove).setVisibility(View.GONE);
            findViewById(R.id.forgot_pin).setVisibility(View.GONE);
        }

        findViewById(R.id.button).setOnClickListener(v -> {
            // All errors are cleared first, so only the check that fails on this tap is shown.
            oldPinLayout.setError(null);
            newPinLayout.setError(null);
            confirmLayout.setError(null);
            String oldPin = text(oldPinInput), newPin = text(newPinInput);
            if (!currentPin.isEmpty() && !oldPin.equals(currentPin)) {
                oldPinLayout.setError(getString(R.string.wrong_pin));
            } else if (!newPin.matches("[0-9]{4,6}")) {
                newPinLayout.setError(getString(R.string.error_pin_app_length));
            } else if (!newPin.equals(text(confirmInput))) {
                confirmLayout.setError(getString(R.string.error_pin_confirm));
            } else {
                appConfig.setPinApp(newPin);
                AppToast.makeToast(baseContext, getString(R.string.pin_app_saved), Toast.LENGTH_SHORT, AppToast.TYPE_SUCCESS).show();
                finish();
            }
        });

        findViewById(R.id.remove).setOnClickListener(v -> {
            oldPinLayout.setError(null);
            // This button shows only when a PIN is set. The typed PIN must match exactly, since
            // text() does no trimming.
            if (!text(oldPinInput).equals(currentPin)) {
                oldPinLayout.setError(getString(R.string.wrong_pin));
                return;
            }
            appConfig.setPinApp("");
            AppToast.makeToast(baseContext, getString(R.string.pin_app_removed), Toast.LENGTH_SHORT, AppToast.TYPE_SUCCESS).show();
            finish();
        });

        findViewById(R.id.forgot_pin).setOnClickListener(v -> {
            // CLEAR_TASK together with NEW_TASK drops every screen of the task, so Back from login
            // cannot return to this screen.
            startActivity(new Intent(baseContext, LoginActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        });
    }

    private static String text(TextInputEditText input) {
        // Gives the untrimmed text, or "" when the field holds none.
        return input.getText() == null ? "" : input.getText().toString();
    }
}
