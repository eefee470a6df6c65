/*
 * Sends GET requests with OkHttp in which every entry of the params map becomes a request header,
 * then hands the asynchronous reply to ResponseCallback. ResponseCallback either reports to the
 * ApiCallback or, for certain server errors, calls showErrorSheet. The error sheet counts down
 * with a RetryTimer before its retry button is enabled, and a retry calls request again with the
 * same url, params and callback. The timer field is shared between the sheet's show and dismiss
 * listeners so that a dismissed sheet stops its countdown.
 */
package app.network;

import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.config.ConfigManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import web.id.isipulsa.appkita.R;

public class ApiRequester {
    /**
     * Countdown of the error sheet currently shown; started in the show listener, and cancelled
     * and cleared in the dismiss listener.
     */
    private CountDownTimer timer;
    /**
     * Application context, read by ResponseCallback to look up the connection error text.
     */
    final Context appContext;
    /**
     * Package-private so ResponseCallback can post results to the UI thread and open the error
     * sheet through it.
     */
    final Activity activity;

    /**
     * Receives the body text on success or a message on error; every call made in these files
     * arrives on the UI thread.
     */
    public interface ApiCallback {
        void onSuccess(String result);
        void onError(String message);
    }

    public ApiRequester(Activity activity) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
    }

    // Uses the client's default certificate and hostname checks
    private static OkHttpClient createHttpsClient(OkHttpClient client, String username, String password) {
        // newBuilder keeps the passed client's settings, then all three timeouts are overridden
        // with 60 seconds.
        final OkHttpClient.Builder builder = client.newBuilder();
        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);
        // OkHttp calls the authenticator only after an authentication challenge (401) and resends
        // the same request with a Basic Authorization header built from these credentials.
        builder.authenticator((route, response) -> {
            String credential = Credentials.basic(username, password);
            return response.request().newBuilder().header("Authorization", credential).build();
        });

        return builder.build();
    }

    private void sendRequest(final String url, final Map params, final ApiCallback callback) {
        // Missing auth keys give empty strings; a key mapped to null gives null.
        final String username = params.containsKey("auth_username") ? (String) params.get("auth_username") : "";
        final String password = params.containsKey("auth_token") ? (String) params.get("auth_token") : "";

        Headers.Builder headerBuilder = new Headers.Builder();
        // user defined header
        for (final Object entry : params.entrySet()) {
            // Keys and values must be Strings; any other type throws ClassCastException when the
            // entry is read.
            final Map.Entry<String, String> header = (Map.Entry<String, String>) entry;
            headerBuilder.addUnsafeNonAscii(header.getKey(), header.getValue() == null ? "" : header.getValue());
        }

        final Request request = new Request.Builder().url(url).headers(headerBuilder.build()).build();

        final OkHttpClient client;
        if (url.contains("https://")) {
            try {
                client = createHttpsClient(new OkHttpClient(), username, password);
            } catch (Exception e) {
                // A failure while building the client is reported on the UI thread, and no request
                // is sent.
                activity.runOnUiThread(() -> callback.onError(e.getMessage()));
                return;
            }
        } else {
            // Same 60-second timeouts and Basic authenticator as the https branch, but null
            // credentials are mapped to empty strings here.
            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .authenticator((route, response) -> {
                        String credential = Credentials.basic(username == null ? "" : username, password == null ? "" : password);
                        return response.request().newBuilder().header("Authorization", credential).build();
                    }).build();
        }

        // enqueue runs the call off the UI thread; ResponseCallback keeps url and params so the
        // error sheet can repeat the identical request.
        client.newCall(request)
                .enqueue(new ResponseCallback(this, callback, url, params));
    }

    public void request(final String url, final Map params, final ApiCallback callback) {
        sendRequest(url, params, callback);
    }

    /**
     * Builds a non-cancelable sheet whose text has {APP_NAME} replaced by the app name; close
     * reports the message to onError, and retry resends the request once the countdown ends.
     */
    final void showErrorSheet(final String url, final Map params, final ApiCallback callback, final String message) {
        final BottomSheetDialog dialog = new BottomSheetDialog(activity,
                R.style.AppBottomSheetDialogTheme);
        final View sheetView = View.inflate(activity, R.layout.error_bottom_sheet_dialog,
                null);
        ((TextView) sheetView.findViewById(R.id.message))
                .setText(message.replace("{APP_NAME}", activity.getString(R.string.app_name)));
        dialog.setContentView(sheetView);

        // Back press and outside taps cannot dismiss it, so only the close and retry buttons end
        // the sheet.
        dialog.setCancelable(false);

        dialog.setOnShowListener((DialogInterface dialogInterface) -> {
            final BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            final FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                // The peek height equals the inflated view's measured height, so the sheet opens
                // showing all of its content.
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(sheetView.getHeight());
            }

            sheetView.findViewById(R.id.close).setOnClickListener(view -> {
                dialog.dismiss();
                callback.onError(message);
            });

            final MaterialButton refreshBtn = sheetView.findViewById(R.id.buttonRefresh);
            refreshBtn.setEnabled(false);
            // refresh_timeout is read in seconds with a default of 11 and must be an Integer; with
            // 11 the timer runs 11000 ms and ticks every 1000 ms.
            timer = new RetryTimer(this, ((Integer) ConfigManager.getInstance(activity)
                    .getConfig("refresh_timeout", 11)) * 1000, 1000, refreshBtn);
            timer.start();

            // Dismissing first fires the dismiss listener, which cancels this timer; a further
            // server error then opens a fresh sheet.
            refreshBtn.setOnClickListener(view -> {
                dialog.dismiss();
                request(url, params, callback);
            });
        });

        dialog.setOnDismissListener((DialogInterface dialogInterface) -> {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        });

        dialog.show();
    }
}
