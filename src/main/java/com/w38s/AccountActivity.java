/*
 * Shows the signed-in user's account screen: a collapsing toolbar, a two-tab pager holding a menu
 * fragment and a profile fragment, and an optional bottom navigation bar. onCreate builds every
 * view and fragment first, then calls loadAccountData as its last step. That call sends one
 * batched API request, and AccountResponseCallback fills the fields of this activity from the
 * reply. The account field stays null until a successful reply arrives, and the edit-profile
 * action depends on it.
 */
package com.w38s;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.PagerAdapter;
import app.fragments.MenuFragment;
import app.fragments.ProfileFragment;
import app.config.Account;
import app.network.ApiRequester;
import app.network.BottomMenuHelper;
import app.network.MenuActions;

import web.id.isipulsa.appkita.R;

public class AccountActivity extends BaseActivity {

    MenuFragment menuFragment;
    ProfileFragment profileFragment;
    ApiRequester requestHelper;
    TextView nameHeader, emailHeader;
    Account account;
    CollapsingToolbarLayout collapsingToolbar;
    BottomNavigationView bottomNavigation;
    /**
     * Asks for five named results in one "get" call. AccountResponseCallback reads the reply under
     * these same keys, so a renamed key here must be renamed there too.
     */
    private void loadAccountData() {
        Map params = appConfig.buildRequestParams();
        params.put("requests[0]", "account_details");
        params.put("requests[1]", "account_menu");
        params.put("requests[2]", "unread_notification_count");
        params.put("requests[3]", "bottom_menu");
        params.put("requests[4]", "settings");
        String url = appConfig.buildApiUrl("get");
        requestHelper.request(url, params, new AccountResponseCallback(this));
    }
    public void menuClickListener(MenuItem menuItem) {
        MenuActions.handleMenuItem(this, menuItem);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A zero animation pair turns off the exit transition, matching the one turned off on
        // entry in onCreate.
        overridePendingTransition(0, 0);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity);
        collapsingToolbar = findViewById(R.id.toolbar_layout);
        collapsingToolbar.setTitle(getString(R.string.dot3));
        collapsingToolbar.setCollapsedTitleTypeface(getBoldTypeface());
        collapsingToolbar.setExpandedTitleTypeface(getBoldTypeface());
        // A transparent expanded title means the title only shows once the toolbar collapses. The
        // callback later replaces this starting title with the account name.
        collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT);
        overridePendingTransition(0, 0);

        requestHelper = new ApiRequester(this);
        bottomNavigation = findViewById(R.id.navigation_bottom);
        // When the bottom menu is hidden, the scroll view's padding is cleared so content fills
        // the space the bar would have used.
        if ((Boolean) appConfig.getConfig("hide_bottom_menu", false)) {
            findViewById(R.id.nestedScrollView).setPadding(0,0,0,0);
            bottomNavigation.setVisibility(View.GONE);
        } else {
            Menu bottomMenu = bottomNavigation.getMenu();
            bottomMenu.findItem(R.id.navb_akun).setChecked(true);
            // Applies the bottom menu that AccountResponseCallback cached from an earlier reply,
            // so the custom menu appears before the network answers. A cached value that cannot be
            // parsed is only logged, and the default menu stays.
            if (appConfig.getPreferences().getString("custom_bottom_menu", null) != null) {
                try {
                    BottomMenuHelper.setupMenu(baseContext, bottomNavigation, new JSONObject(appConfig.getPreferences().getString("custom_bottom_menu", "{}")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Apply font tiap item
            for (int i = 0; i < bottomMenu.size(); i++) {
                applyMenuFont(bottomMenu.getItem(i));
            }
        }
        
        ViewPager2 pager = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tabs);

        menuFragment = new MenuFragment(baseContext);
        profileFragment = new ProfileFragment();
        nameHeader = findViewById(R.id.header);
        emailHeader = findViewById(R.id.header2);
        PagerAdapter adapter = new PagerAdapter(this);
        adapter.addFragment(menuFragment, null, getResources().getString(R.string.menu));
        adapter.addFragment(profileFragment, null, getResources().getString(R.string.profile));
        pager.setAdapter(adapter);

        // Tab titles come from the adapter in the order the fragments were added: menu first, then
        // profile.
        new TabLayoutMediator(tabLayout, pager, (tab, position) -> tab.setText(adapter.getTitle(position))).attach();
        // Tab views exist only after the mediator is attached, so this loop must follow attach.
        // The first child of the TabLayout is taken as the strip, and every TextView found inside
        // each tab is set bold.
        ViewGroup strip = (ViewGroup) tabLayout.getChildAt(0);
        int childCount = strip.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ViewGroup tab = (ViewGroup) strip.getChildAt(i);
            for (int k = 0; k < tab.getChildCount(); k++) {
                View tabView = tab.getChildAt(k);
                if (tabView instanceof TextView) {
                    ((TextView) tabView).setTypeface(getBoldTypeface(), Typeface.BOLD);
                }
            }
        }
        // Runs last because the callback writes into the fragments, header views and bottom
        // navigation created above.
        loadAccountData();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single always-visible edit action.
        MenuItem item = menu.add(getString(R.string.edit_profile));
        item.setIcon(R.drawable.ic_edit_white_24dp);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is not checked. Whenever an account has loaded, a selected item opens the
        // editor with that account. Before the first successful reply, the tap falls through to
        // the default handling.
        if (account != null) {
            Intent i = new Intent(baseContext, EditProfileActivity.class);
            i.putExtra("account", account);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
