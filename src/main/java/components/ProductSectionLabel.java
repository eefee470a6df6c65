/*
 * Builds the balance bar, either as its own header or, through the static bindBalanceBar, inside
 * another header's layout. bind() takes the balance and count from the model. The two-argument
 * bindBalanceBar reads them from stored preferences instead, and both paths end in the same
 * four-argument method.
 */
package components;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.w38s.BalanceActivity;
import com.w38s.NotificationActivity;

import app.adapter.SectionRenderer;

import web.id.isipulsa.appkita.R;

/**
 * The plain home header used when the server sends no top menu: the balance and the
 * notification bell with the unread count.
 */
public class ProductSectionLabel {

    public final SectionRenderer screen;
    public final LabelModel data;
    public final View view;

    public static class LabelModel {
        /** The home screen has its own background image: the bar stays transparent. */
        public boolean hasBackground;
        public String balance = "";
        public int notificationCount;
    }

    /** The balance bar as HomeActivity fills it. */
    public static class BalanceData extends LabelModel {
    }

    /**
     * Inflated with no parent; the caller adds view to a container after bind().
     */
    public ProductSectionLabel(SectionRenderer screen, LabelModel data) {
        this.screen = screen;
        this.data = data;
        view = View.inflate(screen.activity, R.layout.main_content_balance, null);
    }

    public ProductSectionLabel bind() {
        // Only hasBackground changes the background; otherwise the layout's own color stays.
        if (data.hasBackground) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        bindBalanceBar(screen, view, data.balance, data.notificationCount);
        return this;
    }

    /** Fills a balance bar (home_balance_bar) from the stored balance and unread count. */
    static void bindBalanceBar(SectionRenderer screen, View root) {
        // Falls back to the dot3 string when no balance is stored, and to 0 unread, which hides
        // the badge.
        bindBalanceBar(screen, root,
                screen.prefs.getPreferences().getString("balance_str", screen.activity.getString(R.string.dot3)),
                screen.prefs.getPreferences().getInt("notification_count", 0));
    }

    static void bindBalanceBar(SectionRenderer screen, View root, String balance, int notificationCount) {
        ((TextView) root.findViewById(R.id.balance)).setText(balance);
        TextView count = root.findViewById(R.id.notificationCount);
        // Counts above 99 are capped in the text, e.g. 150 shows "99+". A count of zero or less
        // hides the badge.
        count.setText(notificationCount > 99 ? "99+" : String.valueOf(notificationCount));
        count.setVisibility(notificationCount > 0 ? View.VISIBLE : View.GONE);
        // Both taps open a fixed screen, whatever the balance or count.
        root.findViewById(R.id.balanceLayout).setOnClickListener(v ->
                screen.activity.startActivity(new Intent(screen.activity, BalanceActivity.class)));
        root.findViewById(R.id.notification).setOnClickListener(v ->
                screen.activity.startActivity(new Intent(screen.activity, NotificationActivity.class)));
    }
}
