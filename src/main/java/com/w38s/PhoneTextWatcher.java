/*
 * Debounces edits of the phone field: each change cancels the owner's pending timer, and 400 ms
 * after the last edit the formatted number goes to matchProvider.
 */
package com.w38s;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;
import java.util.TimerTask;

class PhoneTextWatcher implements TextWatcher {

    final OrderActivityV2 owner;

    PhoneTextWatcher(OrderActivityV2 owner) {
        this.owner = owner;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (owner.debounceTimer != null) {
            owner.debounceTimer.cancel();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(final Editable s) {
        // A preset provider schedules no timer.
        if (owner.hasPresetProvider && owner.selectedProvider != 0) {
            return;
        }

        owner.debounceTimer = new Timer();
        owner.debounceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, so the match is posted to the UI thread.
                owner.runOnUiThread(() -> owner.matchProvider(owner.formatPhone(s.toString())));
            }
        }, 400);
    }
}
