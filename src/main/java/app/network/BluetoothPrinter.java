/*
 * Manages one Bluetooth serial connection to a receipt printer and lays out receipt text in fixed
 * columns. The caller sets a listener, calls start to check the adapter and permission, picks a
 * device from getPairedDevices and then calls connect. connect stores the socket from a new
 * thread. disconnect and the Bluetooth-off receiver both clear that socket under the object's
 * lock. release undoes the receiver registration that start made. The static layout methods all go
 * through wrap and row, which pad with spaces to 32 or 44 columns.
 */
package app.network;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Talks to a Bluetooth receipt printer over the serial port profile (RFCOMM, SPP UUID) and formats
 * receipt text for 58 mm (32 columns) and 80 mm (44 columns) paper. The events go to a
 * {@link PrinterListener}: start/disconnect report on the calling thread, connect reports from its
 * own background thread.
 */
public class BluetoothPrinter {
    /**
     * The serial port profile service UUID that connect passes to
     * createRfcommSocketToServiceRecord.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Column count for 58 mm paper and the width that formatLine and formatRow use. WIDTH_80 plays
     * the same part for the 80 mm methods.
     */
    public static final int WIDTH_58 = 32;
    public static final int WIDTH_80 = 44;

    private PrinterListener listener;
    private BluetoothAdapter adapter;
    /**
     * The connect thread writes it and disconnect takes and clears it. Both do so inside
     * synchronized(this), so only one disconnect call gets a given socket to close.
     */
    private BluetoothSocket socket;
    /**
     * Non-null exactly while stateReceiver is registered. start registers only when it is null, so
     * repeated start calls register once. release sets it back to null.
     */
    private Context receiverContext;

