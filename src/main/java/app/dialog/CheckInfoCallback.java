/*
 * Interprets each reply to a check request sent by CheckInfoHelper.requestCheck and decides
 * whether the helper shows a result, asks again, or hides its panel. The reply's top-level
 * "success" and the "success" of the nested object named by the checker's request name must both
 * be true. A "results" array or a non-empty "result" string then goes to showResult. An empty
 * result repeats requestCheck a second later until the helper's pollCount, which its timer raises
 * about once per second, reaches the limit. Other failures hide the panel and stop the helper's
 * timer.
 */
package app.dialog;

import android.os.Handler;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiRequester;

/**
 * Holds no state of its own; the counter, views, checker and timer all belong to the helper passed
 * in.
 */
class CheckInfoCallback implements ApiRequester.ApiCallback {
    private final CheckoutDialog.CheckInfoHelper helper;

    CheckInfoCallback(CheckoutDialog.CheckInfoHelper checkInfoHelper) {
        this.helper = checkInfoHelper;
    }

    @Override
    public void onError(String message) {
        helper.checkInfo.setVisibility(View.GONE);
        helper.stopTimer();
    }

    @Override
    public void onSuccess(String response) {
        // pollCount is 0 only before start sets it to 1, so a reply for a helper that was never
        // started hides the panel instead of polling.
        if (helper.pollCount != 0) {
            try {
                JSONObject object = new JSONObject(response);
                if (object.getBoolean("success")) {
                    JSONObject checker = object.has(helper.request.getRequestName()) ? object.getJSONObject(helper.request.getRequestName()) : null;
                    if (checker != null) {
                        if (checker.getBoolean("success")) {
                            if (checker.has("results") && checker.get("results") instanceof JSONArray) {
                                helper.showResult(checker.getJSONArray("results"));
                            } else {
                                if (!checker.getString("result").isEmpty()) {
                                    helper.showResult(checker.getString("result"));
                                } else {
                                    // The reply's "timeout" overrides the helper's default of 30.
                                    // Example: with timeout 5, pollCount 6 hides the panel and
                                    // stops the timer, while pollCount 3 asks again.
                                    int pollMax = checker.has("timeout") ? checker.getInt("timeout") : helper.maxPollAttempts;
                                    if (helper.pollCount >= pollMax) {
                                        helper.checkInfo.setVisibility(View.GONE);
                                        helper.stopTimer();
                                    } else {
                                        // Waits one second before the next request; the repeated
                                        // request is answered through a new instance of this
                                        // callback.
                                        new Handler().postDelayed(() -> helper.requestCheck(), 1000);
                                    }
                                }
                            }
                        } else {
                            helper.checkInfo.setVisibility(View.GONE);
                            helper.stopTimer();
                        }
                    } else {
                        helper.checkInfo.setVisibility(View.GONE);
                        helper.stopTimer();
                    }
                } else {
                    helper.checkInfo.setVisibility(View.GONE);
                    helper.stopTimer();
                }
            } catch (JSONException ignored) {
                helper.checkInfo.setVisibility(View.GONE);
                helper.stopTimer();
            }
        } else {
            helper.checkInfo.setVisibility(View.GONE);
            helper.stopTimer();
        }
    }
}
