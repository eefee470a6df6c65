/*
 * Starts a Bluetooth device scan when the dialog's scan button is pressed. Each click registers a
 * new discovery receiver for found, started and finished broadcasts before the scan begins, so the
 * start broadcast reaches it. The receiver unregisters itself when the scan finishes.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

class StartDiscoveryClickListener implements View.OnClickListener {
    final PrintSettingsDialogListener settingsListener;
    final Button button;
    StartDiscoveryClickListener(PrintSettingsDialogListener settingsListener, Button button) {
        this.settingsListener = settingsListener;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        BroadcastReceiver receiver = new DeviceDiscoveryReceiver(this);
        final IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        settingsListener.activity.registerReceiver(receiver, intentFilter);
        // A scan already in progress is cancelled first, so a click restarts discovery.
        if (settingsListener.activity.printer.getAdapter().isDiscovering()) {
            settingsListener.activity.printer.getAdapter().cancelDiscovery();
        }
        settingsListener.activity.printer.getAdapter().startDiscovery();
    }
}
