package app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.navigation.NavigationView;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;
import com.w38s.utils.ImagePreference;

import app.config.Account;
import app.config.ConfigManager;
import app.dialog.AlertBuilder;
import app.dialog.PinDialog;
import app.network.ApiRequester;
import app.network.AppToast;
import app.widget.LoadingDialog;

import e.b_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

/**
 * Settings screen built from a server-supplied section list. Built-in sections ("pin", "print",
 * "security") are mixed with server-defined categories. Values of server-defined items live on the
 * server and are saved through saveSetting under their "key".
 */
public class PrintSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Marker type for saveSetting's last argument; every caller in these files passes null.
     */
    interface SettingSaveCallback {
    }

    d.c_2 imagePickerLauncher;
    Activity activity;
    ConfigManager prefs;
    Account account;
    JSONArray settingsOrder;
    ApiRequester apiClient;
    ImagePreference logoPreference;

    /**
     * settings is the JSON text of the section list. If it is null or cannot be parsed,
     * settingsOrder stays null, and onCreatePreferences then fetches the list and account from the
     * server instead of building at once.
     */
    public PrintSettingsFragment(Activity activity, Account account, String settings) {
        this.activity = activity;
        this.prefs = ConfigManager.getInstance(getContext());
        this.apiClient = new ApiRequester(activity);
        this.account = account;
        if (settings != null) {
            try {
                this.settingsOrder = new JSONArray(settings);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used only through initPreferenceValue for the print header and footer. A list shows the
     * label at the value's index; a value with no entry (index below 0) gives "". Always returns
     * true.
     */
    Preference.OnPreferenceChangeListener changeListener = (pref, value) -> {
        String stringValue = value.toString();
        if (pref instanceof ListPreference) {
            ListPreference preference = (ListPreference) pref;
            int mValueIndex = preference.R0(stringValue);
            pref.A0(mValueIndex >= 0 ? preference.S0()[mValueIndex].toString() : "");
        } else if (pref instanceof EditTextPreference) {
            pref.A0(stringValue);
        }
        return true;
    };

    /**
     * Runs the shared listener once with the string stored under this preference's key in the
     * default shared preferences, so the text matches what is saved before any edit. A missing key
     * gives "".
     */
    private void initPreferenceValue(Preference preference) {
        preference.w0(changeListener);
        changeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(activity).getString(preference.o(), ""));
    }

    /**
     * PNG is lossless, so the quality 100 has no effect. Base64.DEFAULT wraps output into lines,
     * so whatever decodes the stored "logo" string must accept line breaks.
     */
    private String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] bytes = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * The setting must carry "key", "title", "enable", "summary" and "defaultValue". A missing one
     * throws JSONException, which aborts buildScreen. "pinVerification" and "refreshOnChange" are
     * optional and default to false. An empty summary leaves none set.
     */
    private void addCheckBoxPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        CheckBoxPreference temporary = new CheckBoxPreference(activity);
        String settingId = setting.getString("key");
        temporary.t0("custom_set_" + settingId);
        temporary.D0(setting.getString("title"));
        temporary.n0(setting.getBoolean("enable"));
        if (!setting.getString("summary").isEmpty()) {
            temporary.A0(setting.getString("summary"));
        }
        applyPreferenceDefaults(temporary, setting);
        temporary.r0(false);
        temporary.x0(preference -> {
            // The server holds the value. The local "custom_set_" entry is removed here and again
            // after every save, so no copy of it is kept on the device.
            prefs.getPreferences().edit().remove(temporary.o()).apply();
            return false;
        });

        boolean pinVerification = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshOnChange = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");

        // The new state is shown immediately, before any PIN or server reply. If the PIN dialog is
        // cancelled or the server refuses the change, the preference is reset to the setting's
        // defaultValue, not to the state it had before.
        temporary.w0((pre, value) -> {
            temporary.K0((Boolean) value);
            if (pinVerification) {
                new PinDialog(activity)
                        .setListener(new CheckBoxVerifyCallback(this, temporary, settingId, setting, value, refreshOnChange, pre))
                        .showDialog();
            } else {
                saveSetting(temporary, settingId, setting, value.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.K0(temporary);
    }

    private void addDropDownPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        // A list with no items is not added at all.
        if (setting.getJSONArray("items").length() == 0) return;
        DropDownPreference temporary = new DropDownPreference(activity);
        String settingId = setting.getString("key");
        temporary.t0("custom_set_" + settingId);
        temporary.D0(setting.getString("title"));
        temporary.Q0(temporary.B());

        if (!setting.getString("summary").isEmpty()) {
            temporary.A0(setting.getString("summary"));
        }

        temporary.n0(setting.getBoolean("enable"));
        applyPreferenceDefaults(temporary, setting);
        temporary.r0(false);
        temporary.x0(preference -> {
            prefs.getPreferences().edit().remove(temporary.o()).apply();
            return false;
        });
        boolean pinVerification = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshOnChange = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");
        // Same flow as the checkbox: show the chosen value, then ask for a PIN if required, then
        // save.
        temporary.w0((pre, value) -> {
            temporary.Z0(value.toString());
            if (pinVerification) {
                new PinDialog(activity)
                        .setListener(new DropDownVerifyCallback(this, temporary, settingId, setting, value, refreshOnChange, pre))
                        .showDialog();
            } else {
                saveSetting(temporary, settingId, setting, value.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.K0(temporary);
    }

    private void addEditTextPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        EditTextPreference temporary = new EditTextPreference(activity);
        String settingId = setting.getString("key");
        temporary.t0("custom_set_" + settingId);
        temporary.D0(setting.getString("title"));
        temporary.Q0(setting.getString("title"));
        temporary.n0(setting.getBoolean("enable"));

        if (!setting.getString("summary").isEmpty()) {
            temporary.A0(setting.getString("summary"));
        }

        applyPreferenceDefaults(temporary, setting);
        temporary.r0(false);
        temporary.x0(preference -> {
            prefs.getPreferences().edit().remove(temporary.o()).apply();
            return false;
        });

        boolean pinVerification = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshOnChange = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");

        // The typed text is shown first. On cancel or refusal it falls back to defaultValue.
        temporary.w0((pre, value) -> {
            temporary.T0(value.toString());
            if (pinVerification) {
                new PinDialog(activity)
                        .setListener(new EditTextVerifyCallback(this, temporary, settingId, setting, value, refreshOnChange, pre))
                        .showDialog();
            } else {
                saveSetting(temporary, settingId, setting, value.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.K0(temporary);
    }

    private void loadAccountSettings() {
        // Non-cancelable, so the screen cannot be used until the combined request returns.
        final LoadingDialog buildDialog = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        buildDialog.show();
        Map<String, String> params = prefs.buildRequestParams();
        // One request fetches both the account details and the section list ("settings" with
        // action "get").
        params.put("requests[0]", "account_details");
        params.put("requests[settings][action]", "get");
        apiClient.request(prefs.buildApiUrl("get"), params, new ApiRequester.Listener() {
            @Override
            public void onError(String message) {
                buildDialog.dismiss();
                try {
                    // The screen is built even when the network fails, using settingsOrder as it
                    // stands; null becomes the default order.
                    buildScreen();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(String resp) {
                buildDialog.dismiss();
                try {
                    JSONObject root = new JSONObject(resp);
                    if (root.getBoolean("success")) {
                        JSONObject acc = root.getJSONObject("account_details");
                        account = Account.fromJson(acc.getJSONObject("results"));
                        // The section list is optional in the reply. If it is missing or
                        // unsuccessful, the previous settingsOrder is kept.
                        if (root.has("settings") && root.getJSONObject("settings").getBoolean("success")) {
                            settingsOrder = root.getJSONObject("settings").getJSONArray("results");
                        }
                        buildScreen();
                    } else {
                        try {
                            buildScreen();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply still produces a screen from the current state.
                    try {
                        buildScreen();
                    } catch (JSONException e1) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void addListPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        // An empty item list means the preference is skipped, as in addDropDownPreference.
        if (setting.getJSONArray("items").length() == 0) return;
        ListPreference temporary = new ListPreference(activity);
        String settingId = setting.getString("key");
        temporary.t0("custom_set_" + settingId);
        temporary.D0(setting.getString("title"));
        temporary.Q0(temporary.B());

        if (!setting.getString("summary").isEmpty()) {
            temporary.A0(setting.getString("summary"));
        }

        temporary.n0(setting.getBoolean("enable"));
        applyPreferenceDefaults(temporary, setting);
        temporary.r0(false);
        temporary.x0(preference -> {
            prefs.getPreferences().edit().remove(temporary.o()).apply();
            return false;
        });
        boolean pinVerification = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshOnChange = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");
        temporary.w0((pre, value) -> {
            temporary.Z0(value.toString());
            if (pinVerification) {
                new PinDialog(activity)
                        .setListener(new ListVerifyCallback(this, temporary, settingId, setting, value, refreshOnChange, pre))
                        .showDialog();
            } else {
                saveSetting(temporary, settingId, setting, value.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.K0(temporary);
    }

    /**
     * Unlike the single-choice lists, an empty item list still adds this preference.
     * "defaultValue" is a comma-separated list of selected values.
     */
    private void addMultiSelectPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        MultiSelectListPreference temporary = new MultiSelectListPreference(activity);
        String settingId = setting.getString("key");
        temporary.t0("custom_set_" + settingId);
        temporary.D0(setting.getString("title"));
        temporary.Q0(temporary.B());

        if (!setting.getString("summary").isEmpty()) {
            temporary.A0(setting.getString("summary"));
        }

        temporary.n0(setting.getBoolean("enable"));
        applyPreferenceDefaults(temporary, setting);
        temporary.r0(false);
        temporary.x0(preference -> {
            prefs.getPreferences().edit().remove(temporary.o()).apply();
            return false;
        });
        boolean pinVerification = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshOnChange = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");
        temporary.w0((pre, value) -> {
            Set<String> values = (Set<String>) value;
            temporary.W0(values);
            // The selection is copied in the set's iteration order. An empty selection gives a
            // zero-length array.
            String arr[] = new String[values.size()];
            int i = 0;
            for (String sValue : values) {
                arr[i] = sValue;
                i++;
            }
            if (pinVerification) {
                new PinDialog(activity)
                        .setListener(new MultiSelectVerifyCallback(this, temporary, settingId, setting, value, refreshOnChange, pre))
                        .showDialog();
            } else {
                saveSetting(
                        temporary,
                        settingId,
                        setting,
                        qb.e_2.c(arr, ","),
                        "",
                        refreshOnChange,
                        null
                );
            }
            return false;
        });
        category.K0(temporary);
    }

    private void addPinSection(PreferenceScreen screen) {
        addPinPreferences(screen);
    }

    /**
     * Both entries only open PIN screens; nothing is stored from here.
     */
    private void addPinPreferences(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.C0(R.string.pin);
        category.r0(false);
        screen.K0(category);
        Preference preference = new Preference(activity);
        preference.C0(R.string.pin_trx);
        preference.r0(false);
        preference.x0(p -> {
            activity.startActivity(new Intent(activity, PinTrxActivity.class));
            return false;
        });
        category.K0(preference);
        Preference preference3 = new Preference(activity);
        preference3.C0(R.string.pin_app);
        preference3.r0(false);
        preference3.x0(p -> {
            activity.startActivity(new Intent(activity, PinAppActivity.class));
            return false;
        });
        category.K0(preference3);
    }

    private void addPrintSection(PreferenceScreen screen) {
        PreferenceCategory printCategory = new PreferenceCategory(activity);
        printCategory.C0(R.string.print_receipt);
        printCategory.r0(false);
        screen.K0(printCategory);
        ListPreference mod = new ListPreference(activity);
        mod.t0("print_size");
        mod.C0(R.string.paper_size);
        // "58mm" is the default when nothing is stored. The selected index assumes "58mm" comes
        // first in getPaperSizes; any other stored size selects index 1.
        String size = prefs.getPreferences().getString("print_size", "58mm");
        mod.A0(size);
        mod.X0(prefs.getPaperSizes());
        mod.Y0(prefs.getPaperSizes());
        mod.P0(R.string.paper_size);
        mod.a1(size.equals("58mm") ? 0 : 1);
        mod.r0(false);
        printCategory.K0(mod);
        logoPreference = new ImagePreference(activity);
        ImagePreference imagePreference = logoPreference;
        imagePreference.D0(getString(R.string.logo));
        imagePreference.r0(false);
        Bitmap bm = prefs.getLogo(1);
        // The summary reads "used" only when a logo exists and "print_use_logo" is set. Without a
        // logo it always reads "not used", whatever the flag says.
        if (bm != null) {
            imagePreference.setImage(bm, false);
            if (prefs.getPreferences().getBoolean("print_use_logo", false)) {
                imagePreference.A0(getString(R.string.used));
            } else {
                imagePreference.A0(getString(R.string.not_used));
            }
        } else {
            imagePreference.setImage(null, false);
            imagePreference.A0(getString(R.string.not_used));
        }
        // One menu dialog per section build, reused on every tap. Item visibility is recomputed
        // before each show.
        NavigationView bg = (NavigationView) View.inflate(activity, R.layout.preference_logo_menu, null);
        Menu logoMod = bg.getMenu();
        AlertBuilder logoDLog = new AlertBuilder(activity);
        logoDLog.A(true);
        logoDLog.u(bg);
        AlertDialog logoDialog = logoDLog.a();
        logoMod.findItem(R.id.menu1).setOnMenuItemClickListener((MenuItem item) -> {
            logoDialog.dismiss();
            // Picking an image is always offered. The result arrives in the launcher registered in
            // onCreatePreferences.
            imagePickerLauncher.a("image/*");
            return true;
        });
        logoMod.findItem(R.id.menu2).setOnMenuItemClickListener((MenuItem item) -> {
            // Removing the logo also clears the use flag, so the flag is never left on without an
            // image.
            prefs.getPreferences()
                    .edit()
                    .remove("logo")
                    .remove("print_use_logo")
                    .apply();
            logoDialog.dismiss();
            imagePreference.setSummaryText(SpannableString.valueOf(getString(R.string.not_used)), true);
            imagePreference.setImage(null, true);
            return true;
        });
        logoMod.findItem(R.id.menu3).setOnMenuItemClickListener((MenuItem i) -> {
            prefs.getPreferences().edit().putBoolean("print_use_logo", true).apply();
            logoDialog.dismiss();
            imagePreference.setSummaryText(SpannableString.valueOf(getString(R.string.used)), true);
            return true;
        });
        logoMod.findItem(R.id.menu4).setOnMenuItemClickListener((MenuItem m) -> {
            prefs.getPreferences().edit().remove("print_use_logo").apply();
            logoDialog.dismiss();
            imagePreference.setSummaryText(SpannableString.valueOf(getString(R.string.not_used)), true);
            return true;
        });
        // Only offer remove/use/don't-use when a logo is set, and only the option that changes the state
        logoPreference.x0(p -> {
            // The summary text doubles as state. Example: with a logo and summary "used", the menu
            // shows pick, remove and don't-use. With a logo and "not used", it shows pick, remove
            // and use.
            boolean drawable = imagePreference.getImage() != null;
            logoMod.findItem(R.id.menu2).setVisible(drawable);
            logoMod.findItem(R.id.menu3).setVisible(drawable);
            logoMod.findItem(R.id.menu4).setVisible(drawable);
            if (imagePreference.z() != null && imagePreference.z().toString().equals(getString(R.string.used))) {
                logoMod.findItem(R.id.menu3).setVisible(false);
                logoMod.findItem(R.id.menu4).setVisible(drawable);
            } else {
                logoMod.findItem(R.id.menu3).setVisible(drawable);
                logoMod.findItem(R.id.menu4).setVisible(false);
            }
            logoDialog.show();
            return false;
        });
        printCategory.K0(imagePreference);
        EditTextPreference header = new EditTextPreference(activity);
        header.t0("print_header");
        header.C0(R.string.header);
        header.P0(R.string.header);
        // These keys are read both from prefs.getPreferences() and, in initPreferenceValue, from
        // the default shared preferences.
        header.A0(prefs.getPreferences().getString("print_header", ""));
        header.r0(false);
        initPreferenceValue(header);
        printCategory.K0(header);
        EditTextPreference footer = new EditTextPreference(activity);
        footer.t0("print_footer");
        footer.Q0(getString(R.string.footer));
        footer.D0(getString(R.string.footer));
        footer.A0(prefs.getPreferences().getString("print_footer", ""));
        footer.r0(false);
        initPreferenceValue(footer);
        printCategory.K0(footer);
        SwitchPreferenceCompat forms = new SwitchPreferenceCompat(activity);
        forms.t0("print_show_form");
        forms.D0(getString(R.string.show_settings));
        forms.A0(getString(R.string.help_print_message));
        forms.r0(false);
        printCategory.K0(forms);
    }

    /**
     * Every change sends the full security state, not just the changed field. option is the OTP
     * method; verify goes out as login_notify "1"/"0"; scanner goes out as password_verify
     * "yes"/"no". The preference is disabled until a reply or error arrives. A failed save is only
     * reported; the shown state is left as chosen.
     */
    private void updateSecurity(Preference preference, String option, boolean verify, boolean scanner) {
        preference.n0(false);
        Map<String, String> params = prefs.buildRequestParams();
        params.put("otp", option);
        params.put("login_notify", verify ? "1" : "0");
        params.put("password_verify", scanner ? "yes" : "no");
        apiClient.request(prefs.buildApiUrl("update-security"), params, new ApiRequester.Listener() {

            @Override
            public void onError(String message) {
                preference.n0(true);
                AppToast.makeToast(getContext(), message, 0, AppToast.TYPE_ERROR).show();
            }

            @Override
            public void onResponse(String response) {
                preference.n0(true);
                try {
                    JSONObject o = new JSONObject(response);
                    if (!o.getBoolean("success")) {
                        AppToast.makeToast(getContext(), o.getString("message"), 0, AppToast.TYPE_ERROR).show();
                    }
                } catch (JSONException e) {
                    AppToast.makeToast(getContext(), e.getMessage(), 0, AppToast.TYPE_ERROR).show();
                }
            }
        });
    }

    private void addSecuritySection(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.C0(R.string.security);
        category.r0(false);
        screen.K0(category);
        Preference passwordPreference = new Preference(activity);
        passwordPreference.C0(R.string.password);
        passwordPreference.z0(R.string.change_password);
        passwordPreference.r0(false);
        passwordPreference.x0(p -> {
            activity.startActivity(new Intent(activity, PasswordActivity.class));
            return false;
        });
        category.K0(passwordPreference);
        String oldStr = getString(R.string.otp_to_sms);
        // For one host only the label wording changes; the stored value stays "sms".
        String sms = prefs.getHost2().equals("reseller.example") ?
                getString(R.string.otp_to_sms).replace("SMS", "WhatsApp") :
                oldStr;
        // keys and values align by index, so label i describes value i. Example: value "sms" is at
        // index 1 and shows the second label.
        String[] keys = {
                getString(R.string.otp_to_email),
                sms,
                getString(R.string.otp_disabled)
        };
        String[] values = {
                "email",
                "sms",
                "none"
        };
        ListPreference otpPreference = new ListPreference(activity);
        otpPreference.t0("pref_otp");
        otpPreference.C0(R.string.otp_label);
        otpPreference.P0(R.string.otp_label);
        // A null or empty OTP method from the account is shown as "none".
        otpPreference.Z0(account.getSecurity().getOtpMethod() != null && !account.getSecurity().getOtpMethod().isEmpty() ? account.getSecurity().getOtpMethod() : "none");
        otpPreference.A0(keys[Arrays.asList(values).indexOf(otpPreference.V0())]);
        otpPreference.r0(false);
        otpPreference.X0(keys);
        otpPreference.Y0(values);
        category.K0(otpPreference);
        SwitchPreference verify2FAPreference = new SwitchPreference(activity);
        verify2FAPreference.t0("pref_login_notify");
        verify2FAPreference.C0(R.string.login_notify);
        verify2FAPreference.r0(false);
        verify2FAPreference.z0(R.string.login_notify_label);
        verify2FAPreference.m0(account.getSecurity().isLoginNotify());
        verify2FAPreference.K0(verify2FAPreference.J0());
        category.K0(verify2FAPreference);
        SwitchPreference verifyOrderPreference = new SwitchPreference(activity);
        verifyOrderPreference.t0("pref_order_verify");
        verifyOrderPreference.C0(R.string.order_verify_title);
        verifyOrderPreference.r0(false);
        verifyOrderPreference.z0(R.string.order_verify_label);
        verifyOrderPreference.m0(account.getSecurity().isOrderVerify());
        verifyOrderPreference.K0(verifyOrderPreference.J0());
        category.K0(verifyOrderPreference);
        otpPreference.w0((pre, value) -> {
            otpPreference.Z0(value.toString());
            otpPreference.A0(keys[Arrays.asList(values).indexOf(value.toString())]);
            // The server holds these values, so the local entry under the key is dropped.
            prefs.getPreferences().edit().remove(otpPreference.o()).apply();
            // The other two switches' current states go along, because the request replaces all
            // three at once.
            updateSecurity(otpPreference, otpPreference.V0(), verify2FAPreference.J0(), verifyOrderPreference.J0());
            return false;
        });
        verify2FAPreference.w0((pre, value) -> {
            verify2FAPreference.K0((Boolean) value);
            prefs.getPreferences().edit().remove(verify2FAPreference.o()).apply();
            updateSecurity(verify2FAPreference, otpPreference.V0(), verify2FAPreference.J0(), verifyOrderPreference.J0());
            return false;
        });
        verifyOrderPreference.w0((pre, value) -> {
            verifyOrderPreference.K0((Boolean) value);
            prefs.getPreferences().edit().remove(verifyOrderPreference.o()).apply();
            updateSecurity(verifyOrderPreference, otpPreference.V0(), verify2FAPreference.J0(), verifyOrderPreference.J0());
            return false;
        });
    }

    // Puts the entries and default value from the server's setting description into the preference
    final void applyPreferenceDefaults(Preference preference, JSONObject setting) throws JSONException {
        // A null setting changes nothing.
        if (setting == null) return;
        // DropDownPreference extends ListPreference, so this branch must be tested before the
        // ListPreference one or drop-downs would be handled as plain lists.
        if (preference instanceof DropDownPreference) {
            DropDownPreference dropdown = (DropDownPreference) preference;
            JSONArray items = setting.getJSONArray("items");
            // An empty item list returns early and leaves the entries and value untouched.
            if (items.length() == 0) return;
            String[] entries = new String[items.length()];
            String[] entryValues = new String[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject data = items.getJSONObject(i);
                entries[i] = data.getString("label");
                entryValues[i] = data.getString("value");
            }
            dropdown.X0(entries);
            dropdown.Y0(entryValues);
            dropdown.Z0(setting.getString("defaultValue"));
        } else if (preference instanceof SwitchPreference) {
            SwitchPreference switchPreference = (SwitchPreference) preference;
            switchPreference.m0(setting.getBoolean("defaultValue"));
            switchPreference.K0(setting.getBoolean("defaultValue"));
        } else if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference switchPreference = (CheckBoxPreference) preference;
            switchPreference.m0(setting.getBoolean("defaultValue"));
            switchPreference.K0(setting.getBoolean("defaultValue"));
        } else if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            JSONArray items = setting.getJSONArray("items");
            if (items.length() <= 0) return;
            String[] entries = new String[items.length()];
            String[] entryValues = new String[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject data = items.getJSONObject(i);
                entries[i] = data.getString("label");
                entryValues[i] = data.getString("value");
            }
            list.X0(entries);
            list.Y0(entryValues);
            list.Z0(setting.getString("defaultValue"));
        } else if (preference instanceof MultiSelectListPreference) {
            MultiSelectListPreference multi = (MultiSelectListPreference) preference;
            JSONArray items = setting.getJSONArray("items");
            // Example: "a,b" becomes {"a","b"}. An empty defaultValue becomes {""}, a set holding
            // one empty string, not an empty set.
            Set<String> values = new HashSet<>(Arrays.asList(setting.getString("defaultValue").split(",")));
            String[] entries = new String[items.length()];
            String[] entryValues = new String[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject data = items.getJSONObject(i);
                entries[i] = data.getString("label");
                entryValues[i] = data.getString("value");
            }
            multi.U0(entries);
            multi.V0(entryValues);
            multi.W0(values);
        } else if (preference instanceof EditTextPreference) {
            EditTextPreference editText = (EditTextPreference) preference;
            editText.T0(setting.getString("defaultValue"));
        }
    }

    /**
     * name is the setting's server key. pin is "" when no PIN was asked. With refresh, a blocking
     * dialog is shown and the whole screen is rebuilt after a successful reply. Without refresh,
     * only the preference (which may be null) is disabled while the request runs.
     */
    final void saveSetting(Preference preference, String name, JSONObject data, String value, String pin, boolean refresh, SettingSaveCallback callback) {
        final LoadingDialog builder = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        if (refresh) {
            builder.show();
        } else if (preference != null) {
            preference.n0(false);
        }
        Map<String, String> params = prefs.buildRequestParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", name);
        params.put("requests[settings][value]", value);
        params.put("requests[settings][pin]", pin);
        params.put("requests[settings][refresh]", refresh ? "1" : "0");
        apiClient.request(prefs.buildApiUrl("get"), params, new ApiRequester.Listener() {
            @Override
            public void onError(String message) {
                // The local "custom_set_" copy is removed on both outcomes, so the server stays
                // the only holder of the value.
                prefs.getPreferences().edit().remove("custom_set_" + name).apply();
                if (refresh) {
                    builder.dismiss();
                } else {
                    if (preference != null)
                        preference.n0(true);
                }
                AppToast.makeToast(getContext(), message, 0, AppToast.TYPE_ERROR).show();
            }

            @Override
            public void onResponse(String response) {
                prefs.getPreferences().edit().remove("custom_set_" + name).apply();
                if (refresh) {
                    builder.dismiss();
                } else {
                    if (preference != null)
                        preference.n0(true);
                }
                try {
                    final JSONObject root = new JSONObject(response);
                    // Two levels of success: "success" at the top is for the request as a whole,
                    // and settings."success" is for this one change.
                    if (root.getBoolean("success")) {
                        if (root.has("settings")) {
                            if (root.getJSONObject("settings").getBoolean("success")) {
                                if (root.getJSONObject("settings").has("results")) {
                                    // A reply may carry a new section list, which the next
                                    // buildScreen uses.
                                    settingsOrder = root.getJSONObject("settings").getJSONArray("results");
                                }
                                if (root.getJSONObject("settings").has("message") && !root.getJSONObject("settings").getString("message").isEmpty()) {
                                    AppToast.makeToast(getContext(), root.getJSONObject("settings").getString("message"), 0, AppToast.TYPE_SUCCESS).show();
                                }
                            } else {
                                if (preference != null) {
                                    // A refused change resets the preference to the defaultValue
                                    // in data.
                                    applyPreferenceDefaults(preference, data);
                                }
                                if (root.getJSONObject("settings").has("message") && !root.getJSONObject("settings").getString("message").isEmpty()) {
                                    AppToast.makeToast(getContext(), root.getJSONObject("settings").getString("message"), 0, AppToast.TYPE_ERROR).show();
                                }
                            }
                        }
                        // The rebuild happens whenever the request succeeded, even if the change
                        // itself was refused.
                        if (refresh)
                            buildScreen();
                    } else {
                        AppToast.makeToast(getContext(), root.getString("message"), 0, AppToast.TYPE_ERROR).show();
                    }
                } catch (JSONException e) {
                    AppToast.makeToast(getContext(), e.getMessage(), 0, AppToast.TYPE_ERROR).show();
                }
            }
        });
    }

    private void addSwitchPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        SwitchPreference temporary = new SwitchPreference(activity);
        String settingId = setting.getString("key");
        temporary.t0("custom_set_" + settingId);
        temporary.D0(setting.getString("title"));
        temporary.n0(setting.getBoolean("enable"));

        if (!setting.getString("summary").isEmpty()) {
            temporary.A0(setting.getString("summary"));
        }

        applyPreferenceDefaults(temporary, setting);
        temporary.r0(false);
        temporary.x0(preference -> {
            prefs.getPreferences().edit().remove(temporary.o()).apply();
            return false;
        });
        boolean pinVerification = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshOnChange = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");
        temporary.w0((pre, value) -> {
            temporary.K0((Boolean) value);
            if (pinVerification) {
                new PinDialog(activity)
                        .setListener(new SwitchVerifyCallback(this, temporary, settingId, setting, value, refreshOnChange, pre))
                        .showDialog();
            } else {
                saveSetting(temporary, settingId, setting, value.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.K0(temporary);
    }

    /**
     * Not stored anywhere. "defaultValue" holds the address handed to prefs.handleUrl, and "key"
     * is not read.
     */
    private void addUrlPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        Preference temporary = new Preference(activity);
        temporary.D0(setting.getString("title"));
        temporary.n0(setting.getBoolean("enable"));
        if (!setting.getString("summary").isEmpty()) {
            temporary.A0(setting.getString("summary"));
        }
        temporary.r0(false);
        String url = setting.getString("defaultValue");
        temporary.x0(preference -> {
            prefs.handleUrl(url);
            return false;
        });
        category.K0(temporary);
    }

    // Built-in sections the list does not name are appended at the end; a "_" prefix hides one
    public void buildScreen() throws JSONException {
        // Default order when none was given or fetched. "display" has no case below; it is only
        // recorded as listed.
        if (settingsOrder == null) {
            settingsOrder = new JSONArray()
                    .put("display")
                    .put("pin")
                    .put("print")
                    .put("security");
        }
        PreferenceScreen root = s();
        root.S0();
        List<String> sections = new ArrayList<>();
        for (int i = 0; i < settingsOrder.length(); i++) {
            // String entries name built-in sections; object entries describe a server category
            // with its items. Entries of any other kind are ignored.
            if (settingsOrder.get(i) instanceof String) {
                sections.add(settingsOrder.getString(i));
                switch (settingsOrder.getString(i)) {
                    case "pin":
                        addPinSection(root);
                        break;
                    case "print":
                        addPrintSection(root);
                        break;
                    case "security":
                        addSecuritySection(root);
                        break;
                }
            } else if (settingsOrder.get(i) instanceof JSONObject) {
                JSONObject category = settingsOrder.getJSONObject(i);
                PreferenceCategory group = new PreferenceCategory(activity);
                group.D0(category.getString("title"));
                group.n0(category.getBoolean("enable"));
                group.r0(false);
                root.K0(group);
                JSONArray items = category.getJSONArray("items");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    // Items with an unknown "type" are skipped silently.
                    switch (item.getString("type")) {
                        case "url":
                            addUrlPreference(group, item);
                            break;
                        case "switch":
                            addSwitchPreference(group, item);
                            break;
                        case "checkbox":
                            addCheckBoxPreference(group, item);
                            break;
                        case "list":
                            addListPreference(group, item);
                            break;
                        case "multiSelectList":
                            addMultiSelectPreference(group, item);
                            break;
                        case "editText":
                            addEditTextPreference(group, item);
                            break;
                        case "dropDown":
                            addDropDownPreference(group, item);
                            break;
                    }
                }
            }
        }
        // Built-in sections missing from the list are appended in this order. Example: ["print",
        // "_pin"] builds print, hides pin and appends security. An unknown name such as "display"
        // only marks itself as listed.
        if (!sections.contains("pin") && !sections.contains("_pin"))
            addPinSection(root);
        if (!sections.contains("print") && !sections.contains("_print"))
            addPrintSection(root);
        if (!sections.contains("security") && !sections.contains("_security"))
            addSecuritySection(root);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Picked image is stored at 320px width for printing and shown at 252px
        imagePickerLauncher = registerForActivityResult(new b_2(), uri -> {
            // A cancelled pick delivers null and changes nothing.
            if (uri != null) {
                try {
                    Bitmap original = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                    // Width and height keep the image's aspect ratio. Example: a 1000x500 image
                    // gives ratio 2.0, so b1 is 252x126 and b2 is 320x160.
                    float ratio = (float) original.getWidth() / original.getHeight();
                    Bitmap b1 = Bitmap.createScaledBitmap(original, 252, Math.round(252 / ratio), false);
                    Bitmap b2 = Bitmap.createScaledBitmap(original, 320, Math.round(320 / ratio), false);
                    // Only the 320-wide copy is stored. Choosing a new logo also turns its use on.
                    prefs.getPreferences().edit().putBoolean("print_use_logo", true).putString("logo", encodeBitmap(b2)).apply();
                    logoPreference.setSummaryText(SpannableString.valueOf(getString(R.string.used)), true);
                    logoPreference.setImage(b1, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // The launcher is registered first, because activity-result launchers must be registered
        // while the fragment is being created.
        setPreferencesFromResource(R.xml.preferences, s);
        // Without both the section list and the account, the screen waits for the server.
        // Otherwise it is built at once.
        if (settingsOrder == null || account == null) {
            loadAccountSettings();
        } else {
            try {
                buildScreen();
            } catch (JSONException e) {
                // A malformed section list makes the screen unusable, so it is closed.
                AppToast.makeToast(activity, e.getMessage(), 0, AppToast.TYPE_ERROR).show();
                activity.onBackPressed();
            }
        }
    }
}
