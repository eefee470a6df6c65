/*
 * Writes one receipt to the connected Bluetooth printer off the UI thread. It reads the socket,
 * transaction and server layout from the fragment through the dialog listener. The order is:
 * optional logo, the user's header or stored user name, the transaction date, the bold centred
 * server header, the body rows with their fee and amount placeholders filled in, the server
 * footer, the user's footer, and a separator. An INIT command is written after the logo, before
 * the body rows and at the end. Any I/O or JSON failure skips the rest and reports the error on
 * the UI thread.
 */
package app.history;

import android.graphics.Bitmap;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;

import app.network.AppToast;
import app.network.BluetoothPrinter;
import app.network.ImageEncoder;

class PrintJobThread extends Thread {
    private final PrintDialogShowListener listener;
    private final String paperSize;
    private final String header;
    private final int width;
    private final long fee;
    private final String footer;

    PrintJobThread(PrintDialogShowListener listener, String paperSize, String header, int width, long fee, String footer) {
        this.listener = listener;
        this.paperSize = paperSize;
        this.header = header;
        this.width = width;
        this.fee = fee;
        this.footer = footer;
    }

    @Override
    public void run() {

        try {
            // This is the socket that PrinterCallback.onConnected stored; it is read from the
            // fragment when the thread runs.
            OutputStream outputStream = this.listener.fragment.socket.getOutputStream();
            if (this.listener.fragment.helper.getPreferences().getBoolean("print_use_logo", false)) {
                Bitmap logoBitmap = this.listener.fragment.helper.getLogo(1);
                if (logoBitmap != null) {
                    // The logo is scaled to 66 for 58 mm paper and to 163 otherwise, and only the
                    // 58 mm version gets its contrast raised.
                    Bitmap scaledLogo = ImageEncoder.scale(logoBitmap, this.paperSize.equals("58mm") ? 66 : 163);
                    if (this.paperSize.equals("58mm")) {
                        scaledLogo = ImageEncoder.adjustContrast(scaledLogo, 20);
                    }
                    try {
                        byte[] logoData = ImageEncoder.toPrintBytes(scaledLogo);
                        outputStream.write(logoData);
                    } catch (Exception e) {
                        this.listener.fragment.activity.runOnUiThread(() -> {
                            this.listener.fragment.helper.getPreferences().edit().remove("print_logo").remove("logo").remove("print_use_logo").apply();
                            AppToast.makeToast(this.listener.fragment.activity, "Logo tidak dapat dicetak!", Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
                        });
                    }
                }
            }
            // INIT follows the logo, so the logo bytes go out before the printer is initialized
            // for text.
            outputStream.write(BluetoothPrinter.PrinterCommands.INIT);
            outputStream.write("\n".getBytes());
            // An empty user header falls back to the stored user name in upper case.
            if (this.header.isEmpty()) {
                String headerFormat = this.width == 58 ? BluetoothPrinter.formatText58(this.listener.fragment.helper.getPreferences().getString("user_name", "").toUpperCase()) : BluetoothPrinter.formatText80(this.listener.fragment.helper.getPreferences().getString("user_name", "").toUpperCase(), false);
                outputStream.write(headerFormat.getBytes());
            } else {
                String headerFormat = this.width == 58 ? BluetoothPrinter.formatText58(this.header) : BluetoothPrinter.formatText80(this.header, false);
                outputStream.write(headerFormat.getBytes());
            }
            outputStream.write("\n".getBytes());
            String dateFormat = this.width == 58 ? BluetoothPrinter.formatText58(this.listener.fragment.transaction.getDate()) : BluetoothPrinter.formatText80(this.listener.fragment.transaction.getDate(), false);
            outputStream.write(dateFormat.getBytes());
            outputStream.write("\n\n".getBytes());
            outputStream.write(BluetoothPrinter.PrinterCommands.ALIGN_CENTER);
            outputStream.write(BluetoothPrinter.PrinterCommands.BOLD_ON);
            String serverHeader = this.width == 58 ? BluetoothPrinter.formatText58(this.listener.fragment.printDetails.getString("header")) : BluetoothPrinter.formatText80(this.listener.fragment.printDetails.getString("header"), true);
            outputStream.write(serverHeader.getBytes());
            outputStream.write(BluetoothPrinter.PrinterCommands.BOLD_OFF);
            outputStream.write("\n\n".getBytes());
            outputStream.write(BluetoothPrinter.PrinterCommands.INIT);
            JSONArray body = this.listener.fragment.printDetails.getJSONArray("body");
            for (int i = 0; i < body.length(); i++) {
                // Two-element rows are label and value pairs, and {FEE}, {AMOUNT} and
                // {TOTAL_AMOUNT} are replaced inside the value. For an amount of 100000 and a fee
                // of 9000, {TOTAL_AMOUNT} becomes the formatted value of 109000. Any other row is
                // printed from its first element alone.
                if (body.getJSONArray(i).length() == 2) {
                    String value = body.getJSONArray(i).getString(1).replace("{FEE}", this.listener.fragment.helper.formatCurrency(this.fee)).replace("{AMOUNT}", this.listener.fragment.helper.formatCurrency(this.listener.fragment.transaction.getAmount())).replace("{TOTAL_AMOUNT}", this.listener.fragment.helper.formatCurrency(this.listener.fragment.transaction.getAmount() + this.fee));
                    String bodyFormat = this.width == 58 ? BluetoothPrinter.formatRow58(body.getJSONArray(i).getString(0), value) : BluetoothPrinter.formatRow80(body.getJSONArray(i).getString(0), value);
                    outputStream.write(bodyFormat.getBytes());
                } else {
                    // Single-text rows are cut to 32 characters on 58 mm paper and 44 on 80 mm; a
                    // 50-character row keeps its first 32 or 44.
                    long textLength = body.getJSONArray(i).getString(0).length();
                    String rowText = this.width == 58 ? BluetoothPrinter.formatText58(body.getJSONArray(i).getString(0).substring(0, textLength > 32 ? 32 : (int) textLength)) : BluetoothPrinter.formatText80(body.getJSONArray(i).getString(0).substring(0, textLength > 44 ? 44 : (int) textLength), false);
                    outputStream.write(rowText.getBytes());
                    outputStream.write("\n".getBytes());
                }
            }
            outputStream.write("\n".getBytes());
            outputStream.write(BluetoothPrinter.PrinterCommands.ALIGN_CENTER);
            // The server footer is printed unconditionally; the user's footer only when it is not
            // empty.
            String footerText = this.width == 58 ? BluetoothPrinter.formatText58(this.listener.fragment.printDetails.getString("footer")) : BluetoothPrinter.formatText80(this.listener.fragment.printDetails.getString("footer"), true);
            outputStream.write(footerText.getBytes());
            outputStream.write("\n\n".getBytes());
            if (!this.footer.isEmpty()) {
                outputStream.write((this.width == 58 ? BluetoothPrinter.formatText58(this.footer) : BluetoothPrinter.formatText80(this.footer, true)).getBytes());
                outputStream.write("\n\n".getBytes());
            }
            outputStream.write("-----".getBytes());
            outputStream.write("\n\n".getBytes());
            outputStream.write(BluetoothPrinter.PrinterCommands.INIT);
        } catch (IOException | JSONException e) {
            // On failure, the printer is disconnected, released and initialized again before the
            // error message is shown.
            this.listener.fragment.activity.runOnUiThread(() -> {
                this.listener.fragment.printer.disconnect();
                this.listener.fragment.printer.release();
                this.listener.fragment.printer.initialize(this.listener.fragment.activity);
                AppToast.makeToast(this.listener.fragment.activity, e.getMessage(), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
            });
        }
    }
}
