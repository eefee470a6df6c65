/*
 * Starts a Bluetooth device search from the printer dialog's search button. Each click registers a
 * new DeviceDiscoveryReceiver for found, started and finished events, then restarts discovery on
 * the printer's adapter.
 */
package app.history;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

class DiscoverClickListener implements View.OnClickListener {
    final PrintDialogShowListener listener;
    final Button button;

    DiscoverClickListener(PrintDialogShowListener listener, Button button) {
        this.listener = listener;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        DeviceDiscoveryReceiver receiver = new DeviceDiscoveryReceiver(this);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered before startDiscovery so that the started and found
        // broadcasts reach it.
        this.listener.fragment.activity.registerReceiver(receiver, filter);
        // A scan already in progress is cancelled first, so startDiscovery begins a fresh one.
        if (this.listener.fragment.printer.getBluetoothAdapter().isDiscovering()) {
            this.listener.fragment.printer.getBluetoothAdapter().cancelDiscovery();
        }
        this.listener.fragment.printer.getBluetoothAdapter().startDiscovery();
    }
}
