/*
 * Navigation glue shared by the screens. handleMenuItem maps a bottom-navigation item id to an
 * activity and switches to it without animation. openProduct picks between a link, a subcategory
 * sheet and the order screen for one product entry. Both start the next screen from the activity
 * passed in.
 */
package app.network;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.FavoritesActivity;
import com.w38s.HomeActivity;
import com.w38s.TransactionsActivity;

import app.config.ConfigManager;
import app.config.Product;
import app.dialog.MenuBottomSheet;

import web.id.isipulsa.appkita.R;

/**
 * What the shared bottom menu and the product menu entries do when tapped.
 */
public class MenuActions {

    private MenuActions() {
    }

    /**
     * Opens the screen of a bottom menu item (navb_*). Nothing happens when that screen is the
     * one showing; the home item goes back to the existing home screen.
     */
    public static void handleMenuItem(Activity activity, MenuItem item) {
        final int id = item.getItemId();
        Class<?> target;
        if (id == R.id.navb_home) {
            target = HomeActivity.class;
        } else if (id == R.id.navb_transaksi) {
            target = TransactionsActivity.class;
        } else if (id == R.id.navb_saldo) {
            target = BalanceActivity.class;
        } else if (id == R.id.navb_favorite) {
            target = FavoritesActivity.class;
        } else if (id == R.id.navb_akun) {
            target = AccountActivity.class;
        } else {
            // Ids outside the five navb_ items are ignored.
            return;
        }
        // Tapping the item of the screen already showing does nothing, so repeated taps never
        // stack copies of a screen.
        if (target.isInstance(activity)) {
            return;
        }
        Intent intent = new Intent(activity, target);
        // CLEAR_TOP with SINGLE_TOP brings back the home instance already in the task and closes
        // the screens above it, instead of creating a second home.
        if (target == HomeActivity.class) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        activity.startActivity(intent);
        // Passing 0, 0 turns off the transition animation, so the switch looks like changing tabs.
        activity.overridePendingTransition(0, 0);
        // Every screen except home closes itself after starting the next. Navigation through this
        // menu thus leaves home plus the current screen on the stack.
        if (!(activity instanceof HomeActivity)) {
            activity.finish();
        }
    }

    /**
     * Opens a product menu entry: its link when it has one, a sheet of its subcategories when it
     * has those, else the order screen of the product.
     */
    public static void openProduct(Activity activity, boolean circleIcon, Product product) {
        // A non-empty link takes priority over subcategories and ordering. What the link opens is
        // left to ConfigManager.handleUrl.
        if (product.getLink() != null && !product.getLink().isEmpty()) {
            ConfigManager.getInstance(activity).handleUrl(product.getLink());
            return;
        }
        // Any non-null list, even an empty one, opens the sheet.
        if (product.getSubcategories() != null) {
            new MenuBottomSheet.Builder(activity, product.getTitle(), product.getSubcategories(), circleIcon)
                    .build().show();
            return;
        }
        Intent intent = ConfigManager.getInstance(activity).createOrderIntent();
        // The product is passed to the order screen under the key "product_id".
        intent.putExtra("product_id", product.getId());
        activity.startActivity(intent);
    }
}
