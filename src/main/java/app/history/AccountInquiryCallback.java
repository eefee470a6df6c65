/*
 * Handles the reply to a send-money check request. When both the overall and the send-money flags
 * succeed and the account name is non-empty, it closes the progress dialog and opens the
 * fragment's confirmation with that name. When the name is empty, it reissues the request two
 * seconds later through requestAccountInquiry with retry set, leaving the dialog open. Any failure
 * flag, JSON error or transport error closes the dialog and shows the message.
 */
package app.history;

import android.os.Handler;

import java.util.Map;
import java.util.Objects;

import app.dialog.ErrorDialogs;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiRequester;

class AccountInquiryCallback implements ApiRequester.ApiCallback {
	final SendMoneyFragment fragment;
	/**
	 * The same request map is passed back on retry, so the inquiry flag added there stays in it
	 * for later steps.
	 */
	final Map params;
	
	AccountInquiryCallback(SendMoneyFragment fragment, Map params) {
		this.fragment = fragment;
		this.params = params;
	}
	
	@Override
	public void onSuccess(String s) {
		try {
			JSONObject mainObj = new JSONObject(s);
			
			if(mainObj.getBoolean("success")) {
				JSONObject sendObj = mainObj.getJSONObject("send_money");
				
				if(sendObj.getBoolean("success")) {
					if(!sendObj.getJSONObject("results").getString("account_name").isEmpty()) {
						fragment.progressDialog.dismiss();
						fragment.showConfirmation(params, sendObj.getJSONObject("results").getString("account_name"));
					} else {
						// account name not resolved yet, ask again with the inquiry flag
						new Handler().postDelayed(() -> {
							fragment.requestAccountInquiry(params, true);
						}, 2000);
					}
				} else {
					fragment.progressDialog.dismiss();
					ErrorDialogs.showError(fragment.activity, sendObj.getString("message"), false);
				}
			} else {
				fragment.progressDialog.dismiss();
				ErrorDialogs.showError(fragment.activity, mainObj.getString("message"), false);
			}
		} catch (JSONException e) {
			fragment.progressDialog.dismiss();
			ErrorDialogs.showError(fragment.activity, Objects.requireNonNull(e.getMessage()), false);
		}
	}
	
	@Override
	public void onError(String s) {
		fragment.progressDialog.dismiss();
		ErrorDialogs.showError(fragment.activity, s, false);
	}
}
