/*
 * Shows notifications in three tabs and offers two bulk actions from the menu. Each tab holds a
 * NotificationsFragment: the codes 2, 0 and 1 are paired with the titles all, unread and already
 * read. Marking all as read, or deleting read or all notifications, posts to the API behind a
 * non-cancelable loading dialog. On success the screen relaunches its own intent and finishes, so
 * the tabs are rebuilt with fresh data. Network errors and server-side failures are shown through
 * ErrorDialogs.
 */
package com.w38s;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Map;
import java.util.Objects;

import app.dialog.AlertBuilder;
import app.dialog.ErrorDialogs;

import app.fragments.NotificationsFragment;

import app.adapter.PagerAdapter;

import app.widget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiRequester;
import app.network.AppToast;

import web.id.isipulsa.appkita.R;

public class NotificationActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.notifications_activity);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    ViewPager2 viewPager = findViewById(R.id.pager);
    TabLayout tabs = findViewById(R.id.tabs);
    PagerAdapter adapter = new PagerAdapter(this);
    adapter.addFragment(new NotificationsFragment(this, 2), null, getString(R.string.all));
    adapter.addFragment(new NotificationsFragment(this, 0), null, getString(R.string.unread));
    adapter.addFragment(new NotificationsFragment(this, 1), null, getString(R.string.already_read));
    viewPager.setAdapter(adapter);
    // Tabs are created by attach, and each tab's text comes from the adapter title at the same
    // position, so tab order follows the addFragment order.
    TabLayoutMediator mediator = new TabLayoutMediator(tabs, viewPager, (tab, position) -> tab.setText(adapter.getTitle(position)));
    mediator.attach();
    // This must run after attach, because the tab views exist only once the mediator has populated
    // the TabLayout. Child 0 is the strip holding one view per tab. Every TextView inside each tab
    // view gets the bold typeface.
    ViewGroup tabsRoot = (ViewGroup) tabs.getChildAt(0);
    int tabCount = tabsRoot.getChildCount();
    for (int i = 0; i < tabCount; i++) {
      ViewGroup tabView = (ViewGroup) tabsRoot.getChildAt(i);
      int childCount = tabView.getChildCount();
      for (int j = 0; j < childCount; j++) {
        View child = tabView.getChildAt(j);
        if (child instanceof TextView) {
          ((TextView) child).setTypeface(getBoldTypeface(), Typeface.BOLD);
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.notification, menu);
    // Returning true makes the inflated menu visible.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.mark_as_read) {
      markAllAsRead();
      return true;
    }
    if (item.getItemId() == R.id.delete_all) {
      showDeleteDialog();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void showDeleteDialog() {
    // A one-element array lets the choice lambda change the value. Its default, "already_read",
    // matches the preselected index 0, so confirming without touching the list deletes read
    // notifications only.
    final String[] selected = { "already_read" };
    String[] options = { getString(R.string.delete_already_read_notifications), getString(R.string.delete_all_notifications) };
    // Index 0 maps to "already_read" and index 1 to "all". Cancelling sends nothing, and the
    // dialog cannot be dismissed any other way because it is not cancelable.
    new AlertBuilder(baseContext)
      .setTitle(R.string.delete)
      .setSingleChoiceItems(options, 0, (dialog, which) -> selected[0] = which == 0 ? "already_read" : "all")
      .setCancelable(false)
      .setNegativeButton(R.string.cancel, (dialog, which) -> {})
      .setPositiveButton(R.string.confirm, (dialog, which) -> deleteNotifications(selected[0]))
      .show();
  }

  /**
   * The type is whichever string showDeleteDialog chose. It is added as "type" on top of the base
   * request params from appConfig.
   */
  private void deleteNotifications(String type) {
    LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(baseContext)
      .setMessage(getString(R.string.processing))
      .setCancelable(false)
      .build();
    // Both callbacks dismiss this dialog first, so it never stays open after a response or an
    // error.
    loadingDialog.show();
    Map post = appConfig.buildRequestParams();
    post.put("type", type);
    new ApiRequester(this).request(appConfig.buildApiUrl("delete-notifications"), post, new ApiRequester.ApiCallback() {
      @Override
      public void onError(String error) {
        loadingDialog.dismiss();
        ErrorDialogs.showError(baseContext, error, false);
      }
      @Override
      public void onSuccess(String response) {
        loadingDialog.dismiss();
        try {
          JSONObject json = new JSONObject(response);
          if (json.getBoolean("success")) {
            AppToast.makeToast(baseContext, getString(R.string.all_notifications_deleted), Toast.LENGTH_SHORT, AppToast.TYPE_SUCCESS).show();
            // Starting this activity's own intent and then finishing rebuilds the screen, so every
            // tab reloads its list after the deletion.
            startActivity(getIntent());
            finish();
          } else {
            // success false shows the server's message. A missing "success" or "message" key
            // throws JSONException, which the catch below reports instead.
            ErrorDialogs.showError(baseContext, json.getString("message"), false);
          }
        } catch (JSONException e) {
          ErrorDialogs.showError(baseContext, Objects.requireNonNull(e.getMessage()), false);
        }
      }
    });
  }

  /**
   * Follows the same flow as deleteNotifications but sends only the base params, with no type.
   */
  private void markAllAsRead() {
    LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(baseContext)
      .setMessage(getString(R.string.processing))
      .setCancelable(false)
      .build();
    loadingDialog.show();
    Map post = appConfig.buildRequestParams();
    new ApiRequester(this).request(appConfig.buildApiUrl("notifications-mark-as-read"), post, new ApiRequester.ApiCallback() {
      @Override
      public void onError(String error) {
        loadingDialog.dismiss();
        ErrorDialogs.showError(baseContext, error, false);
      }
      @Override
      public void onSuccess(String response) {
        loadingDialog.dismiss();
        try {
          JSONObject json = new JSONObject(response);
          if (json.getBoolean("success")) {
            AppToast.makeToast(baseContext, getString(R.string.all_notifications_mark_as_read), Toast.LENGTH_SHORT, AppToast.TYPE_SUCCESS).show();
            // A relaunch refreshes the tabs here too, so read state updates in all three lists.
            startActivity(getIntent());
            finish();
          } else {
            ErrorDialogs.showError(baseContext, json.getString("message"), false);
          }
        } catch (JSONException e) {
          ErrorDialogs.showError(baseContext, Objects.requireNonNull(e.getMessage()), false);
        }
      }
    });
  }
}
