/*
 * Prepares the print settings dialog once it is shown, wiring its neutral button to a Bluetooth
 * scan and its positive button to saving settings and printing. The device lists, drop-down and
 * anchor passed in are shared with the scan click listener and the discovery receiver, which add
 * found devices to them. The print button stays disabled until the activity holds a socket, which
 * the printer connection listener sets. Pressing print closes the dialog, applies the price,
 * stores size, header and footer in preferences, and then prints.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * Fields are package-visible so the scan click listener and the discovery receiver can reach the
 * dialog's lists and views.
 */
class PrintSettingsDialogListener implements DialogInterface.OnShowListener {
    final TransactionDetailsActivity activity;
    final ArrayList deviceNames;
    final AutoCompleteTextView deviceSpinner;
    final View anchor;
    final AlertDialog dialog;
    final ArrayList devices;
    final TextInputEditText priceInput;
    final AutoCompleteTextView sizeInput;
    final TextInputEditText headerInput;
    final TextInputEditText footerInput;

    PrintSettingsDialogListener(TransactionDetailsActivity activity,
                                ArrayList deviceNames,
                                AutoCompleteTextView deviceSpinner,
                                View anchor,
                                AlertDialog dialog,
                                ArrayList devices,
                                TextInputEditText priceInput,
                                AutoCompleteTextView sizeInput,
                                TextInputEditText headerInput,
                                TextInputEditText footerInput) {
        this.activity = activity;
        this.deviceNames = deviceNames;
        this.deviceSpinner = deviceSpinner;
        this.anchor = anchor;
        this.dialog = dialog;
        this.devices = devices;
        this.priceInput = priceInput;
        this.sizeInput = sizeInput;
        this.headerInput = headerInput;
        this.footerInput = footerInput;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // With more than three names the drop-down height is capped at half the anchor's height;
        // shorter lists keep the default height.
        if (deviceNames.size() > 3) {
            // Limit the drop-down to half of the anchor's height
            float anchorHeight = anchor.getHeight();
            double halfAnchorHeight = (anchorHeight / 2.0);
            BigDecimal bd = new BigDecimal(String.valueOf(halfAnchorHeight)).setScale(2, RoundingMode.HALF_UP);
            double height = bd.doubleValue();
            deviceSpinner.setDropDownHeight((int) height);
        }
        // AlertDialog buttons exist only after the dialog is shown, which is why the wiring
        // happens here rather than at construction.
        Button button = this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        StartDiscoveryClickListener clickListener = new StartDiscoveryClickListener(this, button);
        button.setOnClickListener(clickListener);
        // The print button is kept on the activity so the connection callbacks can enable or
        // disable it later.
        activity.printButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (activity.socket == null) {
            activity.printButton.setEnabled(false);
        }
        activity.printButton.setOnClickListener(view -> {
            this.dialog.dismiss();
            if (this.priceInput.getText() != null &&
                    !this.priceInput.getText().toString().isEmpty()) {
                // Non-digits are stripped before parsing, so "12,500" becomes 12500. Text with no
                // digits, or more than a long holds, keeps the last selling price.
                try {
                    activity.sellingPrice = Long.parseLong(this.priceInput.getText().toString().replaceAll("\\D",""));
                } catch (NumberFormatException ignored) {
                }
                if (activity.detailsAdapter != null) {
                    activity.detailsAdapter.setPriceText(activity.appConfig.formatCurrency(activity.sellingPrice));
                }
            }

            // The size is stored even when it is empty, unlike the header and footer.
            String size = this.sizeInput.getText().toString();
            activity.appConfig.getPreferences().edit().putString("print_size", size).apply();
            // An empty header field skips this block and leaves any previously saved header in
            // place. Text longer than 180 characters is cut to its first 180.
            if (this.headerInput.getText() != null &&
                    !this.headerInput.getText().toString().isEmpty()) {
                String headerText;
                if (this.headerInput.getText().length() > 180) {
                    headerText = this.headerInput.getText().toString().substring(0, 180);
                } else {
                    headerText = this.headerInput.getText().toString();
                }
                if (!headerText.isEmpty()) {
                    activity.appConfig.getPreferences().edit().putString("print_header", headerText).apply();
                } else {
                    activity.appConfig.getPreferences().edit().remove("print_header").apply();
                }
            }
            // Same rule as the header with a 360-character limit; for example, a 400-character
            // footer is stored as its first 360.
            if (this.footerInput.getText() != null &&
                    !this.footerInput.getText().toString().isEmpty()) {
                String footerText;
                if (this.footerInput.getText().length() > 360) {
                    footerText = this.footerInput.getText().toString().substring(0, 360);
                } else {
                    footerText = this.footerInput.getText().toString();
                }
                if (!footerText.isEmpty()) {
                    activity.appConfig.getPreferences().edit().putString("print_footer", footerText).apply();
                } else {
                    activity.appConfig.getPreferences().edit().remove("print_footer").apply();
                }
            }
            // Printing comes last, after the price and the preference edits have been applied.
            activity.printReceipt();
        });
    }
}
