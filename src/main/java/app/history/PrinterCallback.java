/*
 * Turns BluetoothPrinter events into fragment state and dialog feedback. Permission, reconnect and
 * discovery retries all restart at checkBluetoothPermission. A ready adapter opens the printer
 * dialog with the paired devices. A connection stores the socket and device address and enables
 * printing, while a disconnect clears the socket and disables printing. Connect results are
 * applied through runOnUiThread because they touch views.
 */
package app.history;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;

import app.network.AppToast;
import app.network.BluetoothPrinter;

import web.id.isipulsa.appkita.R;

class PrinterCallback implements BluetoothPrinter.PrinterListener {
    private final HistoryFragment fragment;

    PrinterCallback(HistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onBluetoothUnsupported() {
        AppToast.makeToast(this.fragment.activity, this.fragment.getString(R.string.bluetooth_not_supported), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
    }

    @Override
    public void onPermissionRetry() {
        this.fragment.checkBluetoothPermission();
    }

    @Override
    public void onReconnectRequested() {
        this.fragment.checkBluetoothPermission();
    }

    @Override
    public void onDiscoveryRetry() {
        this.fragment.checkBluetoothPermission();
    }

    @Override
    public void onConnected(BluetoothSocket socket) {
        this.fragment.activity.runOnUiThread(() -> {
            // showPrinterDialog matches this saved address against the listed devices to reconnect
            // without asking next time.
            this.fragment.helper.getPreferences().edit().putString("print_device", socket.getRemoteDevice().getAddress()).apply();
            this.fragment.socket = socket;
            if (this.fragment.progressBar != null) {
                this.fragment.progressBar.setVisibility(View.GONE);
            }
            if (this.fragment.printButton != null) {
                this.fragment.printButton.setEnabled(true);
            }
            if (this.fragment.deviceLayout != null) {
                this.fragment.deviceLayout.setErrorEnabled(false);
                this.fragment.deviceLayout.setEnabled(true);
            }
        });
    }

    @Override
    public void onConnectFailed(BluetoothDevice device, IOException exception) {
        this.fragment.activity.runOnUiThread(() -> {
            if (this.fragment.progressBar != null) {
                this.fragment.progressBar.setVisibility(View.GONE);
            }
            if (this.fragment.deviceLayout != null) {
                // After a failed connect, the device field stays enabled and shows an error, so
                // another device can be picked.
                this.fragment.deviceLayout.setError(this.fragment.getString(R.string.connecting_failed));
                this.fragment.deviceLayout.setErrorEnabled(true);
                this.fragment.deviceLayout.setEnabled(true);
            }
        });
    }

    @Override
    public void onDisconnected() {
        // With the socket cleared, the next printer dialog starts with Print disabled, and a Print
        // click starts no job.
        this.fragment.socket = null;
        if (this.fragment.progressBar != null) {
            this.fragment.progressBar.setVisibility(View.VISIBLE);
        }
        if (this.fragment.printButton != null) {
            this.fragment.printButton.setEnabled(false);
        }
        if (this.fragment.deviceLayout != null) {
            this.fragment.deviceLayout.setErrorEnabled(false);
            this.fragment.deviceLayout.setEnabled(false);
        }
    }

    @Override
    public void onAdapterReady(BluetoothAdapter adapter) {
        // Each time the adapter is ready, a new printer dialog is built from the paired devices.
        this.fragment.showPrinterDialog(this.fragment.printer.getPairedDevices());
    }
}
