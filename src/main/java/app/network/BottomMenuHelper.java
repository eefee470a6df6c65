/*
 * Builds a five-slot bottom navigation bar from a JSON config and maps menu titles to local icons.
 * setupMenu reads the "menu" array and styles each fixed slot through setupMenuItem, which sets a
 * bold title, a badge, a remotely loaded icon and a click handler. It then checks the slot whose
 * url opens the current activity. findActiveIndex relies on createIntent, which resolves a menu
 * url to an in-app screen the way ConfigManager would. getMenuIcon is the only method that uses
 * the stored context: it picks a drawable by keyword.
 */
package app.network;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.widget.ImageView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.badge.BadgeDrawable;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ConfigManager;

import web.id.isipulsa.appkita.R;

import androidx.core.content.ContextCompat;

public class BottomMenuHelper {

    private final Context context;

    public BottomMenuHelper(Context context) {
        this.context = context;
    }

    /**
     * data must hold a "menu" array, whose objects carry url, text, badge and icon, plus a boolean
     * "tint_icon". A missing key throws JSONException.
     */
    public static void setupMenu(Context context, BottomNavigationView menu, JSONObject data) throws JSONException {
        JSONArray items = data.getJSONArray("menu");

        // Each slot below indexes entries 0 to 4, so a shorter array leaves the menu untouched.
        // Entries past the fifth are ignored.
        if (items.length() < 5)
            return;

        if (!data.getBoolean("tint_icon")) {
            // A null tint list shows the downloaded icons in their own colors instead of the bar's
            // tint.
            menu.setItemIconTintList(null);
        }

        Typeface typefaceBold = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_bold));

        setupMenuItem(context, menu, R.id.navb_home, typefaceBold, items, 0);
        setupMenuItem(context, menu, R.id.navb_transaksi, typefaceBold, items, 1);
        setupMenuItem(context, menu, R.id.navb_saldo, typefaceBold, items, 2);
        setupMenuItem(context, menu, R.id.navb_favorite, typefaceBold, items, 3);
        setupMenuItem(context, menu, R.id.navb_akun, typefaceBold, items, 4);

        // A null url means only the activity class comparison can match, so context must be the
        // activity that hosts this menu.
        int activeItem = findActiveIndex(context, context.getClass().getName(), null, data.getJSONArray("menu"));

        if (activeItem > -1) {
            // getItem selects by position, so the menu resource must list its items in the same
            // order as the JSON indexes used by the setupMenuItem calls above.
            menu.getMenu().getItem(activeItem).setChecked(true);
        } else {
            // When no entry points at the current activity, the account slot is shown as selected.
            menu.getMenu().findItem(R.id.navb_akun).setChecked(true);
        }
    }

    public static int findActiveIndex(Context context, String activity, String url, JSONArray menu) throws JSONException {
        for (int i = 0; i < 5; i++) {
            JSONObject item = menu.getJSONObject(i);
            Intent intent = createIntent(context, item.getString("url"));

            // createIntent returns only intents that have a component, so getComponent() cannot be
            // null here.
            if ((intent != null && intent.getComponent().getClassName().equals(activity))
                    || (url != null && !url.isEmpty() && url.equals(ConfigManager.getInstance(context).resolveUrl(item.getString("url"))))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The in-app screen a menu url opens (as ConfigManager.handleUrl would), or null when it
     * opens a web page, another app or a chooser.
     */
    private static Intent createIntent(Context context, String url) {
        ConfigManager config = ConfigManager.getInstance(context);
        String resolved = config.resolveUrl(url);
        try {
            // The url is lowercased only for the host checks. resolveIntent still receives the
            // unlowered url, together with the lowercased path.
            URI uri = new URI(resolved.toLowerCase());
            String host = uri.getHost();
            if (host == null || uri.getPath() == null || !(host.replaceFirst("^www\\.", "").equals(config.getHost())
                    || Arrays.asList(ConfigManager.trustedHosts).contains(host.replaceFirst("^www\\.", "")))) {
                return null;
            }
            Intent intent = config.resolveIntent(resolved, uri.getPath());
            // An intent without an explicit component, such as one that opens another app, counts
            // as not in-app.
            return intent != null && intent.getComponent() != null ? intent : null;
        } catch (URISyntaxException e) {
            // A malformed url can never mark a slot as active.
            return null;
        }
    }

    private static void setupMenuItem(Context context, BottomNavigationView navigationMenu,
                                      final int menuId, Typeface typeface, JSONArray menu, int index) throws JSONException {
        JSONObject item = menu.getJSONObject(index);
        final MenuItem menuItem = navigationMenu.getMenu().findItem(menuId);

        // A placeholder stays in place until Picasso delivers the remote icon; if loading fails,
        // it stays for good.
        menuItem.setIcon(R.drawable.preload_circle);

        SpannableString span = new SpannableString(item.getString("text"));
        span.setSpan(new CustomTypefaceSpan("", typeface), 0, span.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        menuItem.setTitle(span);

        BadgeDrawable badge = navigationMenu.getOrCreateBadge(menuId);
        // Limits the badge to three characters.
        badge.setMaxCharacterCount(3);

        if (!item.getString("badge").isEmpty()) {
            // A badge made only of digits shows the number, and any other non-empty text shows a
            // badge with no number. A digit string beyond int range makes parseInt throw
            // NumberFormatException.
            if (item.getString("badge").matches("[0-9]+"))
                badge.setNumber(Integer.parseInt(item.getString("badge")));
            else
                badge.clearNumber();

            badge.setVisible(true);
        } else {
            // An empty badge string hides the badge and drops any number left from an earlier
            // call.
            badge.setVisible(false);
            badge.clearNumber();
        }

        // This ImageView is never attached to a layout. It only receives Picasso's bitmap, which
        // onSuccess then copies onto the menu item.
        final ImageView icon = new ImageView(context);
        Picasso.get().load(item.getString("icon")).into(icon, new Callback() {
            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onSuccess() {
                menuItem.setIcon(icon.getDrawable());
            }
        });

        // The home and account slots get no listener here. The other three open their url through
        // handleUrl and return true to consume the click.
        if (menuId != R.id.navb_home && menuId != R.id.navb_akun)
            menuItem.setOnMenuItemClickListener(m -> {
                try {
                    ConfigManager.getInstance(context).handleUrl(item.getString("url"));
                } catch (JSONException ignored) {
                    // If the entry has no "url", false leaves the click unconsumed.
                    return false;
                }
                return true;
            });
    }

    /**
     * Matches keywords case-insensitively, and the first match in this order wins. For example,
     * "Kirim via WhatsApp" returns the WhatsApp icon, not the send icon. An unmatched title falls
     * back to the label icon.
     */
    public Drawable getMenuIcon(String title) {
        title = title.toLowerCase();

        if (title.contains("downline")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_group_black_24dp);
        } else if (title.contains("whatsapp")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_whatsapp);
        } else if (title.contains("telegram")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_telegram);
        } else if (title.contains("reseller")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_reseller);
        } else if (title.contains("bantuan")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_help_outline_black_24dp);
        } else if (title.contains("transfer")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_transfer);
        } else if (title.contains("send") || title.contains("kirim")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_send);
        } else if (title.contains("sms")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_sms);
        } else if (title.contains("facebook")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_facebook);
        } else if (title.contains("instagram")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_instagram);
        } else if (title.contains("android") || title.contains("apk")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_android);
        } else if (title.contains("video") || title.contains("vidio") || title.contains("youtube")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_play_circle_outline_black_24dp);
        } else if (title.contains("ticket") || title.contains("tiket")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_ticket);
        } else if (title.contains("harga")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_local_offer_black_24dp);
        } else if (title.contains("deposit")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_deposit);
        } else if (title.contains(" line")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_line);
        } else if (title.contains("twitter")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_twitter);
        }

        return ContextCompat.getDrawable(context, R.drawable.ic_label_outline_black_24dp);
    }
}
