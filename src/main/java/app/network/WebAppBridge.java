/*
 * Object handed to a WebView, whose @JavascriptInterface methods let page scripts read app details
 * and stored location, open native screens, and show native toasts and dialogs. WebView calls
 * these methods on a background thread, so every UI change goes through runOnUiThread; activity
 * launches and preference access run directly. Location is shared through the preference keys
 * "latitude" and "longitude": setLatLong writes them and the getters read them back. getFavorites
 * reads the favorites table that AppDatabaseHelper creates.
 */
package app.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.BlogSinglePostActivity;
import com.w38s.DepositDetailsActivity;
import com.w38s.ExitActivity;
import com.w38s.LoginActivity;
import com.w38s.ProductDetailsActivity;
import com.w38s.TransactionDetailsActivity;

import app.builder.BaseDialogBuilder;

import org.json.JSONArray;

import app.config.ConfigManager;

import web.id.isipulsa.appkita.R;

public class WebAppBridge {
    /**
     * Cached once and used only by openURL. The other methods call ConfigManager.getInstance again
     * each time.
     */
    private final ConfigManager config;

    private final Activity activity;

    public WebAppBridge(Activity newActivity) {
        activity = newActivity;

        config = ConfigManager.getInstance(activity);
    }

    @JavascriptInterface
    public String getAppPackageName() {
        return activity.getPackageName();
    }

    @JavascriptInterface
    public String getAppVersionName() {
        // Hard-coded rather than read from the package manager, so these values can differ from
        // the installed build's own version name and code.
        return "25.06.08";
    }

    @JavascriptInterface
    public int getAppVersionCode() {
        return 250608;
    }

