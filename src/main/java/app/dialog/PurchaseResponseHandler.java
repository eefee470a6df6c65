/*
 * Handles the server's answer to an order submitted from ProductChoicesDialog. A successful reply
 * is checked for three outcomes in order: a non-zero transaction_id opens the transaction details
 * screen, a redirect_url is passed to ConfigManager.handleUrl, and a message array becomes a
 * toast. If none of the three is present, the same order is resubmitted after five seconds with
 * the loading dialog still up, and this repeats. A response that arrives after the owner's
 * progressDialog is cleared is ignored.
 */
package app.dialog;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.w38s.TransactionDetailsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ConfigManager;

import app.network.ApiRequester;
import app.network.AppToast;

class PurchaseResponseHandler implements ApiRequester.ApiCallback {

    PurchaseResponseHandler(final ProductChoicesDialog owner,
                            final ConfigManager configManager,
                            final String url,
                            final ProductChoicesDialog.ChoicesAdapter.Choice choice) {
        this.owner = owner;
        this.configManager = configManager;
        this.url = url;
        this.choice = choice;
    }

    /**
     * The url and the choice are kept so that a retry can call submitOrder with exactly the same
     * request.
     */
    final ProductChoicesDialog owner;
    final ConfigManager configManager;
    final String url;
    final ProductChoicesDialog.ChoicesAdapter.Choice choice;

    @Override
    public void onError(String error) {
        // A network error closes only the loading dialog and leaves the sheet open, so the user
        // can try again.
        owner.progressDialog.dismiss();
        AppToast.makeToast(owner.activity, error, Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
    }

    @Override
    public void onSuccess(String response) {
        try {
            JSONObject result = new JSONObject(response);
            if (result.getBoolean("success")) {
                // Each optional key has a default (empty url, null message, zero id), and these
                // defaults decide the branch taken below.
                final String redirectUrl = result.has("redirect_url") ?
                        result.getString("redirect_url") : "";
                final JSONArray message = result.has("message") ?
                        result.getJSONArray("message") : null;
                final int transactionId = result.has("transaction_id") ?
                        result.getInt("transaction_id") : 0;
                // Returning here when dismissProgress has already run also ends the retry loop,
                // because the resubmission branch below is never reached.
                if (owner.progressDialog == null) return;
                if (transactionId != 0) {
                    owner.progressDialog.dismiss();
                    owner.bottomSheetDialog.dismiss();
                    Intent intent = new Intent(owner.activity, TransactionDetailsActivity.class);
                    intent.putExtra("id", transactionId);
                    owner.activity.startActivity(intent);
                } else if (!redirectUrl.isEmpty()) {
                    owner.progressDialog.dismiss();
                    owner.bottomSheetDialog.dismiss();
                    configManager.handleUrl(redirectUrl);
                } else if (message != null) {
                    owner.progressDialog.dismiss();
                    owner.bottomSheetDialog.dismiss();
                    // Index 0 of the message array is the toast text and index 1 is the toast type
                    // passed to AppToast.
                    AppToast.makeToast(owner.activity, message.getString(0), Toast.LENGTH_SHORT, message.getInt(1)).show();
                } else {
                    // Nothing to show yet: submit the order again after five seconds.
                    new Handler(Looper.getMainLooper()).postDelayed(() ->
                                    owner.activity.runOnUiThread(() ->
                                            owner.submitOrder(url, choice)),
                            5000);
                }
            } else {
                // A failure reply closes only the loading dialog and shows the server's message,
                // leaving the sheet open for another choice.
                if (owner.progressDialog == null) return;
                owner.progressDialog.dismiss();
                AppToast.makeToast(owner.activity,
                        result.getString("message"),
                        Toast.LENGTH_SHORT,
                        AppToast.TYPE_ERROR).show();
            }
        } catch (JSONException e) {
            // Parse errors are reported the same way, unless the progress dialog was already
            // cleared.
            if (owner.progressDialog == null) return;
            owner.progressDialog.dismiss();
            AppToast.makeToast(owner.activity, e.getMessage(), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
        }
    }
}
