package app.network;

import ab.e0_2;
import ab.e_2;
import ab.f0_2;
import ab.f_2;

import java.io.EOFException;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.ConfigManager;

import web.id.isipulsa.appkita.R;

/**
 * Completion handler for ApiRequester; every callback it makes runs on the activity's UI thread.
 */
class ResponseCallback implements f_2 {
    final ApiRequester requester;
    final ApiRequester.ApiCallback callback;
    final String url;
    final Map params;

    ResponseCallback(final ApiRequester requester, final ApiRequester.ApiCallback callback,
                     final String url, final Map params) {
        this.requester = requester;
        this.callback = callback;
        this.url = url;
        this.params = params;
    }

    @Override
    public void a(final e_2 call, final IOException e) {
        // The IOException text is dropped; the user sees the error_connecting string.
        requester.activity.runOnUiThread(() -> callback.onError(requester.appContext.getString(R.string.error_connecting)));
    }

    @Override
    public void b(final e_2 call, final e0_2 response) throws EOFException {
        final f0_2 body = response.b0(Long.MAX_VALUE);

        requester.activity.runOnUiThread(() -> {
            try {
                final String result = body.S();

                // Only these 5xx codes open the retry sheet; any other status, 4xx included,
                // reaches onSuccess with the raw body.
                if (response.S() == 500 || response.S() == 501 || response.S() == 502 || response.S() == 503 || response.S() == 504 || response.S() == 520 || response.S() == 521 || response.S() == 522 || response.S() == 523 || response.S() == 524) {
                    requester.showErrorSheet(url, params, callback, requester.activity.getString(R.string.error_not_200));
                } else {
                    // Runs before a new_token is saved, so the callback still sees the old token.
                    callback.onSuccess(result);
                    try {
                        // Bodies that are not a JSON object are ignored here; only a top-level
                        // "new_token" replaces the stored token.
                        final JSONObject json = new JSONObject(result);
                        if (json.has("new_token")) {
                            final ConfigManager mConfig = ConfigManager.getInstance(requester.activity);
                            mConfig.setToken(json.getString("new_token"));
                        }
                    } catch (JSONException ignore) {
                        // ignore it
                    }
                }
            } catch (IOException e) {
                // Reading the body failed; its message, possibly null, goes to onError.
                callback.onError(e.getMessage());
            }
        });

        response.close();
    }
}
