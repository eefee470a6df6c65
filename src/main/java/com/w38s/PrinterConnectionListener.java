/*
 * Translates printer events into state on the transaction details screen. Unsupported Bluetooth
 * shows an error toast, a ready adapter offers the paired devices for selection, and an off,
 * disabled or failed-scan state hands over to the activity's permission check. A successful
 * connection stores the device address as the remembered printer, keeps the socket and enables
 * printing. A disconnection clears the socket and disables printing, and a failed connect shows an
 * error on the device field.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;

import app.network.AppToast;
import app.network.BluetoothPrinter;

import web.id.isipulsa.appkita.R;

class PrinterConnectionListener implements BluetoothPrinter.PrinterListener {
    final TransactionDetailsActivity activity;
    PrinterConnectionListener(TransactionDetailsActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onBluetoothNotSupported() {
        AppToast.makeToast(activity.baseContext,
                activity.getString(R.string.bluetooth_not_supported),
                Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
    }

    @Override
    public void onAdapterReady(BluetoothAdapter adapter) {
        activity.showPrinterSelection(activity.printer.getPairedDevices());
    }

    @Override
    public void onBluetoothOff() {
        activity.checkBluetoothPermissions();
    }

    @Override
    public void onBluetoothDisabled() {
        activity.checkBluetoothPermissions();
    }

    @Override
    public void onConnected(BluetoothSocket socket) {
        // The update runs on the UI thread because it touches views; the value saved under
        // "print_device" is the device address, not its name.
        activity.runOnUiThread(() -> {
            activity.appConfig.getPreferences().edit()
                    .putString("print_device", socket.getRemoteDevice().getAddress())
                    .apply();
            activity.socket = socket;
            // These views may be null, so each one is checked before use.
            if (activity.deviceProgress != null) {
                activity.deviceProgress.setVisibility(View.GONE);
            }

            if (activity.printButton != null) {
                activity.printButton.setEnabled(true);
            }
            TextInputLayout layout = activity.deviceLayout;
            if (layout != null) {
                layout.setErrorEnabled(false);
                activity.deviceLayout.setEnabled(true);
            }
        });
    }

    @Override
    public void onDisconnected() {
        // Clearing the socket is what keeps the print button disabled the next time the settings
        // dialog opens.
        activity.socket = null;
        if (activity.deviceProgress != null) {
            // The progress view is shown again while no printer is attached.
            activity.deviceProgress.setVisibility(View.VISIBLE);
        }

        if (activity.printButton != null) {
            activity.printButton.setEnabled(false);
        }

        if (activity.deviceLayout != null) {
            activity.deviceLayout.setErrorEnabled(false);
            activity.deviceLayout.setEnabled(false);
        }
    }

    @Override
    public void onScanFailed() {
        activity.checkBluetoothPermissions();
    }

    @Override
    public void onConnectFailed(BluetoothDevice device, IOException e) {
        activity.runOnUiThread(() -> {
            if (activity.deviceProgress != null) {
                activity.deviceProgress.setVisibility(View.GONE);
            }
            if (activity.deviceLayout != null) {
                // The field stays enabled after a failure so another device can be chosen.
                activity.deviceLayout.setError(activity.getString(R.string.connecting_failed));
                activity.deviceLayout.setErrorEnabled(true);
                activity.deviceLayout.setEnabled(true);
            }
        });
    }
}
