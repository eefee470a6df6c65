/*
 * Parses the first account and send-money reply and spreads it over the fragment. It stores the
 * balance and the send-money limits, fee, bank map and branch map, then reports the balance and an
 * info bundle to the listener. It then either reveals the form and wires its listeners, or shows
 * the server's message instead. The "powered by" image is loaded through PoweredByImageCallback,
 * which the fragment keeps. Errors only show a dialog, and the progress bar is hidden only when
 * the overall flag succeeds.
 */
package app.history;

import android.content.Intent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;
import com.w38s.VerificationsActivity;

import java.util.Objects;

import app.dialog.ErrorDialogs;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiRequester;

import web.id.isipulsa.appkita.R;

class AccountLoadCallback implements ApiRequester.ApiCallback {
	final SendMoneyFragment fragment;
	
	AccountLoadCallback(SendMoneyFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onSuccess(String s) {
		try {
			JSONObject mainObj = new JSONObject(s);
			
			if(mainObj.getBoolean("success")) {
				JSONObject smObj = mainObj.getJSONObject("send_money");
				fragment.root.findViewById(R.id.progressBar).setVisibility(View.GONE);
				
				JSONObject accObj = mainObj.getJSONObject("account").getJSONObject("results");
				// An unavailable send money may carry its message alone, without results.
				JSONObject sendObj = smObj.optJSONObject("results");
				
				// The balance comes from the separate account block, so it is stored even when
				// send money is unavailable.
				fragment.balance = accObj.getLong("balance");
				if(sendObj != null) {
					fragment.minAmount = sendObj.getLong("min");
					fragment.maxAmount = sendObj.getLong("max");
					fragment.fee = sendObj.getLong("fee");
					fragment.banks = sendObj.getJSONObject("banks");
					// Any other branches value, such as an array, becomes an empty object, because
					// setupListeners returns early while branches is null.
					if(sendObj.get("branches") instanceof JSONObject)
						fragment.branches = sendObj.getJSONObject("branches");
					else fragment.branches = new JSONObject();
				}
				
				if(fragment.listener != null) {
					fragment.listener.onBalanceUpdated(accObj.getString("balance_str"));
				}
				// The info bundle is built only when results exist; amount_limit and account_limit
				// are passed on as strings, and the other values are passed as they were stored
				// above.
				if(fragment.listener != null && sendObj != null) {
					JSONObject jsonLoad = new JSONObject();
					jsonLoad.put("banks", fragment.banks);
					jsonLoad.put("min", fragment.minAmount);
					jsonLoad.put("max", fragment.maxAmount);
					jsonLoad.put("fee", fragment.fee);
					jsonLoad.put("amount_limit", sendObj.getString("amount_limit"));
					jsonLoad.put("account_limit", sendObj.getString("account_limit"));
					jsonLoad.put("operational_time", sendObj.getJSONObject("operational_time"));
					jsonLoad.put("tos", sendObj.getJSONObject("info").getJSONObject("tos"));
					
					fragment.listener.onInfoLoaded(jsonLoad);
				}
				
				if(smObj.getBoolean("success")) {
					fragment.root.findViewById(R.id.content).setVisibility(View.VISIBLE);
					
					((TextView) fragment.root.findViewById(R.id.title)).setText(sendObj.getJSONObject("info").getJSONObject("powered").getString("title")); // Powered by
					Picasso.get().load(fragment.config.appendThemeParam(sendObj.getJSONObject("info").getJSONObject("powered").getString("image")))
							.into(fragment.poweredByTarget = new PoweredByImageCallback(this));
					// setupListeners needs banks and branches, which were set above from these
					// same results.
					fragment.setupListeners();
				} else {
					TextView info = fragment.root.findViewById(R.id.info);
					info.setText(smObj.getString("message"));
					info.setVisibility(View.VISIBLE);
					info.startAnimation(AnimationUtils.loadAnimation(fragment.activity, R.anim.slide_down));
					
					// A message containing "verifikasi" in any letter case also reveals a link
					// button that opens VerificationsActivity with verify set to true.
					if(smObj.getString("message").toLowerCase().contains("verifikasi")) {
						MaterialButton verifyButton = fragment.root.findViewById(R.id.link);
						verifyButton.setOnClickListener(v -> fragment.startActivity(new Intent(fragment.activity, VerificationsActivity.class).putExtra("verify", true)));
						verifyButton.setVisibility(View.VISIBLE);
					}
				}
			} else {
				ErrorDialogs.showError(fragment.activity, mainObj.getString("message"), false);
			}
		} catch (JSONException ex) {
			ErrorDialogs.showError(fragment.activity, Objects.requireNonNull(ex.getMessage()), false);
		}
	}
	
	@Override
	public void onError(String s) {
		ErrorDialogs.showError(fragment.activity, s, false);
	}
}
