/*
 * Carries the send-money fragment's events to the rest of SMActivity. A balance goes to the menu
 * item, and a finished transfer shows a toast, then switches to the history tab and reloads it.
 * Offer data is copied into the info fragment, and the account icon opens the activity's contact
 * picker. It holds the activity and both fragments given at construction.
 */
package com.w38s;

import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONException;
import org.json.JSONObject;

import app.history.HistoryFragment;
import fragment.InfoFragment;
import app.history.SendMoneyFragment;

import app.network.AppToast;

class SMTabListener implements SendMoneyFragment.Listener
{
	final SMActivity activity;
	final HistoryFragment historyFragment;
	final InfoFragment infoFragment;

	SMTabListener(SMActivity activity, HistoryFragment historyFragment, InfoFragment infoFragment)
	{
		this.activity = activity;
		this.historyFragment = historyFragment;
		this.infoFragment = infoFragment;
	}

	@Override
	public void onBalanceUpdated(String balance)
	{ 
		// The menu item is null until SMActivity creates its options menu, so a balance arriving
		// earlier is dropped.
		if (activity.menuItem != null)
		{
			activity.menuItem.setTitle(balance);
		}
	}

	@Override
	public void onTransferCompleted(int txId, String message)
	{
		// The toast text is the message passed in.
		AppToast.makeToast(activity.baseContext, message, Toast.LENGTH_SHORT, AppToast.TYPE_SUCCESS).show();

		// switch to the history tab and refresh it
		activity.tabLayout.selectTab(activity.tabLayout.getTabAt(1));

		historyFragment.reload();
	}

	@Override
	public void onInfoLoaded(JSONObject offerData)
	{
		// The setters run in order; if any key is missing, its getter throws, and the remaining
		// setters and update() are skipped with no message shown.
		try
		{
			infoFragment.setBanks(offerData.getJSONObject("banks"));
			infoFragment.setMin(offerData.getLong("min"));
			infoFragment.setMax(offerData.getLong("max"));
			infoFragment.setFee(offerData.getLong("fee"));
			infoFragment.setAmountLimit(offerData.getString("amount_limit"));
			infoFragment.setAccountLimit(offerData.getString("account_limit"));
			infoFragment.setOperationalTime(offerData.getJSONObject("operational_time"));
			infoFragment.setTos(offerData.getJSONObject("tos"));
			infoFragment.update();
		}
		catch (JSONException ex){}
	}

	@Override
	public void onAccountIconClicked(TextInputEditText inputView)
	{
		// Only the picked contact's number is written into the input. The name and photo are
		// ignored.
		activity.showContactPicker(inputView, (String phone, String name, String photoUri) -> {

				activity.setTextAndSelect(inputView, phone);
		});
	}
}
