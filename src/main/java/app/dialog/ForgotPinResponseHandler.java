/*
 * Turns the server reply to a PIN verification request into exactly one call on the owning
 * dialog's listener, and closes the loading dialog first in every case. onSuccess is reached only
 * when both the top-level success flag and the nested settings success flag are true. Every other
 * shape of reply, including malformed JSON, ends in onFailure.
 */
package app.dialog;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiRequester;

import app.widget.LoadingDialog;

class ForgotPinResponseHandler implements ApiRequester.ApiCallback {

    final ForgotPinDialog owner;
    final LoadingDialog loadingDialog;

    ForgotPinResponseHandler(final ForgotPinDialog owner,
                             final LoadingDialog loadingDialog) {
        this.owner = owner;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void onError(final String errorMessage) {
        loadingDialog.dismiss();
        owner.listener.onFailure(errorMessage);
    }

    @Override
    public void onSuccess(final String responseBody) {
        // The loading dialog is dismissed before parsing, so the spinner also closes when the JSON
        // is malformed.
        loadingDialog.dismiss();
        try {
            JSONObject result
                    = new JSONObject(responseBody);
            // On a top-level failure the server's message is reported; if that key is missing,
            // getString throws and the catch reports the parse error instead.
            if (result.getBoolean("success")) {
                if (result.has("settings")) {
                    if (result.getJSONObject("settings").getBoolean("success")) {
                        if (result.getJSONObject("settings").has("message")) {
                            owner.listener.onSuccess(result.getJSONObject("settings").getString("message"));
                        } else {
                            // Fallback text used when a successful settings result carries no
                            // message of its own.
                            owner.listener.onSuccess("Silakan masukkan kode verifikasi yang telah kami kirim ke email kamu.");
                        }
                    } else {
                        // A failed settings result without a message is reported to onFailure as
                        // an empty string.
                        owner.listener.onFailure(result.getJSONObject("settings").has("message") ? result.getJSONObject("settings").getString("message") : "");
                    }
                } else {
                    owner.listener.onFailure("No configuration file!");
                }
            } else {
                owner.listener.onFailure(result.getString("message"));
            }
        } catch (JSONException e) {
            // Any JSON problem, such as a missing success key, reaches onFailure with the
            // exception's text.
            owner.listener.onFailure(e.getMessage());
        }
    }
}
