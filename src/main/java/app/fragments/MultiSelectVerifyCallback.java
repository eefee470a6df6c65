package app.fragments;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import app.dialog.PinDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PIN step for a server-stored multi-select setting. preference is the one saved after a PIN.
 * changedPreference is the one reset when the dialog is cancelled. value is the selected set, sent
 * comma-separated, as the save without a PIN sends it.
 */
class MultiSelectVerifyCallback implements PinDialog.PinListener {
    final PrintSettingsFragment fragment;
    final MultiSelectListPreference preference;
    final String key;
    final JSONObject setting;
    final Object value;
    final boolean refresh;
    final Preference changedPreference;

    MultiSelectVerifyCallback(
            PrintSettingsFragment fragment,
            MultiSelectListPreference preference,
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
            fragment.applyPreferenceDefaults(changedPreference, setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.dismissDialog();
    }

    @Override
    public void onPinEntered(PinDialog dialog, String pin) {
        // The dialog closes first. The save then carries the entered PIN and no callback.
        dialog.dismissDialog();
        fragment.saveSetting(
                preference,
                key,
                setting,
                String.join(",", (java.util.Set<String>) value),
                pin,
                refresh,
                null
        );
    }
}
