/*
 * Builds the account menu tab from values that the host passes through setters, which may run
 * before or after the view exists. Each setter stores its value and calls render. render returns
 * at once while rootView is null, and onCreateView then inflates the layout and renders from
 * whatever was stored. render rebuilds both lists from scratch, and every row's tap goes to
 * ConfigManager.handleUrl or to the logout dialog.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.Account;
import app.config.ConfigManager;
import app.dialog.LogoutDialog;

import web.id.isipulsa.appkita.R;

/**
 * The "Menu" tab of the account screen: photo and phone, the settings entries the server lists
 * (display, pin, print, security), the server's account menu (label and url per item), the
 * notifications entry with the unread count, and logout. Values may arrive before the view
 * exists; the view is filled from them when it is created.
 */
public class MenuFragment extends Fragment {
    private final Context context;
    private Account account;
    /**
     * JSON array text of setting keys; unknown keys are skipped, and text that fails to parse
     * leaves the settings list empty.
     */
    private String settings = "[]";
    private String photoUrl = "";
    private String phone = "";
    private JSONArray menuItems = new JSONArray();
    private int unreadCount;
    /**
     * Set only in onCreateView; render treats null here as a view that is not ready.
     */
    private View rootView;

    public MenuFragment(Context context) {
        this.context = context;
    }

    /** The system recreates the fragment (rotation, process restore) with this one. */
    public MenuFragment() {
        this(null);
    }

    public void setAccount(Account account) {
        this.account = account;
        render();
    }

    public void setSettings(String settings) {
        this.settings = settings;
        render();
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
        render();
    }

    public void setPhone(String phone) {
        this.phone = phone;
        render();
    }

    public void setMenuItems(JSONArray menuItems) {
        this.menuItems = menuItems;
        render();
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
        render();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.menu_fragment, container, false);
        render();
        return rootView;
    }

    private void render() {
        if (rootView == null) return;
        final ConfigManager config = ConfigManager.getInstance(context);

        ((TextView) rootView.findViewById(R.id.name)).setText(account != null ? account.getName() : "");
        ((TextView) rootView.findViewById(R.id.phone)).setText(phone);
        ImageView photo = rootView.findViewById(R.id.photo);
        // An empty or null url leaves the photo as it was, so an earlier image is not cleared.
        if (photoUrl != null && !photoUrl.isEmpty()) {
            Picasso.get().load(config.resolveUrl(photoUrl)).into(photo);
        }

        LinearLayout settingsList = rootView.findViewById(R.id.settingsList);
        // Cleared first because render runs after every setter; without this, each call would
        // append duplicate rows.
        settingsList.removeAllViews();
        try {
            JSONArray sections = new JSONArray(settings);
            for (int i = 0; i < sections.length(); i++) {
                // print, display and security all open the same settings url; only pin has its own
                // page.
                switch (sections.getString(i)) {
                    case "display":
                        addRow(settingsList, getString(R.string.settings_display), () -> config.handleUrl("/in-app/settings"));
                        break;
                    case "pin":
                        addRow(settingsList, getString(R.string.pin_app), () -> config.handleUrl("/in-app/settings/pin-app"));
                        break;
                    case "print":
                        addRow(settingsList, getString(R.string.settings_print), () -> config.handleUrl("/in-app/settings"));
                        break;
                    case "security":
                        addRow(settingsList, getString(R.string.settings_security), () -> config.handleUrl("/in-app/settings"));
                        break;
                }
            }
        } catch (JSONException ignored) {
        }

        LinearLayout menuList = rootView.findViewById(R.id.menuList);
        menuList.removeAllViews();
        String notifications = getString(R.string.notifications);
        // With unreadCount 3, " (3)" is appended to the label; zero or a negative count shows the
        // plain label.
        if (unreadCount > 0) notifications += " (" + unreadCount + ")";
        // Notifications always comes first and logout always last, with the server's items between
        // them in array order.
        addRow(menuList, notifications, () -> config.handleUrl("/akun/notifikasi"));
        for (int i = 0; i < menuItems.length(); i++) {
            JSONObject item = menuItems.optJSONObject(i);
            // Entries that are not JSON objects are skipped; a missing label or url becomes ""
            // through optString.
            if (item == null) continue;
            // Copied into a final local so that each row's lambda keeps its own item's url.
            final String url = item.optString("url");
            addRow(menuList, item.optString("label"), () -> config.handleUrl(url));
        }
        addRow(menuList, getString(R.string.logout), () -> LogoutDialog.confirmLogout(requireActivity()));
    }

    private void addRow(LinearLayout list, String label, Runnable action) {
        TextView row = new TextView(requireContext());
        row.setText(label);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // 14dp is converted to pixels for the screen density and truncated to an int; for example,
        // density 2.0 gives 28px on every side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setClickable(true);
        row.setOnClickListener(v -> action.run());
        list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
