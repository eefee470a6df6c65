/*
 * Debounces edits of the country field: each change cancels the pending timer, and after 500 ms
 * without further edits a CountryClearTask resets the province field. The timer lives on the
 * activity, so it is shared with the province watcher.
 */
package com.w38s;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;

class CountryWatcher implements TextWatcher {
    
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Cancelling the shared timer also drops a pending ProvinceCityTask if the province
        // watcher scheduled the last task.
        if (activity.timer != null) {
            activity.timer.cancel();
        }
    }

    // Debounce: react only after typing has paused for 500 ms
    @Override
    public void afterTextChanged(Editable editable) {
        // A cancelled Timer cannot be reused, so a fresh one is created for each edit.
        activity.timer = new Timer();
        activity.timer.schedule(new CountryClearTask(this, editable), 500);
		
    }
	
	final EditProfileActivity activity;
	
    CountryWatcher(final EditProfileActivity activity) {
		this.activity = activity;
	}
	
	
}
