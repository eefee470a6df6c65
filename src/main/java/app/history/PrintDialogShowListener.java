/*
 * Wires the printer dialog's buttons once the dialog is shown, since the buttons only exist after
 * show. Because its own listeners replace the dialog's click handling, Search keeps the dialog
 * open while DiscoverClickListener runs a device search. Print stays disabled until a socket
 * exists. When clicked, it reads the paper size, header, footer and fee from the form, saves them
 * to preferences and starts a PrintJobThread. DiscoverClickListener and DeviceDiscoveryReceiver
 * work on the same device lists held here.
 */
package app.history;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

class PrintDialogShowListener implements DialogInterface.OnShowListener {
    final HistoryFragment fragment;
    final ArrayList<String> deviceNames;
    final AutoCompleteTextView deviceView;
    final View dialogView;
    private final AlertDialog dialog;
    final ArrayList<BluetoothDevice> devices;
    private final AutoCompleteTextView paperSizeView;
    private final TextInputEditText headerField;
    private final TextInputEditText footerField;
    private final TextInputEditText priceField;

    PrintDialogShowListener(HistoryFragment fragment, ArrayList<String> deviceNames, AutoCompleteTextView deviceView, View dialogView, AlertDialog dialog, ArrayList<BluetoothDevice> devices, AutoCompleteTextView paperSizeView, TextInputEditText headerField, TextInputEditText footerField, TextInputEditText priceField) {
        this.fragment = fragment;
        this.deviceNames = deviceNames;
        this.deviceView = deviceView;
        this.dialogView = dialogView;
        this.dialog = dialog;
        this.devices = devices;
        this.paperSizeView = paperSizeView;
        this.headerField = headerField;
        this.footerField = footerField;
        this.priceField = priceField;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // With more than three devices, the dropdown height is set to the dialog's height; a 640
        // px dialog gives 640.00, which becomes 640.
        if (this.deviceNames.size() > 3) {
            int newHeight = new BigDecimal(String.valueOf(this.dialogView.getHeight())).setScale(2, RoundingMode.HALF_UP).intValue();
            this.deviceView.setDropDownHeight(newHeight);
        }
        Button discover = this.dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        discover.setOnClickListener(new DiscoverClickListener(this, discover));
        this.fragment.printButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Without a socket, printing starts disabled; PrinterCallback.onConnected enables this
        // same button when a connection arrives.
        if (this.fragment.socket == null) {
            this.fragment.printButton.setEnabled(false);
        }
        this.fragment.printButton.setOnClickListener(v -> {
            // The dialog is closed first, and the socket writes then run on their own thread.
            this.dialog.dismiss();
            String paperSize = this.paperSizeView.getText().toString();
            // Any size other than exactly "58mm" prints at 80 mm width.
            int paperWidth = paperSize.equals("58mm") ? 58 : 80;
            this.fragment.helper.getPreferences().edit().putString("print_size", paperSize).apply();
            String header = "";
            String footer = "";
            if (this.headerField.getText() != null) {
                // The header is cut to 180 characters and the footer to 360. An empty value
                // removes the stored preference, so the next dialog starts blank.
                header = this.headerField.getText().length() > 180 ? this.headerField.getText().toString().substring(0, 180) : this.headerField.getText().toString();
                if (!header.isEmpty()) {
                    this.fragment.helper.getPreferences().edit().putString("print_header", header).apply();
                } else {
                    this.fragment.helper.getPreferences().edit().remove("print_header").apply();
                }
            }
            if (this.footerField.getText() != null) {
                footer = this.footerField.getText().length() > 360 ? this.footerField.getText().toString().substring(0, 360) : this.footerField.getText().toString();
                if (!footer.isEmpty()) {
                    this.fragment.helper.getPreferences().edit().putString("print_footer", footer).apply();
                } else {
                    this.fragment.helper.getPreferences().edit().remove("print_footer").apply();
                }
            }
            long fee;
            if (this.priceField.getText() != null && this.priceField.getText().toString().replaceAll("[^\\d]", "").matches("\\d{1,18}")) {
                // Example: "2.500" entered with a transaction fee of 6500 gives a fee of 9000,
                // printed for {FEE}. Text without digits, or with more than a long holds, counts
                // as no fee of the user's.
                long price = Long.parseLong(this.priceField.getText().toString().replaceAll("[^\\d]", ""));
                fee = price + this.fragment.transaction.getFee();
                this.fragment.helper.getPreferences().edit().putLong("send_money_fee", price).apply();
            } else {
                fee = this.fragment.transaction.getFee();
            }
            // The socket is read again here because onDisconnected can clear it while the dialog
            // is open.
            if (this.fragment.socket != null) {
                new PrintJobThread(this, paperSize, header, paperWidth, fee, footer).start();
            }
        });
    }
}
