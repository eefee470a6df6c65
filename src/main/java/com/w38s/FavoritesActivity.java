/*
 * Shows the user's saved favorites as a paged product grid. onCreate checks the login, counts the
 * favorites rows to get pageCount, and reads every voucher id in stored order into voucherIds. It
 * then requests the first page, and scrolling to the bottom fetches each later page as a server
 * lookup of up to pageSize ids. Returned vouchers feed the adapter, which
 * FavoriteItemClickListener and SwipeToDeleteCallback read and edit. pendingDeleteId holds a
 * swiped item's id until the undo snackbar closes, and the loading flag blocks a second page
 * request while one is pending.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.adapter.ProductAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.dialog.AlertBuilder;
import app.dialog.ErrorDialogs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ConfigManager;
import app.config.Voucher;

import app.network.AppDatabaseHelper;
import app.network.ApiRequester;
import app.network.AppToast;
import app.network.BottomMenuHelper;
import app.network.MenuActions;

import web.id.isipulsa.appkita.R;

public class FavoritesActivity extends ContactPicker {
	
	ConfigManager session;
	BottomNavigationView bottomNav;
	ApiRequester api;
	GridLayoutManager layoutManager;
	ProductAdapter adapter;
	ProgressBar progressBar;
	SQLiteDatabase database;
	android.content.Context context;
	RecyclerView recyclerView;
	/**
	 * All favorite voucher ids in display order, filled once by loadFavoriteIds. loadNextPage
	 * slices pages from it.
	 */
	ArrayList voucherIds = new ArrayList();
	/**
	 * Ids sent in the latest page request. Its last element marks where the next page starts, and
	 * the success callback checks returned ids against it.
	 */
	ArrayList loadedVoucherIds = new ArrayList();
    int pageSize = 10;
    int page = 1;
    int pageCount = 0;
    /**
     * True while a later page request is pending, so scroll events don't start another.
     */
    boolean loading = false;
	/**
	 * A new page loads once the last visible position is within this many items of the end.
	 */
	int loadThreshold = 1;
    int itemCount = 0;
    int lastVisible = 0;
	/**
	 * Id of the swiped-away voucher whose row is deleted when the snackbar closes. 0 means nothing
	 * is pending, and undo sets it back to 0.
	 */
	int pendingDeleteId; 
	
	@Override
	public void onBackPressed() {
		super.onBackPressed(); 
		overridePendingTransition(0, 0);
	}
	
    public void menuClickListener(MenuItem item) {
        MenuActions.handleMenuItem(this, item);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites_activity);
		context = this;
		
		session = ConfigManager.getInstance(this);

		// Without a stored username and token the user goes to login instead. The return skips the
		// rest of setup, which depends on the session.
		if (session.getUsername().isEmpty() || session.getToken().isEmpty()) {
			finish();
			startActivity(new Intent(this, LoginActivity.class));
			return;
		}

		api = new ApiRequester(this);
		
		// Avoid window transition animation
		overridePendingTransition(0, 0);
			
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		database = new AppDatabaseHelper(context).getReadableDatabase();
		long total = DatabaseUtils.queryNumEntries(database, "favorites");
		// The cast to double avoids integer division. For example, 23 rows with pageSize 10 give
		// ceil(2.3) = 3 pages, and 0 rows give 0, so scrolling never loads more.
		pageCount = (int) Math.ceil((double) total / pageSize);
		if (total == 0) {
			findViewById(R.id.empty).setVisibility(View.VISIBLE);
			findViewById(R.id.nestedScrollView).setVisibility(View.GONE);
		}

		// Navigation bottom
		this.bottomNav = findViewById(R.id.navigation_bottom);
		// With the bottom menu shown, the favorites tab is marked checked and any cached custom
		// menu from preferences is applied. Otherwise the toolbar gets an up arrow that acts as
		// back, and the bar is hidden.
		if (!(boolean) session.getConfig("hide_bottom_menu", false)) {
			Menu menu = bottomNav.getMenu();
			menu.findItem(R.id.navb_favorite).setChecked(true);
			if (session.getPreferences().getString("custom_bottom_menu", null) != null) {
				try {
					JSONObject json = new JSONObject(session.getPreferences().getString("custom_bottom_menu","{}"));
					BottomMenuHelper.setupMenu(baseContext, bottomNav, json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
        	for (int i = 0; i < menu.size(); i++){
            	applyMenuFont(menu.getItem(i));
        	}
		} else {
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
			bottomNav.setVisibility(View.GONE);
		}
	
		// Loading progress
		this.progressBar = findViewById(R.id.progressBar);

		// Swipe down refresh
		SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(() -> {
			// Refreshing restarts this activity with an empty animation extra, which rebuilds the
			// list from the database instead of updating it in place.
			startActivity(getIntent().putExtra("animation", ""));
			finish();
		});

		// On scroll end listener
		NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);

		// Recycler view
		this.recyclerView = findViewById(R.id.recyclerView);
		this.layoutManager = session.createGridLayoutManager(session.shouldShowProductImage());
		this.recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		this.adapter = new ProductAdapter(context);
		adapter.setListener(new FavoriteItemClickListener(this));
		recyclerView.setAdapter(adapter);
		
		// Swipe to delete
		attachSwipeToDelete();
		
		nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
			// Check if we've reached the bottom of the screen
			if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
				itemCount = layoutManager.getItemCount();
				lastVisible = layoutManager.findLastVisibleItemPosition();
				// Example: with 10 items loaded, itemCount 10 and last visible position 9 give 10
				// <= 9 + 1, so page 2 loads if pageCount is at least 2. page is incremented before
				// loadNextPage, so the callbacks see the new number.
				if (page < pageCount && !loading && itemCount <= lastVisible + loadThreshold) {
					loading = true;
					page++;
					loadNextPage();
					progressBar.setVisibility(View.VISIBLE);
					// The bottom bar slides down by its own height while a page loads; both
					// request callbacks slide it back.
					bottomNav.animate().translationY(bottomNav.getHeight()).alpha(1.0f).setListener(null);
				}
			}
		});

		// Ids must be read before the first page, because loadNextPage returns at once on an empty
		// list.
		loadFavoriteIds();
		loadNextPage();
		
		// Load custom bottom menu data
		Map params = session.buildRequestParams();
		params.put("requests[1]", "bottom_menu");
    	api.request(session.buildApiUrl("get"), params,
        	new ApiRequester.ApiCallback() {
	        	@Override
        		public void onError(String response) {}
            	@Override
            	public void onSuccess(String response) {
					try {
						JSONObject json = new JSONObject(response);
						if (json.getBoolean("success")) {
							if (json.has("bottom_menu") && json.getJSONObject("bottom_menu").getBoolean("success")) {
								JSONObject results = json.getJSONObject("bottom_menu").getJSONObject("results");
								session.getPreferences().edit().putString("custom_bottom_menu", results.toString()).apply();
								BottomMenuHelper.setupMenu(baseContext, bottomNav, results);
							} else {
								session.getPreferences().edit().remove("custom_bottom_menu").apply();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
            	}
		});
	}
	
	private void attachSwipeToDelete() {
		// Drag directions are 0, so rows can't be reordered; swiping left or right removes one.
		SwipeToDeleteCallback callback = new SwipeToDeleteCallback(this, 0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// When image toggling is offered, two overflow items swap visibility. Choosing one saves
		// the preference, rebuilds the grid layout manager and switches the adapter's grid mode.
		if (session.shouldShowProductImageButton()) {
			MenuItem menuShow = menu.add(getString(R.string.show_images));
			menuShow.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
			MenuItem menuHide = menu.add(getString(R.string.hide_images));
			menuHide.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
			menuShow.setOnMenuItemClickListener((menuItem) -> {
				menuShow.setVisible(false);
				menuHide.setVisible(true);
				session.setShowProductImage(true);
				AppToast.makeToast(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, AppToast.TYPE_INFO).show();
				layoutManager = session.createGridLayoutManager(true);
		        recyclerView.setLayoutManager(layoutManager);
				adapter.setGridMode(true);
				return true;
			});
			menuHide.setOnMenuItemClickListener((menuItem) -> {
				menuHide.setVisible(false);
				menuShow.setVisible(true);
				session.setShowProductImage(false);
				AppToast.makeToast(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, AppToast.TYPE_INFO).show();
				layoutManager = session.createGridLayoutManager(false);
		        recyclerView.setLayoutManager(layoutManager);
				adapter.setGridMode(false);
				return true;
			});
			// Only the item that would change the current setting stays visible.
			if (session.shouldShowProductImage()) {
				menuShow.setVisible(false);
			} else {
				menuHide.setVisible(false);
			}
		}
		// Delete all
		MenuItem deleteAllItem = menu.add(getString(R.string.delete_all));
		deleteAllItem.setOnMenuItemClickListener((menuItem) -> {
			showDeleteAllDialog();
			return true;
		});
		return true;
	}

	private void showDeleteAllDialog() {
		new AlertBuilder(context).setTitle(R.string.delete_all)
			.setMessage(getString(R.string.clear_favorite_message))
			.setNegativeButton(R.string.no, (dialog, which) -> {})
			.setPositiveButton(R.string.yes, (dialog, which) -> {
				// A null where clause deletes every favorites row. The restart that follows
				// rebuilds the list and empty view from the cleared table.
				database.delete("favorites", null, null);
   				AppToast.makeToast(context, getString(R.string.favorites_deleted_all), Toast.LENGTH_SHORT, AppToast.TYPE_SUCCESS).show();
   				// Refresh activity
				startActivity(getIntent().putExtra("animation", ""));
                finish();
			}).show();
	}
	
	private void loadFavoriteIds() {
		// Rows sort by last_order ascending, then by id descending within equal last_order, and
		// that order becomes the page order.
		Cursor cursor = database.rawQuery("select * from favorites order by last_order, id desc", null);
		int len = cursor.getCount();
		// On an empty cursor the count is 0, so the loop below doesn't run.
		cursor.moveToFirst();
		for (int i = 0; i < len; i++) {
			voucherIds.add(cursor.getInt(cursor.getColumnIndex("voucher_id")));
			cursor.moveToNext();
		}
		cursor.close();
	}

	private void loadNextPage() {
		// With no favorites no request is made; the empty view set in onCreate covers this case.
		if (this.voucherIds.size() == 0) return;
		int start = 0;
		// The next page starts just after the previous page's last id. For example, if that id
		// sits at index 9, start is 10. The old ids are then cleared, so loadedVoucherIds holds
		// only this page.
		if (loadedVoucherIds.size() != 0) {
			start = voucherIds.indexOf(loadedVoucherIds.get(loadedVoucherIds.size()-1)) + 1;
			loadedVoucherIds.clear();
		}
		int totalVouchers = this.voucherIds.size();
		StringBuilder voucherIds = new StringBuilder();
		// Takes up to pageSize ids from start and skips indexes past the end. For example, 23 ids
		// with start 20 add indexes 20 to 22. Each id is preceded by a comma, so the string looks
		// like ",5,8".
		for (int i = start; i < (pageSize + start); i++) {		
			if (i < totalVouchers) {
				if (loadedVoucherIds.size() < (pageSize)) {
					this.loadedVoucherIds.add(this.voucherIds.get(i));
					voucherIds.append(",");
					voucherIds.append(this.voucherIds.get(i));
				} else {
					break;
				}
			}
		}
		Map params = session.buildRequestParams();
		params.put("requests[vouchers_by_id][id]", voucherIds.toString());
    	api.request(session.buildApiUrl("get"), params,
			new ApiRequester.ApiCallback() {
            	@Override
            	public void onError(String response) {
					// Only the first page replaces the shimmer placeholder; later pages use the
					// progress bar instead.
					if (page == 1) {
						ShimmerFrameLayout shimmer = findViewById(R.id.shimmer);
						shimmer.stopShimmer();
						shimmer.setVisibility(View.GONE);
					}
					ErrorDialogs.showError(context, response, false);
					// Clearing loading re-enables scroll paging, and the bottom bar and progress
					// bar are restored.
					loading = false;
           			bottomNav.animate().translationY(0).alpha(1.0f).setListener(null);
					progressBar.setVisibility(View.GONE);
            	}
            	@Override
            	public void onSuccess(String response) {
					if (page == 1) {
						ShimmerFrameLayout shimmer = findViewById(R.id.shimmer);
						shimmer.stopShimmer();
						shimmer.setVisibility(View.GONE);
					}
				try {
				    JSONObject json = new JSONObject(response);
        		    if (json.getBoolean("success")) {
						if (json.getJSONObject("vouchers_by_id").getBoolean("success")) {
							JSONArray array = json.getJSONObject("vouchers_by_id").getJSONArray("results");
							Map descs = new HashMap();
							for (int i = 0; i < array.length(); i++) {							
							    JSONObject item = array.getJSONObject(i);
							    // A returned id that isn't among this page's requested ids has its
							    // favorites row deleted, but the voucher is still added to the
							    // list.
							    if (!loadedVoucherIds.contains(item.getInt("id"))) {
							    	database.delete("favorites", "voucher_id=" + item.getInt("id"), null);
							    }
							    if (item.has("description")) {
							        // Descriptions are keyed by the id as a string and saved in
							        // one call after the loop, only if any were returned.
							        descs.put(String.valueOf(item.getInt("id")), item.getString("description"));
							    }
								adapter.addItem(Voucher.fromJson(baseContext, item));
							}
							if (!descs.isEmpty()) session.saveVoucherDescriptions(descs);
						} else {
							ErrorDialogs.showError(context, json.getJSONObject("vouchers_by_id").getString("message"), false);						
						}
        		    } else {
        		        ErrorDialogs.showError(context, json.getString("message"), false);
        		    }
        		} catch (JSONException e) {
        		    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
        		}
        		// This runs after every outcome, including a parse error, so a bad response
        		// doesn't leave paging blocked.
        		loading = false;
       				bottomNav.animate().translationY(0).alpha(1.0f).setListener(null);
					progressBar.setVisibility(View.GONE);
            	}
			});
	}
}
