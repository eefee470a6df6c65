/*
 * Reacts to Bluetooth discovery broadcasts while the printer dialog is open. When a scan starts it
 * disables the search button and shows the progress bar. Each newly found device is appended to
 * the shared device and name lists, and the dropdown is rebound. When the scan finishes it
 * restores the button, hides the progress bar and unregisters itself. It reaches all dialog state
 * through the DiscoverClickListener that registered it, so it grows the same lists that the
 * dropdown's item clicks index by position.
 */
package app.history;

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
    private final DiscoverClickListener clickListener;

    DeviceDiscoveryReceiver(DiscoverClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) {
            return;
        }
        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
            this.clickListener.button.setEnabled(false);
            this.clickListener.listener.fragment.progressBar.setVisibility(View.VISIBLE);
        } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Devices already listed are matched by hardware address and skipped, so repeated
            // found broadcasts for one device add a single entry.
            if (device == null || this.clickListener.listener.fragment.containsDevice(this.clickListener.listener.devices, device.getAddress())) {
                return;
            }
            if (this.clickListener.listener.fragment.deviceLayout != null) this.clickListener.listener.fragment.deviceLayout.setEnabled(true);
            // The two lists are appended together so that name i in the dropdown stays paired with
            // devices.get(i).
            this.clickListener.listener.devices.add(device);
            this.clickListener.listener.deviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
            this.clickListener.listener.deviceView.setAdapter(new ArrayAdapter<>(this.clickListener.listener.fragment.activity, android.R.layout.simple_spinner_dropdown_item, this.clickListener.listener.deviceNames));
            if (this.clickListener.listener.deviceNames.size() <= 0) {
                return;
            }
            // Half the dialog's height. A 901 px dialog gives 450.5, which is kept as 450.50 and
            // then truncated by intValue to 450.
            int newHeight = new BigDecimal(String.valueOf(((float) this.clickListener.listener.dialogView.getHeight()) / 2.0)).setScale(2, RoundingMode.HALF_UP).intValue();
            this.clickListener.listener.deviceView.setDropDownHeight(newHeight);
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            this.clickListener.listener.fragment.progressBar.setVisibility(View.GONE);
            this.clickListener.button.setEnabled(true);
            // Unregistering here limits each receiver to one scan, because every click on the
            // search button registers a new one.
            this.clickListener.listener.fragment.activity.unregisterReceiver(this);
        }
    }
}
