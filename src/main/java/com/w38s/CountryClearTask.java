/*
 * Runs after the country field stops changing: on the UI thread it empties the province field,
 * then offers the province list only when the country is exactly "Indonesia" and removes province
 * suggestions otherwise.
 */
package com.w38s;

import android.text.Editable;

import java.util.TimerTask;

class CountryClearTask extends TimerTask {
	
	@Override
	public void run() {
		// TimerTask runs on the Timer's background thread, so every view change is posted to the
		// UI thread.
		watcher.activity.runOnUiThread(() -> {
				watcher.activity.provinceInput.setText("");
				if (text.toString().equals("Indonesia")) {
					watcher.activity.updateProvinces();
				} else {
					watcher.activity.provinceInput.setAdapter(null);
				}
				
			});
	}
	final CountryWatcher watcher;
	final Editable text;
	CountryClearTask(final CountryWatcher watcher, final Editable editable) {
		this.watcher = watcher;
		this.text = editable;
	}
}
