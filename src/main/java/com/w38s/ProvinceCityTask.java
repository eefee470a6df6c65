/*
 * Runs after the province field stops changing: it clears the city field and its suggestions,
 * then, only for country "Indonesia", looks the typed province up and loads its cities. Otherwise
 * it marks no province as selected.
 */
package com.w38s;

import android.text.Editable;

import java.util.TimerTask;

class ProvinceCityTask extends TimerTask {
	final ProvinceWatcher watcher;
	final Editable text;

	ProvinceCityTask(final ProvinceWatcher watcher, final Editable editable) {
		this.watcher = watcher;
		this.text = editable;
	}
	@Override
	public void run() {
		watcher.activity.runOnUiThread(() -> {
				// Clearing the city happens first, so a changed province never keeps an old city.
				watcher.activity.cityInput.setText("");
				watcher.activity.cityInput.setAdapter(null);
				if (watcher.activity.countryInput.getText().toString().equals("Indonesia")) {
					// This is -1 for a name not in the list, and updateCities then offers no
					// cities.
					watcher.activity.selectedProvince = watcher.activity.provinceNames.indexOf(text.toString());
					watcher.activity.updateCities();
				} else {
					watcher.activity.selectedProvince = -1;
				}
			});
	}
}
