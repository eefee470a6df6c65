/*
 * Completes or abandons a drop-down change that needs a PIN. The fragment's drop-down listener
 * builds this with the chosen entry value and passes it to the PIN dialog. A PIN sends that value
 * through saveSetting together with the PIN. A cancel puts the preference back to the setting's
 * described default and its entries.
 */
package app.fragments;

import androidx.preference.DropDownPreference;
import androidx.preference.Preference;

import app.dialog.PinDialog;

import org.json.JSONException;
import org.json.JSONObject;

class DropDownVerifyCallback implements PinDialog.PinListener {
    final PrintSettingsFragment fragment;
    final DropDownPreference preference;
    final String key;
    final JSONObject setting;
    final Object value;
    final boolean refresh;
    final Preference changedPreference;

    DropDownVerifyCallback(
            PrintSettingsFragment fragment,
            DropDownPreference preference,
            String key,
            JSONObject setting,
            Object value,
            boolean refresh,
            Preference changedPreference
    ) {
        this.fragment = fragment;
        this.preference = preference;
        this.key = key;
        this.setting = setting;
        this.value = value;
        this.refresh = refresh;
        this.changedPreference = changedPreference;
    }

    @Override
    public void onCancel(PinDialog dialog) {
        try {
            // In the fragment's code, changedPreference and preference are the same drop-down. A
            // parse failure here is only logged.
            fragment.applyPreferenceDefaults(changedPreference, setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.dismissDialog();
    }

    @Override
    public void onPinEntered(PinDialog dialog, String pin) {
        // The dialog closes first. The chosen entry value is sent as a string with the entered
        // PIN.
        dialog.dismissDialog();
        fragment.saveSetting(
                preference,
                key,
                setting,
                value.toString(),
                pin,
                refresh,
                null
        );
    }
}
