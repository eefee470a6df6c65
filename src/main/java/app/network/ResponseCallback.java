/*
 * Handles the outcome of a call sent by ApiRequester and delivers it on the UI thread. Network
 * failures become a fixed connection error message, ten listed 5xx and 52x status codes open the
 * retry sheet, and any other response goes to onSuccess. After onSuccess, a new_token field in a
 * JSON body is stored through ConfigManager.
 */
package app.network;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.EOFException;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.ConfigManager;

import web.id.isipulsa.appkita.R;

class ResponseCallback implements Callback {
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
    public void onFailure(final Call call, final IOException e) {
        // The IOException detail is dropped, so the callback always receives the localized
        // error_connecting text.
        requester.activity.runOnUiThread(() -> callback.onError(requester.appContext.getString(R.string.error_connecting)));
    }

    @Override
    public void onResponse(final Call call, final Response response) throws IOException {
        // peekBody copies the whole body into memory, so it can still be read on the UI thread
        // after the close at the end; Long.MAX_VALUE sets no size cap.
        final ResponseBody body = response.peekBody(Long.MAX_VALUE);

        requester.activity.runOnUiThread(() -> {
            try {
                final String result = body.string();

                // Only these ten codes count as server errors. For example, 503 opens the sheet,
                // while 404, 401 or 505 reaches onSuccess with the body.
                if (response.code() == 500 || response.code() == 501 || response.code() == 502 || response.code() == 503 || response.code() == 504 || response.code() == 520 || response.code() == 521 || response.code() == 522 || response.code() == 523 || response.code() == 524) {
                    requester.showErrorSheet(url, params, callback, requester.activity.getString(R.string.error_not_200));
                } else {
                    // onSuccess runs before the token is stored, so anything it reads from
                    // ConfigManager still holds the previous token.
                    callback.onSuccess(result);
                    try {
                        // Bodies that are not a JSON object are skipped; a token is stored only
                        // when the top-level object has new_token.
                        final JSONObject json = new JSONObject(result);
                        if (json.has("new_token")) {
                            ConfigManager.getInstance(requester.activity).setToken(json.getString("new_token"));
                        }
                    } catch (JSONException ignore) {
                        // ignore it
                    }
                }
            } catch (IOException e) {
                callback.onError(e.getMessage());
            }
        });

        // close can run before the UI lambda does; the lambda reads only the peeked copy.
        response.close();
    }
}
