/*
 * Reacts to Bluetooth discovery broadcasts for the print settings dialog, reaching the dialog's
 * lists and views through the click listener that registered it. A start broadcast disables the
 * scan button and shows the progress view. Each found device that is not already listed is
 * appended to both the device list and the name list, and the drop-down adapter is rebuilt from
 * the names. The finish broadcast reverses the start state and unregisters this receiver, so one
 * instance serves one scan.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;

class DeviceDiscoveryReceiver extends BroadcastReceiver {
    final StartDiscoveryClickListener clickListener;

    DeviceDiscoveryReceiver(StartDiscoveryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null) {
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
                clickListener.button.setEnabled(false);
                clickListener.settingsListener.activity.deviceProgress.setVisibility(View.VISIBLE);
            } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                // Devices are matched by address, so a device reported more than once during a
                // scan is listed once.
                if (clickListener.settingsListener.activity.containsDevice(clickListener.settingsListener.devices, device.getAddress())) {
                    return;
                }
                clickListener.settingsListener.activity.deviceLayout.setEnabled(true);
                clickListener.settingsListener.devices.add(device);
                // A device with no name is shown by its address, so every added device also adds
                // exactly one entry to the name list.
                String deviceName = device.getName() != null ? device.getName() : device.getAddress();
                clickListener.settingsListener.deviceNames.add(deviceName);
                // A new adapter is set for each found device, so the drop-down shows the shared
                // name list as it now stands.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                        android.R.layout.simple_spinner_dropdown_item,
                        clickListener.settingsListener.deviceNames);
                clickListener.settingsListener.deviceSpinner.setAdapter(adapter);
                if (!clickListener.settingsListener.deviceNames.isEmpty()) {
                    // Limit the drop-down to half of the anchor's height
                    float anchorHeight = clickListener.settingsListener.anchor.getHeight();
                    double halfAnchorHeight = (anchorHeight / 2.0);
                    // Example: an anchor 501 px tall gives 250.5, which is kept as 250.50 at two
                    // places, and the int cast below truncates it to 250.
                    BigDecimal bd = new BigDecimal(String.valueOf(halfAnchorHeight)).setScale(2, RoundingMode.HALF_UP);
                    double height = bd.doubleValue();
                    clickListener.settingsListener.deviceSpinner.setDropDownHeight((int) height);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                clickListener.settingsListener.activity.deviceProgress.setVisibility(View.GONE);
                clickListener.button.setEnabled(true);
                // Unregistering here pairs with the registration made on each scan click; the next
                // scan registers a fresh receiver.
                clickListener.settingsListener.activity.unregisterReceiver(this);
            }
        }
    }
}
