/*
 * Builds a settings screen from built-in sections (PIN, receipt printing, security) and from
 * server-described categories. Items in those categories become checkbox, switch, list, drop-down,
 * multi-select, text or link preferences. The layout follows settingsOrder, which is either passed
 * in as a JSON string or fetched along with the account by loadAccountSettings; buildScreen
 * rebuilds the whole screen from it whenever it changes. A change to a server item is shown at
 * once and then sent by saveSetting, after a PIN dialog when the item asks for one; a rejected
 * change resets the item to its described default. Security choices go through updateSecurity,
 * while print options are kept in local preferences.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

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

public class PrintSettingsFragment extends PreferenceFragmentCompat {

    interface SettingSaveCallback {
    }

    /**
     * Registered at the top of onCreatePreferences, before any section is built. Registration is
     * only allowed before the fragment is started, and the logo menu launches this launcher.
     */
    ActivityResultLauncher<String> imagePickerLauncher;
    Activity activity;
    ConfigManager prefs;
    Account account;
    /**
     * Ordered list that drives buildScreen. String entries name built-in sections; object entries
     * describe a server category with an items array. It stays null until a valid list is passed
     * in or loaded. A successful save may replace it with fresh results.
     */
    JSONArray settingsOrder;
    ApiRequester apiClient;
    /**
     * Recreated by addPrintSection on every build. The logo menu and the picker callback update
     * whichever instance was built last.
     */
    ImagePreference logoPreference;

    /**
     * A null or unparsable settings string leaves settingsOrder null. A null account has the same
     * effect: either one makes onCreatePreferences fetch both from the server.
     */
    public PrintSettingsFragment(Activity activity, Account account, String settings) {
        this.activity = activity;
        this.prefs = ConfigManager.getInstance(activity);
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
     * The system recreates the fragment (rotation, process restore) with this one; onAttach gives
     * it its activity, and the account and section list are fetched again.
     */
    public PrintSettingsFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fills the three context-bound fields only when no activity was given, as with the
        // no-argument constructor. Otherwise the values from the constructor are kept.
        if (activity == null) {
            activity = requireActivity();
            prefs = ConfigManager.getInstance(activity);
            apiClient = new ApiRequester(activity);
        }
    }

    /**
     * Summary updater used through initPreferenceValue. A list shows the label at the value's
     * index, or a blank summary when the value is not an entry. A text preference shows its text,
     * and other types keep their summary. Returning true lets the framework accept the new value.
     */
    Preference.OnPreferenceChangeListener changeListener = (pref, value) -> {
        String stringValue = value.toString();
        if (pref instanceof ListPreference) {
            ListPreference preference = (ListPreference) pref;
            int valueIndex = preference.findIndexOfValue(stringValue);
            pref.setSummary(valueIndex >= 0 ? preference.getEntries()[valueIndex].toString() : "");
        } else if (pref instanceof EditTextPreference) {
            pref.setSummary(stringValue);
        }
        return true;
    };

    private void initPreferenceValue(Preference preference) {
        preference.setOnPreferenceChangeListener(changeListener);
        // Runs the listener once by hand, so the summary shows the text stored under the key in
        // the default shared preferences, or blank when none is stored. This replaces any summary
        // set before the call.
        changeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(activity).getString(preference.getKey(), ""));
    }

    private String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect. Base64.DEFAULT output contains
        // line breaks, and they stay in the returned string.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] bytes = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    private void addCheckBoxPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        CheckBoxPreference customPreference = new CheckBoxPreference(activity);
        // A missing key, title, enable or summary field throws JSONException, which aborts the
        // whole buildScreen. pinVerification and refreshOnChange are optional and read as false
        // when absent.
        String settingId = setting.getString("key");
        // The prefix keeps server setting keys apart from local ones, and saveSetting removes the
        // same prefixed entry after each reply. Example: key "sound" becomes "custom_set_sound".
        customPreference.setKey("custom_set_" + settingId);
        customPreference.setTitle(setting.getString("title"));
        customPreference.setEnabled(setting.getBoolean("enable"));
        if (!setting.getString("summary").isEmpty()) {
            customPreference.setSummary(setting.getString("summary"));
        }
        applyPreferenceDefaults(customPreference, setting);
        customPreference.setIconSpaceReserved(false);
        customPreference.setOnPreferenceClickListener(preference -> {
            // Each click drops the locally stored entry under this key, as saveSetting does after
            // every reply. The value of a server item is therefore held by the widget, not in
            // storage.
            prefs.getPreferences().edit().remove(customPreference.getKey()).apply();
            return false;
        });

        boolean pinVerification = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshOnChange = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");

        customPreference.setOnPreferenceChangeListener((pre, value) -> {
            // The listener applies the value itself and returns false, so the framework does not
            // apply it again. The widget shows the new state while the save or PIN dialog runs. A
            // cancelled PIN or a refused save resets the widget through applyPreferenceDefaults.
            customPreference.setChecked((Boolean) value);
            if (pinVerification) {
                new PinDialog(activity)
                        .setListener(new CheckBoxVerifyCallback(this, customPreference, settingId, setting, value, refreshOnChange, pre))
                        .showDialog();
            } else {
                // With no PIN step, the Boolean is sent as "true" or "false" with an empty pin.
                saveSetting(customPreference, settingId, setting, value.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(customPreference);
    }

    private void addDropDownPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        // A drop-down whose items array is empty is left out of its category entirely.
        if (setting.getJSONArray("items").length() == 0) return;
        DropDownPreference customPreference = new DropDownPreference(activity);
        String settingId = setting.getString("key");
        customPreference.setKey("custom_set_" + settingId);
        customPreference.setTitle(setting.getString("title"));
        customPreference.setDialogTitle(customPreference.getTitle());

        if (!setting.getString("summary").isEmpty()) {
            customPreference.setSummary(setting.getString("summary"));
        }

        customPreference.setEnabled(setting.getBoolean("enable"));
        applyPreferenceDefaults(customPreference, setting);
        customPreference.setIconSpaceReserved(false);
        customPreference.setOnPreferenceClickListener(preference -> {
            prefs.getPreferences().edit().remove(customPreference.getKey()).apply();
            return false;
        });
        boolean pinVerification = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshOnChange = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");
        customPreference.setOnPreferenceChangeListener((pre, value) -> {
            // The value is the chosen entry value, which is also the string sent.
            customPreference.setValue(value.toString());
            if (pinVerification) {
                new PinDialog(activity)
                        .setListener(new DropDownVerifyCallback(this, customPreference, settingId, setting, value, refreshOnChange, pre))
                        .showDialog();
            } else {
                saveSetting(customPreference, settingId, setting, value.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(customPreference);
    }

    private void addEditTextPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        EditTextPreference customPreference = new EditTextPreference(activity);
        String settingId = setting.getString("key");
        customPreference.setKey("custom_set_" + settingId);
        customPreference.setTitle(setting.getString("title"));
        customPreference.setDialogTitle(setting.getString("title"));
        customPreference.setEnabled(setting.getBoolean("enable"));

        if (!setting.getString("summary").isEmpty()) {
            customPreference.setSummary(setting.getString("summary"));
        }

        applyPreferenceDefaults(customPreference, setting);
        customPreference.setIconSpaceReserved(false);
        customPreference.setOnPreferenceClickListener(preference -> {
            prefs.getPreferences().edit().remove(customPreference.getKey()).apply();
            return false;
        });

        boolean pinVerification = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshOnChange = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");

        customPreference.setOnPreferenceChangeListener((pre, value) -> {
            // The typed text is shown at once and sent as is; there is no check on its content
            // here.
            customPreference.setText(value.toString());
            if (pinVerification) {
                new PinDialog(activity)
                        .setListener(new EditTextVerifyCallback(this, customPreference, settingId, setting, value, refreshOnChange, pre))
                        .showDialog();
            } else {
                saveSetting(customPreference, settingId, setting, value.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(customPreference);
    }

    private void loadAccountSettings() {
        // The dialog cannot be cancelled, so the user waits for this request. Both outcomes
        // dismiss it before the screen is built.
        final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        // One request asks for both things: "requests[0]" asks for the account details and
        // "requests[settings]" asks for the section list.
        Map<String, String> params = prefs.buildRequestParams();
        params.put("requests[0]", "account_details");
        params.put("requests[settings][action]", "get");
        apiClient.request(prefs.buildApiUrl("get"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onError(String message) {
                // A network error still builds the screen from what is held. A null settingsOrder
                // falls back to the default order, and a null account hides the security section.
                loadingDialog.dismiss();
                try {
                    buildScreen();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(String resp) {
                loadingDialog.dismiss();
                try {
                    JSONObject root = new JSONObject(resp);
                    if (root.getBoolean("success")) {
                        JSONObject acc = root.getJSONObject("account_details");
                        // The account is replaced first. A settings block that is missing or
                        // reports failure keeps the previous settingsOrder.
                        account = Account.fromJson(acc.getJSONObject("results"));
                        if (root.has("settings") && root.getJSONObject("settings").getBoolean("success")) {
                            settingsOrder = root.getJSONObject("settings").getJSONArray("results");
                        }
                        buildScreen();
                    } else {
                        try {
                            // A refused request still shows the screen, built without new data.
                            buildScreen();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    // Any parse failure, including one thrown inside the buildScreen call above,
                    // leads to one more build attempt.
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
        // Same rule as the drop-down: no items means no preference.
        if (setting.getJSONArray("items").length() == 0) return;
        ListPreference customPreference = new ListPreference(activity);
        String settingId = setting.getString("key");
        customPreference.setKey("custom_set_" + settingId);
        customPreference.setTitle(setting.getString("title"));
        customPreference.setDialogTitle(customPreference.getTitle());

        if (!setting.getString("summary").isEmpty()) {
            customPreference.setSummary(setting.getString("summary"));
        }

        customPreference.setEnabled(setting.getBoolean("enable"));
        applyPreferenceDefaults(customPreference, setting);
        customPreference.setIconSpaceReserved(false);
        customPreference.setOnPreferenceClickListener(preference -> {
            prefs.getPreferences().edit().remove(customPreference.getKey()).apply();
            return false;
        });
        boolean pinVerification = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshOnChange = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");
        customPreference.setOnPreferenceChangeListener((pre, value) -> {
            // The chosen entry value is shown at once. A cancelled PIN or a refused save resets
            // the list to the described defaultValue.
            customPreference.setValue(value.toString());
            if (pinVerification) {
                new PinDialog(activity)
                        .setListener(new ListVerifyCallback(this, customPreference, settingId, setting, value, refreshOnChange, pre))
                        .showDialog();
            } else {
                saveSetting(customPreference, settingId, setting, value.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(customPreference);
    }

    private void addMultiSelectPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        // Unlike the list and drop-down builders, this one adds the preference even when the items
        // array is empty.
        MultiSelectListPreference customPreference = new MultiSelectListPreference(activity);
        String settingId = setting.getString("key");
        customPreference.setKey("custom_set_" + settingId);
        customPreference.setTitle(setting.getString("title"));
        customPreference.setDialogTitle(customPreference.getTitle());

        if (!setting.getString("summary").isEmpty()) {
            customPreference.setSummary(setting.getString("summary"));
        }

        customPreference.setEnabled(setting.getBoolean("enable"));
        applyPreferenceDefaults(customPreference, setting);
        customPreference.setIconSpaceReserved(false);
        customPreference.setOnPreferenceClickListener(preference -> {
            prefs.getPreferences().edit().remove(customPreference.getKey()).apply();
            return false;
        });
        boolean pinVerification = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshOnChange = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");
        customPreference.setOnPreferenceChangeListener((pre, value) -> {
            Set<String> values = (Set<String>) value;
            customPreference.setValues(values);
            // Copies the set into an array for String.join. Example: the set {"a", "b"} is sent as
            // "a,b", in the set's iteration order.
            String arr[] = new String[values.size()];
            int i = 0;
            for (String sValue : values) {
                arr[i] = sValue;
                i++;
            }
            if (pinVerification) {
                // The PIN path passes the set itself, and MultiSelectVerifyCallback joins it the
                // same way.
                new PinDialog(activity)
                        .setListener(new MultiSelectVerifyCallback(this, customPreference, settingId, setting, value, refreshOnChange, pre))
                        .showDialog();
            } else {
                saveSetting(
                        customPreference,
                        settingId,
                        setting,
                        String.join(",", arr),
                        "",
                        refreshOnChange,
                        null
                );
            }
            return false;
        });
        category.addPreference(customPreference);
    }

    private void addPinSection(PreferenceScreen screen) {
        addPinPreferences(screen);
    }

    private void addPinPreferences(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.pin);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);
        // Both entries only open their own activity; nothing is stored here.
        Preference preference = new Preference(activity);
        preference.setTitle(R.string.pin_trx);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(p -> {
            activity.startActivity(new Intent(activity, PinTrxActivity.class));
            return false;
        });
        category.addPreference(preference);
        Preference pinAppPreference = new Preference(activity);
        pinAppPreference.setTitle(R.string.pin_app);
        pinAppPreference.setIconSpaceReserved(false);
        pinAppPreference.setOnPreferenceClickListener(p -> {
            activity.startActivity(new Intent(activity, PinAppActivity.class));
            return false;
        });
        category.addPreference(pinAppPreference);
    }

    private void addPrintSection(PreferenceScreen screen) {
        PreferenceCategory printCategory = new PreferenceCategory(activity);
        printCategory.setTitle(R.string.print_receipt);
        printCategory.setIconSpaceReserved(false);
        screen.addPreference(printCategory);
        ListPreference paperSizePreference = new ListPreference(activity);
        paperSizePreference.setKey("print_size");
        paperSizePreference.setTitle(R.string.paper_size);
        // The stored size defaults to "58mm". Index 0 is selected for "58mm" and index 1 for any
        // other stored value, so index 0 of getPaperSizes must be "58mm". Labels and values are
        // the same array.
        String size = prefs.getPreferences().getString("print_size", "58mm");
        paperSizePreference.setSummary(size);
        paperSizePreference.setEntries(prefs.getPaperSizes());
        paperSizePreference.setEntryValues(prefs.getPaperSizes());
        paperSizePreference.setDialogTitle(R.string.paper_size);
        paperSizePreference.setValueIndex(size.equals("58mm") ? 0 : 1);
        paperSizePreference.setIconSpaceReserved(false);
        printCategory.addPreference(paperSizePreference);
        logoPreference = new ImagePreference(activity);
        logoPreference.setTitle(getString(R.string.logo));
        logoPreference.setIconSpaceReserved(false);
        // A non-null bitmap means a logo is stored. Its summary then follows the "print_use_logo"
        // flag; with no logo, the summary is "not used" whatever the flag says.
        Bitmap bm = prefs.getLogo(1);
        if (bm != null) {
            logoPreference.setImage(bm, false);
            if (prefs.getPreferences().getBoolean("print_use_logo", false)) {
                logoPreference.setSummary(getString(R.string.used));
            } else {
                logoPreference.setSummary(getString(R.string.not_used));
            }
        } else {
            logoPreference.setImage(null, false);
            logoPreference.setSummary(getString(R.string.not_used));
        }
        // One menu view and one dialog are built per section build and reused on every logo click.
        // The click listener resets which items are visible before each show.
        NavigationView logoMenuView = (NavigationView) View.inflate(activity, R.layout.preference_logo_menu, null);
        Menu logoMenu = logoMenuView.getMenu();
        AlertBuilder logoDialogBuilder = new AlertBuilder(activity);
        logoDialogBuilder.setCancelable(true);
        logoDialogBuilder.setView(logoMenuView);
        AlertDialog logoDialog = logoDialogBuilder.create();
        logoMenu.findItem(R.id.menu1).setOnMenuItemClickListener((MenuItem item) -> {
            logoDialog.dismiss();
            // The dialog closes first. The picked image arrives in the launcher callback set up in
            // onCreatePreferences.
            imagePickerLauncher.launch("image/*");
            return true;
        });
        logoMenu.findItem(R.id.menu2).setOnMenuItemClickListener((MenuItem item) -> {
            // Removing the logo also removes its use flag, so the next build reads "not used".
            prefs.getPreferences()
                    .edit()
                    .remove("logo")
                    .remove("print_use_logo")
                    .apply();
            logoDialog.dismiss();
            logoPreference.setSummaryText(SpannableString.valueOf(getString(R.string.not_used)), true);
            logoPreference.setImage(null, true);
            return true;
        });
        logoMenu.findItem(R.id.menu3).setOnMenuItemClickListener((MenuItem i) -> {
            // Only the flag changes here; the stored image is kept.
            prefs.getPreferences().edit().putBoolean("print_use_logo", true).apply();
            logoDialog.dismiss();
            logoPreference.setSummaryText(SpannableString.valueOf(getString(R.string.used)), true);
            return true;
        });
        logoMenu.findItem(R.id.menu4).setOnMenuItemClickListener((MenuItem m) -> {
            // Removing the flag reads back as false, the default used when the section is built.
            prefs.getPreferences().edit().remove("print_use_logo").apply();
            logoDialog.dismiss();
            logoPreference.setSummaryText(SpannableString.valueOf(getString(R.string.not_used)), true);
            return true;
        });
        // Only offer remove/use/don't-use when a logo is set, and only the option that changes the state
        logoPreference.setOnPreferenceClickListener(p -> {
            boolean hasLogo = logoPreference.getImage() != null;
            logoMenu.findItem(R.id.menu2).setVisible(hasLogo);
            logoMenu.findItem(R.id.menu3).setVisible(hasLogo);
            logoMenu.findItem(R.id.menu4).setVisible(hasLogo);
            // The summary text is the state source here. Example: a stored logo whose summary
            // equals R.string.used shows menu2 and menu4 and hides menu3. With no logo, only menu1
            // stays visible.
            if (logoPreference.getSummary() != null && logoPreference.getSummary().toString().equals(getString(R.string.used))) {
                logoMenu.findItem(R.id.menu3).setVisible(false);
                logoMenu.findItem(R.id.menu4).setVisible(hasLogo);
            } else {
                logoMenu.findItem(R.id.menu3).setVisible(hasLogo);
                logoMenu.findItem(R.id.menu4).setVisible(false);
            }
            logoDialog.show();
            return false;
        });
        printCategory.addPreference(logoPreference);
        EditTextPreference header = new EditTextPreference(activity);
        // The key is "print_header". initPreferenceValue below replaces the summary set here with
        // the stored text.
        header.setKey("print_header");
        header.setTitle(R.string.header);
        header.setDialogTitle(R.string.header);
        header.setSummary(prefs.getPreferences().getString("print_header", ""));
        header.setIconSpaceReserved(false);
        initPreferenceValue(header);
        printCategory.addPreference(header);
        EditTextPreference footer = new EditTextPreference(activity);
        footer.setKey("print_footer");
        footer.setDialogTitle(getString(R.string.footer));
        footer.setTitle(getString(R.string.footer));
        footer.setSummary(prefs.getPreferences().getString("print_footer", ""));
        footer.setIconSpaceReserved(false);
        initPreferenceValue(footer);
        printCategory.addPreference(footer);
        // There is no listener, so the framework itself stores the switch under "print_show_form".
        SwitchPreferenceCompat forms = new SwitchPreferenceCompat(activity);
        forms.setKey("print_show_form");
        forms.setTitle(getString(R.string.show_settings));
        forms.setSummary(getString(R.string.help_print_message));
        forms.setIconSpaceReserved(false);
        printCategory.addPreference(forms);
    }

    /**
     * Every change sends the full security state, not just the changed field. otpMethod is the OTP
     * method; loginNotify goes out as login_notify "1"/"0"; orderVerify goes out as password_verify
     * "yes"/"no". The preference is disabled until a reply or error arrives. A failed save is only
     * reported; the shown state is left as chosen.
     */
    private void updateSecurity(Preference preference, String otpMethod, boolean loginNotify, boolean orderVerify) {
        preference.setEnabled(false);
        Map<String, String> params = prefs.buildRequestParams();
        params.put("otp", otpMethod);
        params.put("login_notify", loginNotify ? "1" : "0");
        params.put("password_verify", orderVerify ? "yes" : "no");
        apiClient.request(prefs.buildApiUrl("update-security"), params, new ApiRequester.ApiCallback() {

            @Override
            public void onError(String message) {
                preference.setEnabled(true);
                AppToast.makeToast(getContext(), message, Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                preference.setEnabled(true);
                try {
                    JSONObject o = new JSONObject(response);
                    // A reply with success false shows the server's message. A malformed reply
                    // shows the parse error's text.
                    if (!o.getBoolean("success")) {
                        AppToast.makeToast(getContext(), o.getString("message"), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
                    }
                } catch (JSONException e) {
                    AppToast.makeToast(getContext(), e.getMessage(), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
                }
            }
        });
    }

    private void addSecuritySection(PreferenceScreen screen) {
        // Without the account (its load failed) there is no security state to show.
        if (account == null) return;
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.security);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);
        Preference passwordPreference = new Preference(activity);
        passwordPreference.setTitle(R.string.password);
        passwordPreference.setSummary(R.string.change_password);
        passwordPreference.setIconSpaceReserved(false);
        passwordPreference.setOnPreferenceClickListener(p -> {
            activity.startActivity(new Intent(activity, PasswordActivity.class));
            return false;
        });
        category.addPreference(passwordPreference);
        String smsLabel = getString(R.string.otp_to_sms);
        // For one specific host, the word SMS in the label becomes WhatsApp. The value sent for
        // that choice stays "sms".
        String sms = prefs.getHost().equals("reseller.example") ?
                getString(R.string.otp_to_sms).replace("SMS", "WhatsApp") :
                smsLabel;
        // labels and values align by index, so label i describes value i. Example: value "sms" is at
        // index 1 and shows the second label.
        String[] labels = {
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
        otpPreference.setKey("pref_otp");
        otpPreference.setTitle(R.string.otp_label);
        otpPreference.setDialogTitle(R.string.otp_label);
        // A null or empty method from the account is shown as "none".
        otpPreference.setValue(account.getSecurity().getOtpMethod() != null && !account.getSecurity().getOtpMethod().isEmpty() ? account.getSecurity().getOtpMethod() : "none");
        // The lookup expects the value to be one of values; indexOf returns -1 for anything else.
        otpPreference.setSummary(labels[Arrays.asList(values).indexOf(otpPreference.getValue())]);
        otpPreference.setIconSpaceReserved(false);
        otpPreference.setEntries(labels);
        otpPreference.setEntryValues(values);
        category.addPreference(otpPreference);
        SwitchPreference loginNotifyPreference = new SwitchPreference(activity);
        loginNotifyPreference.setKey("pref_login_notify");
        loginNotifyPreference.setTitle(R.string.login_notify);
        loginNotifyPreference.setIconSpaceReserved(false);
        loginNotifyPreference.setSummary(R.string.login_notify_label);
        // The account value is only a default. The framework applies it when the switch is
        // attached and nothing is stored under its key; otherwise the stored value is shown.
        loginNotifyPreference.setDefaultValue(account.getSecurity().isLoginNotify());
        loginNotifyPreference.setChecked(loginNotifyPreference.isChecked());
        category.addPreference(loginNotifyPreference);
        SwitchPreference verifyOrderPreference = new SwitchPreference(activity);
        verifyOrderPreference.setKey("pref_order_verify");
        verifyOrderPreference.setTitle(R.string.order_verify_title);
        verifyOrderPreference.setIconSpaceReserved(false);
        verifyOrderPreference.setSummary(R.string.order_verify_label);
        verifyOrderPreference.setDefaultValue(account.getSecurity().isOrderVerify());
        verifyOrderPreference.setChecked(verifyOrderPreference.isChecked());
        category.addPreference(verifyOrderPreference);
        // Each listener applies the new value before reading all three controls, so the request
        // carries the change plus the other two as currently shown.
        otpPreference.setOnPreferenceChangeListener((pre, value) -> {
            otpPreference.setValue(value.toString());
            otpPreference.setSummary(labels[Arrays.asList(values).indexOf(value.toString())]);
            prefs.getPreferences().edit().remove(otpPreference.getKey()).apply();
            updateSecurity(otpPreference, otpPreference.getValue(), loginNotifyPreference.isChecked(), verifyOrderPreference.isChecked());
            return false;
        });
        loginNotifyPreference.setOnPreferenceChangeListener((pre, value) -> {
            // Example: turning this on while OTP is "email" sends otp "email", login_notify "1",
            // and password_verify from the order switch's current state.
            loginNotifyPreference.setChecked((Boolean) value);
            prefs.getPreferences().edit().remove(loginNotifyPreference.getKey()).apply();
            updateSecurity(loginNotifyPreference, otpPreference.getValue(), loginNotifyPreference.isChecked(), verifyOrderPreference.isChecked());
            return false;
        });
        verifyOrderPreference.setOnPreferenceChangeListener((pre, value) -> {
            verifyOrderPreference.setChecked((Boolean) value);
            prefs.getPreferences().edit().remove(verifyOrderPreference.getKey()).apply();
            updateSecurity(verifyOrderPreference, otpPreference.getValue(), loginNotifyPreference.isChecked(), verifyOrderPreference.isChecked());
            return false;
        });
    }

    // Puts the entries and default value from the server's setting description into the preference
    final void applyPreferenceDefaults(Preference preference, JSONObject setting) throws JSONException {
        // Called at build time, after a cancelled PIN, and after a refused save. In the last two
        // cases the preference returns to the described defaultValue rather than to what it showed
        // before the change. A null description leaves it untouched.
        if (setting == null) return;
        // Checked before the ListPreference branch, because DropDownPreference is a subclass of
        // ListPreference.
        if (preference instanceof DropDownPreference) {
            DropDownPreference dropdown = (DropDownPreference) preference;
            JSONArray items = setting.getJSONArray("items");
            if (items.length() == 0) return;
            String[] entries = new String[items.length()];
            String[] entryValues = new String[items.length()];
            // Items pair by index: item i supplies label i and value i. An item without "label" or
            // "value" throws JSONException.
            for (int i = 0; i < items.length(); i++) {
                JSONObject data = items.getJSONObject(i);
                entries[i] = data.getString("label");
                entryValues[i] = data.getString("value");
            }
            dropdown.setEntries(entries);
            dropdown.setEntryValues(entryValues);
            dropdown.setValue(setting.getString("defaultValue"));
        } else if (preference instanceof SwitchPreference) {
            SwitchPreference switchPreference = (SwitchPreference) preference;
            // setChecked is called too, because setDefaultValue alone does not change a switch
            // that is already on the screen.
            switchPreference.setDefaultValue(setting.getBoolean("defaultValue"));
            switchPreference.setChecked(setting.getBoolean("defaultValue"));
        } else if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference checkBox = (CheckBoxPreference) preference;
            checkBox.setDefaultValue(setting.getBoolean("defaultValue"));
            checkBox.setChecked(setting.getBoolean("defaultValue"));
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
            list.setEntries(entries);
            list.setEntryValues(entryValues);
            list.setValue(setting.getString("defaultValue"));
        } else if (preference instanceof MultiSelectListPreference) {
            MultiSelectListPreference multi = (MultiSelectListPreference) preference;
            JSONArray items = setting.getJSONArray("items");
            // defaultValue is comma-separated. Example: "a,b,a" becomes the set {"a", "b"}, since
            // duplicates collapse.
            Set<String> values = new HashSet<>(Arrays.asList(setting.getString("defaultValue").split(",")));
            String[] entries = new String[items.length()];
            String[] entryValues = new String[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject data = items.getJSONObject(i);
                entries[i] = data.getString("label");
                entryValues[i] = data.getString("value");
            }
            multi.setEntries(entries);
            multi.setEntryValues(entryValues);
            multi.setValues(values);
        } else if (preference instanceof EditTextPreference) {
            EditTextPreference editText = (EditTextPreference) preference;
            editText.setText(setting.getString("defaultValue"));
        }
    }

    /**
     * Sends one change to a server-described setting and applies the reply. In refresh mode, a
     * blocking dialog covers the request and the screen is rebuilt afterwards. Otherwise only the
     * preference is disabled until the reply. Example: switch "sound" turned on with no PIN sends
     * key "sound", value "true", pin "" and refresh "0".
     */
    final void saveSetting(Preference preference, String name, JSONObject data, String value, String pin, boolean refresh, SettingSaveCallback callback) {
        final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        // The dialog is built on every call but shown only in refresh mode. Both reply handlers
        // undo whichever of the two steps was taken.
        if (refresh) {
            loadingDialog.show();
        } else if (preference != null) {
            preference.setEnabled(false);
        }
        Map<String, String> params = prefs.buildRequestParams();
        // Uses the same "get" endpoint as loadAccountSettings, with action "set".
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", name);
        params.put("requests[settings][value]", value);
        params.put("requests[settings][pin]", pin);
        params.put("requests[settings][refresh]", refresh ? "1" : "0");
        apiClient.request(prefs.buildApiUrl("get"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onError(String message) {
                // Both outcomes drop the local entry "custom_set_" + name, which matches the key
                // each add method gives its preference.
                prefs.getPreferences().edit().remove("custom_set_" + name).apply();
                if (refresh) {
                    loadingDialog.dismiss();
                } else {
                    if (preference != null)
                        preference.setEnabled(true);
                }
                AppToast.makeToast(getContext(), message, Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                prefs.getPreferences().edit().remove("custom_set_" + name).apply();
                if (refresh) {
                    loadingDialog.dismiss();
                } else {
                    if (preference != null)
                        preference.setEnabled(true);
                }
                try {
                    final JSONObject root = new JSONObject(response);
                    if (root.getBoolean("success")) {
                        if (root.has("settings")) {
                            // If the settings block succeeds, any new results replace
                            // settingsOrder and a non-empty message shows as a success. If it
                            // fails, the preference is reset to its described defaults and a
                            // non-empty message shows as an error.
                            if (root.getJSONObject("settings").getBoolean("success")) {
                                if (root.getJSONObject("settings").has("results")) {
                                    settingsOrder = root.getJSONObject("settings").getJSONArray("results");
                                }
                                if (root.getJSONObject("settings").has("message") && !root.getJSONObject("settings").getString("message").isEmpty()) {
                                    AppToast.makeToast(getContext(), root.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, AppToast.TYPE_SUCCESS).show();
                                }
                            } else {
                                if (preference != null) {
                                    applyPreferenceDefaults(preference, data);
                                }
                                if (root.getJSONObject("settings").has("message") && !root.getJSONObject("settings").getString("message").isEmpty()) {
                                    AppToast.makeToast(getContext(), root.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
                                }
                            }
                        }
                        // The rebuild runs in refresh mode whenever the top-level request
                        // succeeded, even if the settings block was absent or refused. In that
                        // case the screen is redrawn from the unchanged settingsOrder.
                        if (refresh)
                            buildScreen();
                    } else {
                        // A refused request only shows its message; the preference keeps the value
                        // the user chose.
                        AppToast.makeToast(getContext(), root.getString("message"), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
                    }
                } catch (JSONException e) {
                    AppToast.makeToast(getContext(), e.getMessage(), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
                }
            }
        });
    }

    private void addSwitchPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        SwitchPreference customPreference = new SwitchPreference(activity);
        String settingId = setting.getString("key");
        customPreference.setKey("custom_set_" + settingId);
        customPreference.setTitle(setting.getString("title"));
        customPreference.setEnabled(setting.getBoolean("enable"));

        if (!setting.getString("summary").isEmpty()) {
            customPreference.setSummary(setting.getString("summary"));
        }

        applyPreferenceDefaults(customPreference, setting);
        customPreference.setIconSpaceReserved(false);
        customPreference.setOnPreferenceClickListener(preference -> {
            prefs.getPreferences().edit().remove(customPreference.getKey()).apply();
            return false;
        });
        boolean pinVerification = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshOnChange = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");
        customPreference.setOnPreferenceChangeListener((pre, value) -> {
            // Same build and save pattern as the checkbox, with the PIN step going through
            // SwitchVerifyCallback.
            customPreference.setChecked((Boolean) value);
            if (pinVerification) {
                new PinDialog(activity)
                        .setListener(new SwitchVerifyCallback(this, customPreference, settingId, setting, value, refreshOnChange, pre))
                        .showDialog();
            } else {
                saveSetting(customPreference, settingId, setting, value.toString(), "", refreshOnChange, null);
            }
            return false;
        });
        category.addPreference(customPreference);
    }

    private void addUrlPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        // A link item has no key, so nothing is stored. defaultValue is read once here and handed
        // to prefs.handleUrl on each click.
        Preference customPreference = new Preference(activity);
        customPreference.setTitle(setting.getString("title"));
        customPreference.setEnabled(setting.getBoolean("enable"));
        if (!setting.getString("summary").isEmpty()) {
            customPreference.setSummary(setting.getString("summary"));
        }
        customPreference.setIconSpaceReserved(false);
        String url = setting.getString("defaultValue");
        customPreference.setOnPreferenceClickListener(preference -> {
            prefs.handleUrl(url);
            return false;
        });
        category.addPreference(customPreference);
    }

    // Built-in sections the list does not name are appended at the end; a "_" prefix hides one
    public void buildScreen() throws JSONException {
        // This default applies when nothing was passed in or loaded. "display" has no case below,
        // so it only counts as named.
        if (settingsOrder == null) {
            settingsOrder = new JSONArray()
                    .put("display")
                    .put("pin")
                    .put("print")
                    .put("security");
        }
        PreferenceScreen root = getPreferenceScreen();
        // Cleared first, so a rebuild after a save or a reload does not add sections twice.
        root.removeAll();
        List<String> sections = new ArrayList<>();
        for (int i = 0; i < settingsOrder.length(); i++) {
            // Entries that are neither strings nor objects are skipped. Unknown section names and
            // unknown item types add nothing.
            if (settingsOrder.get(i) instanceof String) {
                // The name is recorded before the switch, so a "_"-prefixed name counts as named
                // even though it builds nothing.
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
                group.setTitle(category.getString("title"));
                group.setEnabled(category.getBoolean("enable"));
                group.setIconSpaceReserved(false);
                root.addPreference(group);
                JSONArray items = category.getJSONArray("items");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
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
        // Example: the order ["print", "_pin"] builds print, leaves out pin because "_pin" is
        // named, and appends security at the end.
        if (!sections.contains("pin") && !sections.contains("_pin"))
            addPinSection(root);
        if (!sections.contains("print") && !sections.contains("_print"))
            addPrintSection(root);
        if (!sections.contains("security") && !sections.contains("_security"))
            addSecuritySection(root);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Picked image is stored at 320px width for printing and shown at 252px
        imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            // A cancelled picker returns null and changes nothing.
            if (uri != null) {
                try {
                    // An IOException while reading is only logged; the stored logo and its summary
                    // stay as they were.
                    Bitmap original = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                    // Width and height keep the image's aspect ratio. Example: a 1000x500 image
                    // gives ratio 2.0, so shownLogo is 252x126 and printLogo is 320x160.
                    float ratio = (float) original.getWidth() / original.getHeight();
                    Bitmap shownLogo = Bitmap.createScaledBitmap(original, 252, Math.round(252 / ratio), false);
                    Bitmap printLogo = Bitmap.createScaledBitmap(original, 320, Math.round(320 / ratio), false);
                    // Only the 320px copy is stored. Picking a logo also switches its use flag on.
                    prefs.getPreferences().edit().putBoolean("print_use_logo", true).putString("logo", encodeBitmap(printLogo)).apply();
                    logoPreference.setSummaryText(SpannableString.valueOf(getString(R.string.used)), true);
                    logoPreference.setImage(shownLogo, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // This must run first, because buildScreen uses getPreferenceScreen, then empties it with
        // removeAll and fills it.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // If either value is missing, the screen is fetched from the server and built when the
        // reply arrives. Otherwise the passed-in data is built at once.
        if (settingsOrder == null || account == null) {
            loadAccountSettings();
        } else {
            try {
                buildScreen();
            } catch (JSONException e) {
                // A malformed section list shows the error and leaves the screen.
                AppToast.makeToast(activity, e.getMessage(), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
                activity.onBackPressed();
            }
        }
    }
}