    @JavascriptInterface
    public void productDetailsPage(int voucherId) {
        Intent intent = new Intent(activity, ProductDetailsActivity.class);
        // Every detail page receives its numeric id under the same "id" extra key.
        intent.putExtra("id", voucherId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void blogSinglePostPage(int id) {
        Intent intent = new Intent(activity, BlogSinglePostActivity.class);
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void depositDetailsPage(int id) {
        Intent intent = new Intent(activity, DepositDetailsActivity.class);
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void transactionDetailsPage(int id) {
        Intent intent = new Intent(activity, TransactionDetailsActivity.class);
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void loginPage() {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    @JavascriptInterface
    public String getLatitude() {
        // Returns an empty string until setLatLong has stored a value.
        return ConfigManager.getInstance(activity).getPreferences().getString("latitude", "");
    }

    @JavascriptInterface
    public String getLongitude() {
        return ConfigManager.getInstance(activity).getPreferences().getString("longitude", "");
    }

    /**
     * Called by page scripts with the device position; stored for buildRequestParams and the
     * getters above.
     */
    @JavascriptInterface
    public void setLatLong(double latitude, double longitude) {
        // Values are stored as String.valueOf text, for example -6.2 becomes "-6.2". apply updates
        // the in-memory preferences at once, so the getters see the new values straight away.
        ConfigManager.getInstance(activity).getPreferences().edit()
                .putString("latitude", String.valueOf(latitude))
                .putString("longitude", String.valueOf(longitude))
                .apply();
    }

    @JavascriptInterface
    public void openURL(String url) {
        // The url is resolved before handleUrl chooses the target: an in-app screen, a web page or
        // another app.
        config.handleUrl(config.resolveUrl(url));
    }

    @JavascriptInterface
    public void orderPage(String orderId) {
        // Unlike the detail pages, the order id is passed as a String. Each overload below adds
        // one more extra, and extras an overload omits are simply absent from the intent.
        Intent intent = ConfigManager.getInstance(activity).createOrderIntent();
        intent.putExtra("id", orderId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void orderPage(String orderId, int providerId) {
        Intent intent = ConfigManager.getInstance(activity).createOrderIntent();
        intent.putExtra("id", orderId);
        intent.putExtra("provider_id", providerId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void orderPage(String orderId, int providerId, String phone) {
        Intent intent = ConfigManager.getInstance(activity).createOrderIntent();
        intent.putExtra("id", orderId);
        intent.putExtra("provider_id", providerId);
        intent.putExtra("phone", phone);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void orderPage(String orderId, int providerId, String phone, String customerId) {
        Intent intent = ConfigManager.getInstance(activity).createOrderIntent();
        intent.putExtra("id", orderId);
        intent.putExtra("provider_id", providerId);
        intent.putExtra("phone", phone);
        intent.putExtra("customer_id", customerId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    @SuppressLint("Range")
    public String getFavorites() {
        JSONArray favorites = new JSONArray();
        // Opens a new helper and database on every call; the first call on an old install can
        // therefore run onCreate or onUpgrade.
        SQLiteDatabase db = new AppDatabaseHelper(activity).getReadableDatabase();
        // Sorts by last_order ascending, then by id descending among equal values. For example,
        // rows (id 1, last_order 5), (2, 0) and (3, 0) come back as 3, 2, 1.
        Cursor c = db.rawQuery("select * from favorites order by last_order, id desc", null);
        // The loop runs exactly count times, so an empty table returns "[]" without reading the
        // cursor.
        int count = c.getCount();
        c.moveToFirst();

        for (int i = 0; i < count; i++) {
            // Only voucher_id is returned, as a JSON array of ints such as "[12,7]". Duplicate
            // vouchers are kept.
            favorites.put(c.getInt(c.getColumnIndex("voucher_id")));
            c.moveToNext();
        }

        c.close();
        db.close();

        return favorites.toString();
    }

    @JavascriptInterface
    public void showAlert(final String title, final String message) {
        // The dialog cannot be cancelled, so only the close button dismisses it; the empty click
        // handler relies on the default dismissal.
        activity.runOnUiThread(() -> new BaseDialogBuilder(activity)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.close, (dialog, which) -> {
                })
                .show());
    }

    @JavascriptInterface
    public void showBottomSheetDialog(final String header, final String content) {
        // The two-argument form always lets the sheet be dismissed.
        showBottomSheetDialog(header, content, true);
    }

    @JavascriptInterface
    public void showBottomSheetDialog(final String header, final String content, final boolean dismissable) {
        activity.runOnUiThread(() -> {
            @SuppressLint("InflateParams") View dialogView = View.inflate(activity, R.layout.webapp_bottomsheetdialog, null);
            final ImageButton closeBtn = dialogView.findViewById(R.id.close);
            ((TextView) dialogView.findViewById(R.id.title)).setText(header);
            WebView messageView = dialogView.findViewById(R.id.webView);
            // Links inside the inserted content cannot navigate away.
            messageView.setWebViewClient(new BridgeWebViewClient(WebAppBridge.this));
            // content is inserted into the body as raw HTML. The asset base URL lets the
            // @font-face rule load the font from the app's assets.
            messageView.loadDataWithBaseURL("file:///android_asset/",
                    "<!DOCTYPE html>" +
                            "<html>" +
                            "<head>" +
                            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>" +
                            "<link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\">" +
                            "<style type=\"text/css\">" +
                            "@font-face{font-family: 'AvenirNextRoundedStd-Demi'; src: url('file:///android_asset/fonts/AvenirNextRoundedStd-Demi.ttf');}" +
                            "body{font-family: 'AvenirNextRoundedStd-Demi';}" +
                            "</style>" +
                            "</head>" +
                            "<body>" +
                            content +
                            "</body>" +
                            "</html>", "text/html", "UTF-8", null);

            BottomSheetDialog dialog = new BottomSheetDialog(activity);
            // When dismissable is false, back presses and outside taps are ignored, and the close
            // button calls ExitActivity.launchFresh instead of dismissing.
            dialog.setCancelable(dismissable);
            dialog.setContentView(dialogView);
            dialog.setOnShowListener(dialogInterface -> {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    // The view's height is known only once the dialog is shown, hence this
                    // listener. Setting the peek height to that height opens the sheet fully
                    // rather than partly.
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(dialogView.getHeight());
                }
                closeBtn.setOnClickListener(v -> {
                    if (dismissable)
                        d.dismiss();
                    else
                        ExitActivity.launchFresh(activity);
                });
            });

            dialog.show();
        });
    }

    @JavascriptInterface
    public void showToast(String type, String text) {
        activity.runOnUiThread(() -> {
            // type must match exactly, so "Success" or any unknown value falls through to the
            // default style.
            switch (type) {
                case "success":
                    AppToast.makeToast(activity, text, Toast.LENGTH_SHORT, AppToast.TYPE_SUCCESS).show();
                    break;
                case "error":
                    AppToast.makeToast(activity, text, Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
                    break;
                case "warning":
                    AppToast.makeToast(activity, text, Toast.LENGTH_SHORT, AppToast.TYPE_WARNING).show();
                    break;
                case "info":
                    AppToast.makeToast(activity, text, Toast.LENGTH_SHORT, AppToast.TYPE_INFO).show();
                    break;
                default:
                    AppToast.makeToast(activity, text, Toast.LENGTH_SHORT, AppToast.TYPE_DEFAULT).show();
                    break;
            }
        });
    }

    @JavascriptInterface
    public void showAlert(final String title, final String message, final String icon) {
        activity.runOnUiThread(() -> {
            // The four-argument form gives a colored header with an icon. "info" and any
            // unrecognized icon value share the info style.
            @SuppressLint("InflateParams") View dialogView = View.inflate(activity, R.layout.dialog_error, null);
            RelativeLayout header = dialogView.findViewById(R.id.header);
            ((TextView) dialogView.findViewById(R.id.title)).setText(title);
            // The layout's own footer and button are hidden, leaving only the builder's close
            // button to dismiss the dialog.
            dialogView.findViewById(R.id.footer).setVisibility(View.GONE);
            ImageView iconImg = dialogView.findViewById(R.id.icon);
            switch (icon) {
                case "success":
                    header.setBackgroundColor(activity.getResources().getColor(R.color.success));
                    iconImg.setImageResource(R.drawable.ic_check_black_24dp);
                    break;
                case "warning":
                    header.setBackgroundColor(activity.getResources().getColor(R.color.warning));
                    iconImg.setImageResource(R.drawable.ic_warning_black_24dp);
                    break;
                case "error":
                    header.setBackgroundColor(activity.getResources().getColor(R.color.danger));
                    iconImg.setImageResource(R.drawable.ic_close_black_24dp);
                    break;
                case "info":
                default:
                    header.setBackgroundColor(activity.getResources().getColor(R.color.info));
                    iconImg.setImageResource(R.drawable.ic_info_outline_black_24dp);
                    break;
            }
            ((TextView) dialogView.findViewById(R.id.message)).setText(message);
            dialogView.findViewById(R.id.button).setVisibility(View.GONE);
            new BaseDialogBuilder(activity)
                    .setView(dialogView)
                    .setCancelable(false)
                    .setPositiveButton(R.string.close, (dialog, which) -> {
                    })
                    .show();
        });
    }
}
