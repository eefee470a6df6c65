/*
 * Shows a confirmation alert for a forgotten PIN. If the user accepts, it sends a settings request
 * through ApiRequester asking the server to issue a PIN verification code. A listener must be set
 * with setListener before showForgotPin is called. ForgotPinResponseHandler reads the listener
 * field directly to report the outcome, which is why the field is package-visible.
 */
package app.dialog;

import android.app.Activity;
import android.widget.Toast;

import java.util.Map;

import app.config.ConfigManager;

import app.network.ApiRequester;
import app.network.AppToast;

import app.widget.LoadingDialog;

import web.id.isipulsa.appkita.R;

public class ForgotPinDialog {

	private final Activity activity;

	ForgotPinListener listener;

	public ForgotPinDialog(final Activity activity) {
		this.activity = activity;
	}

	/**
	 * Returns this so the call can be chained straight into showForgotPin().
	 */
	public ForgotPinDialog setListener(final ForgotPinListener listener) {
		this.listener = listener;
		return this;
	}

	public void showForgotPin() {
		// Without a listener the outcome could not be reported, so an error toast is shown instead
		// of the alert.
		if (listener != null) {
			// The alert text comes from the server config key forgot_pin_message when present,
			// otherwise from the bundled string resource.
			new AlertBuilder(activity)
					.setTitle(R.string.forgot_pin)
					.setMessage((String) ConfigManager.getInstance(activity)
								.getConfig("forgot_pin_message",
										activity.getString(R.string.forgot_pin_message)))
					.setPositiveButton(R.string.send_verification_code, (dialog, which) -> {
						// The dialog is not cancelable, so the user cannot leave it while the
						// request runs; ForgotPinResponseHandler dismisses it.
						final LoadingDialog progressDialog = new LoadingDialog.LoadingDialogBuilder(activity)
								.setMessage(activity.getString(R.string.please_wait_))
								.setCancelable(false)
								.build();
						progressDialog.show();

						ConfigManager config =
								ConfigManager.getInstance(activity);
						String url = config.buildApiUrl("get");
						Map<String, String> params = config.buildRequestParams();

						// Asks the server to set the request_pin_verification_code setting, with
						// an empty value and refresh turned off.
						params.put("requests[settings][action]",
								"set");
						params.put("requests[settings][key]",
								"request_pin_verification_code");
						params.put("requests[settings][value]",
								"");
						params.put("requests[settings][refresh]",
								"0");

						// Inside this lambda, this is the enclosing ForgotPinDialog, whose
						// listener the handler calls.
						new ApiRequester(activity)
								.request(url, params, new ForgotPinResponseHandler(this, progressDialog));
					})
					.setNegativeButton(R.string.cancel, (dialog, which) -> {

					})
					.show();
		} else {
			AppToast.makeToast(activity, "Event listener is required!",
					Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
		}
	}

	public interface ForgotPinListener {
		void onSuccess(String message);
		void onFailure(String message);
	}

}
