package app.network;

import ab.a0_2;
import ab.c0_2;
import ab.p_2;
import ab.t_2;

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

/**
 * Sends a GET-style request to url with every params entry also sent as a header, and reports
 * through ApiCallback; server errors can open a retry sheet.
 */
public class ApiRequester {
    private CountDownTimer timer;
    /**
     * Taken from the activity in the constructor; used for string lookups off the sheet.
     */
    final Context appContext;
    final Activity activity;

    public interface ApiCallback {
        void onSuccess(String result);
        void onError(String message);
    }

    public ApiRequester(Activity activity) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
    }

    // Uses the client's default certificate and hostname checks
    private static a0_2 createHttpsClient(a0_2 client, String username, String password) {
        // Connect, read and write timeouts are 60 seconds each; the (route, response) callback
        // returns a request carrying an Authorization header built from username and password.
        final a0_2.a_2 builder = client.z();
        builder.d(60, TimeUnit.SECONDS);
        builder.J(60, TimeUnit.SECONDS);
        builder.L(60, TimeUnit.SECONDS);
        builder.a((route, response) -> {
            String credential = p_2.a(username, password);
            return response.f0().i().c("Authorization", credential).a();
        });

        return builder.b();
    }

    private void sendRequest(final String url, final Map params, final ApiCallback callback) {
        // An absent key gives an empty string, but a key mapped to null yields null here.
        final String username = params.containsKey("auth_username") ? (String) params.get("auth_username") : "";
        final String password = params.containsKey("auth_token") ? (String) params.get("auth_token") : "";

        t_2.a_2 mHeaderBuilder = new t_2.a_2();
        // user defined header
        for (final Object entry : params.entrySet()) {
            final Map.Entry<String, String> header = (Map.Entry<String, String>) entry;
            mHeaderBuilder.a(header.getKey(), header.getValue() == null ? "" : header.getValue());
        }

        final c0_2 request = new c0_2.a_2().i(url).f(mHeaderBuilder.b()).a();

        final a0_2 client;
        if (url.contains("https://")) {
            try {
                client = createHttpsClient(new a0_2(), username, password);
            } catch (Exception e) {
                activity.runOnUiThread(() -> callback.onError(e.getMessage()));
                return;
            }
        } else {
            // Same 60-second timeouts and Authorization callback as the HTTPS path, with null
            // credentials replaced by empty strings.
            client = new a0_2.a_2()
                    .d(60, TimeUnit.SECONDS)
                    .J(60, TimeUnit.SECONDS)
                    .L(60, TimeUnit.SECONDS)
                    .a((route, response) -> {
                        String credential = p_2.a(username == null ? "" : username, password == null ? "" : password);
                        return response.f0().i().c("Authorization", credential).a();
                    }).b();
        }

        // ResponseCallback moves its results onto the UI thread itself.
        client.b(request)
                .q(new ResponseCallback(this, callback, url, params));
    }

    public void request(final String url, final Map params, final ApiCallback callback) {
        sendRequest(url, params, callback);
    }

    /**
     * Non-cancelable sheet showing message with "{APP_NAME}" replaced by the app name; Refresh
     * stays disabled until the countdown ends, then repeats the same request.
     */
    final void showErrorSheet(final String url, final Map params, final ApiCallback callback, final String message) {
        final BottomSheetDialog dialog = new BottomSheetDialog(activity,
                R.style.AppBottomSheetDialogTheme);
        final View sheetView = View.inflate(activity, R.layout.error_bottom_sheet_dialog,
                null);
        ((TextView) sheetView.findViewById(R.id.message))
                .setText(message.replace("{APP_NAME}", activity.getString(R.string.app_name)));
        dialog.setContentView(sheetView);

        // Back and outside taps do not close it; only the close or refresh button does.
        dialog.setCancelable(false);

        dialog.setOnShowListener((DialogInterface dialogInterface) -> {
            final BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            final FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).R0(sheetView.getHeight());
            }

            // Replaced by the close listener set below, so only that one runs on a click.
            sheetView.findViewById(R.id.close).setOnClickListener(view -> {
                dialog.dismiss();
                callback.onError(message);
            });

            final MaterialButton refreshBtn = sheetView.findViewById(R.id.buttonRefresh);
            refreshBtn.setEnabled(false);
            // refresh_timeout is in seconds and must be an Integer; the default 11 gives an 11000
            // ms countdown ticking every 1000 ms.
            timer = new RetryTimer(this, ((Integer) ConfigManager.getInstance(activity)
                    .get("refresh_timeout", 11)) * 1000, 1000, refreshBtn);
            timer.start();

            sheetView.findViewById(R.id.close)
                    .setOnClickListener(view -> dialog.dismiss());
            refreshBtn.setOnClickListener(view -> {
                dialog.dismiss();
                // A full new request with the same url, params and callback; another server error
                // opens a new sheet.
                request(url, params, callback);
            });
        });

        // Stops the countdown on any dismissal so it no longer updates the button.
        dialog.setOnDismissListener((DialogInterface dialogInterface) -> {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        });

        dialog.show();
    }
}