    /** Bluetooth turned off while the printer is in use: the socket is dead. */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                // Read before disconnect clears the field, so onBluetoothDisabled fires only when
                // a socket was open. disconnect reports onDisconnected first.
                boolean connected = socket != null;
                disconnect();
                if (connected && listener != null) listener.onBluetoothDisabled();
            }
        }
    };

    public BluetoothPrinter() {
    }

    public void setListener(PrinterListener listener) {
        this.listener = listener;
    }

    /**
     * Checks the adapter and ends in exactly one listener call: not supported (no adapter), off
     * (adapter disabled or permission missing), scan failed (paired devices not readable) or ready.
     */
    public void start(Context context) {
        // The adapter is looked up once and then cached. BluetoothManager is tried first, and the
        // default adapter is the fallback.
        if (adapter == null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = manager != null ? manager.getAdapter() : null;
            if (adapter == null) adapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (adapter == null) {
            if (listener != null) listener.onBluetoothNotSupported();
            return;
        }
        if (receiverContext == null) {
            // The application context is preferred so the registration does not depend on the
            // lifetime of a passed-in activity. The given context is used only when that returns
            // null.
            receiverContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // From API 33 the receiver is registered as not exported. The system's state-change
            // broadcast still reaches it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                receiverContext.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                receiverContext.registerReceiver(stateReceiver, filter);
            }
        }
        // From API 31 BLUETOOTH_CONNECT is a runtime permission. When it is missing, the listener
        // hears onBluetoothOff, the same as when the adapter is disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            if (listener != null) listener.onBluetoothOff();
            return;
        }
        if (!adapter.isEnabled()) {
            if (listener != null) listener.onBluetoothOff();
            return;
        }
        try {
            // The returned set is discarded. The call only probes whether paired devices can be
            // read without a SecurityException.
            adapter.getBondedDevices();
        } catch (SecurityException e) {
            if (listener != null) listener.onScanFailed();
            return;
        }
        if (listener != null) listener.onAdapterReady(adapter);
    }

    /** Same as {@link #start(Context)}. */
    public void initialize(Context context) {
        start(context);
    }

    public BluetoothAdapter getAdapter() {
        // Does not go through BluetoothManager. It returns the adapter cached by start, else the
        // default adapter, which may be null on a device without Bluetooth.
        if (adapter == null) adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return getAdapter();
    }

    /** The bonded devices; empty when there are none or they cannot be read. */
    public ArrayList<BluetoothDevice> getPairedDevices() {
        // A new list on every call, so callers may change it freely. It stays empty on a missing
        // adapter, a null set or a SecurityException.
        ArrayList<BluetoothDevice> list = new ArrayList<>();
        BluetoothAdapter a = getAdapter();
        if (a == null) return list;
        try {
            Set<BluetoothDevice> bonded = a.getBondedDevices();
            if (bonded != null) list.addAll(bonded);
        } catch (SecurityException ignored) {
        }
        return list;
    }

    /**
     * Opens an RFCOMM socket to the device off the calling thread, then reports onConnected or
     * onConnectFailed from that thread.
     */
    public void connect(final BluetoothDevice device) {
        new Thread(() -> {
            BluetoothSocket s = null;
            try {
                BluetoothAdapter a = getAdapter();
                // Discovery is cancelled first because an ongoing scan slows an RFCOMM connect.
                if (a != null && a.isDiscovering()) a.cancelDiscovery();
                s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // Blocks until the link is up or throws IOException, which is why the whole method
                // body runs on its own thread.
                s.connect();
                // Pairs with the lock in disconnect, so disconnect sees either the earlier value
                // or this new socket.
                synchronized (BluetoothPrinter.this) {
                    socket = s;
                }
                // Runs on the background thread, so any UI work in the listener has to be posted
                // to the main thread.
                if (listener != null) listener.onConnected(s);
            } catch (IOException | SecurityException e) {
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
                if (listener != null) {
                    // A SecurityException, such as a missing permission, is wrapped so the
                    // listener always receives an IOException.
                    listener.onConnectFailed(device, e instanceof IOException ? (IOException) e : new IOException(e));
                }
            }
        }).start();
    }

    public void connectTo(BluetoothDevice device) {
        connect(device);
    }

    /** Closes the open socket, if any, and reports onDisconnected on the calling thread. */
    public void disconnect() {
        BluetoothSocket s;
        // Taking and clearing the field in one locked step means a second disconnect finds null
        // and neither closes the socket again nor reports again.
        synchronized (this) {
            s = socket;
            socket = null;
        }
        // With no socket open, onDisconnected is not sent.
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
        if (listener != null) listener.onDisconnected();
    }

    /** Unregisters the state receiver; start may be called again afterwards. */
    public void release() {
        if (receiverContext != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. That case is ignored, so calling release twice is harmless.
                receiverContext.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            receiverContext = null;
        }
    }

    // ---- text layout -------------------------------------------------------------------------

    /** Wraps text to 58 mm paper (32 columns), lines joined by "\n", no final newline. */
    public static String formatLine(String text) {
        // Example: a 40-character word with no spaces comes out as a 32-character line, a "\n" and
        // an 8-character line.
        return String.join("\n", wrap(text, WIDTH_58));
    }

    public static String formatText58(String text) {
        return formatLine(text);
    }

    /** A label on the left and the value on the right of a 32-column line, ending with "\n". */
    public static String formatRow(String label, String value) {
        return row(label, value, WIDTH_58);
    }

    public static String formatRow58(String label, String value) {
        return formatRow(label, value);
    }

    /** Wraps text to 80 mm paper (44 columns); centre pads each line to the middle. */
    public static String formatLine80(String text, boolean centre) {
        ArrayList<String> lines = wrap(text, WIDTH_80);
        if (centre) {
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                // Any odd space goes to the right. A 10-character line gets 17 spaces on each
                // side, and an 11-character line gets 16 on the left and 17 on the right, so every
                // line is 44 wide.
                int left = (WIDTH_80 - line.length()) / 2;
                lines.set(i, repeat(' ', left) + line + repeat(' ', WIDTH_80 - line.length() - left));
            }
        }
        return String.join("\n", lines);
    }

    public static String formatText80(String text, boolean centre) {
        return formatLine80(text, centre);
    }

    public static String formatText80(String text) {
        return formatLine80(text, false);
    }

    public static String formatRow80(String label, String value) {
        return row(label, value, WIDTH_80);
    }

    private static String row(String label, String value, int width) {
        label = label == null ? "" : label.trim();
        value = value == null ? "" : value.trim();
        // The extra 1 keeps at least one space between label and value. At width 32, "Harga" (5)
        // and "Rp 5.000" (8) get 19 spaces, giving 32 characters plus "\n".
        if (label.length() + 1 + value.length() <= width) {
            return label + repeat(' ', width - label.length() - value.length()) + value + "\n";
        }
        // Too long for one line: the label wrapped on the left, then the value on the right.
        StringBuilder sb = new StringBuilder();
        // Label lines are left-aligned and value lines right-aligned, each ending in "\n". An
        // empty value still adds one line of 32 or 44 spaces.
        for (String line : wrap(label, width)) sb.append(line).append("\n");
        for (String line : wrap(value, width)) sb.append(repeat(' ', width - line.length())).append(line).append("\n");
        return sb.toString();
    }

    /** Word wrap; words longer than the width are cut. Existing line breaks are kept. */
    static ArrayList<String> wrap(String text, int width) {
        ArrayList<String> lines = new ArrayList<>();
        if (text == null) text = "";
        // A limit of -1 keeps trailing empty strings, so "a\n" yields two lines, the second empty.
        // Every paragraph adds at least one line, so null or empty text gives a single empty line.
        for (String paragraph : text.split("\r?\n", -1)) {
            StringBuilder line = new StringBuilder();
            // A blank paragraph splits into one empty string, which the next check skips.
            for (String word : paragraph.trim().split("\\s+")) {
                if (word.isEmpty()) continue;
                // At width 32, a 70-character word emits two 32-character lines. The remaining 6
                // characters then go on as an ordinary word and may be joined by the following
                // words.
                while (word.length() > width) {
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    lines.add(word.substring(0, width));
                    word = word.substring(width);
                }
                if (line.length() == 0) {
                    line.append(word);
                } else if (line.length() + 1 + word.length() <= width) {
                    line.append(' ').append(word);
                } else {
                    lines.add(line.toString());
                    line.setLength(0);
                    line.append(word);
                }
            }
            // The paragraph's last line is always added, even when it is empty, which keeps blank
            // lines in the text.
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * Returns an empty string for n of zero or less.
     */
    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(c);
        return sb.toString();
    }

    /**
     * Printer events. The second set of names (onBluetoothUnsupported, onPermissionRetry,
     * onReconnectRequested, onDiscoveryRetry) is what the balance history's printer callback
     * implements; each event of the first set passes on to it unless overridden.
     */
    public interface PrinterListener {
        void onAdapterReady(BluetoothAdapter adapter);

        void onConnected(BluetoothSocket socket);

        void onConnectFailed(BluetoothDevice device, IOException exception);

        void onDisconnected();

        /** No Bluetooth adapter on this device. */
        default void onBluetoothNotSupported() {
            onBluetoothUnsupported();
        }

        /** Bluetooth is off or its permission is missing at start. */
        default void onBluetoothOff() {
            onPermissionRetry();
        }

        /** Bluetooth was turned off while the printer was connected. */
        default void onBluetoothDisabled() {
            onReconnectRequested();
        }

        /** The paired devices could not be read. */
        default void onScanFailed() {
            onDiscoveryRetry();
        }

        /**
         * The second-set defaults do nothing. An implementer who overrides neither name of a pair
         * therefore gets no reaction to that event.
         */
        default void onBluetoothUnsupported() {
        }

        default void onPermissionRetry() {
        }

        default void onReconnectRequested() {
        }

        default void onDiscoveryRetry() {
        }
    }

    /** ESC/POS command bytes. */
    public static final class PrinterCommands {
        public static final byte[] INIT = {0x1B, 0x40};
        public static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
        public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
        public static final byte[] TEXT_NORMAL = {0x1B, 0x21, 0x00};
        public static final byte[] TEXT_DOUBLE_HEIGHT = {0x1B, 0x21, 0x10};
        public static final byte[] TEXT_DOUBLE_WIDTH_HEIGHT = {0x1B, 0x21, 0x30};
        public static final byte[] BOLD_ON = {0x1B, 0x45, 0x01};
        public static final byte[] BOLD_OFF = {0x1B, 0x45, 0x00};

        private PrinterCommands() {
        }
    }
}
