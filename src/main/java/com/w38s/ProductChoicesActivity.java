/*
 * Lists the vouchers whose ids arrive in the "product" extra, fetching them from the API in pages
 * of pageSize ids. The first page loads at once under a shimmer. Each later page loads when the
 * NestedScrollView reaches its bottom, and its items are appended to the adapter. Voucher
 * descriptions from each page are saved in the session. Taps open checkout through
 * ItemClickListener. The overflow menu switches between image and no-image layouts, and
 * pull-to-refresh restarts the screen.
 */
package com.w38s;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;

import app.adapter.ProductAdapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ConfigManager;
import app.config.Voucher;

import app.network.ApiRequester;

import app.dialog.ErrorDialogs;

import web.id.isipulsa.appkita.R;

public class ProductChoicesActivity extends ContactPicker {

  ProductAdapter adapter;
  ApiRequester apiClient;
  Context context;
  ConfigManager session;

  // Pagination variables
  int requestedCount = 0;
  /**
   * Index of the last id sent so far. For 25 ids and pageSize 10 it ends at 9, then 19, then 24,
   * and each new page starts one past it.
   */
  int offset = 0;
  int pageSize = 10;
  int currentPage = 1;
  /**
   * Computed once in onCreate from the id count, for example 25 ids give 3 pages.
   */
  int totalPages = 0;
  /**
   * Set before a request and cleared in both callbacks, so repeated scroll events cannot start
   * overlapping page loads.
   */
  boolean loading = false;

  // Lazy load variables
  RecyclerView recyclerView;
  GridLayoutManager layoutManager;
  int prefetchDistance = 1;
  int firstVisible = 0;
  int lastVisible = 0;

  List<String> productIds;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final String title = getIntent().getStringExtra("title");
    final String productText = getIntent().getStringExtra("product");
    // If either extra is missing, the screen leaves before any layout is set.
    if (title == null || productText == null) {
      onBackPressed();
      return;
    }

    setContentView(R.layout.product_choices_activity);

    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle(title);
    setSupportActionBar(toolbar);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // Drops the first and last characters and splits on ", ", so "[12, 15, 20]" becomes "12", "15"
    // and "20". The resulting list has a fixed size.
    productIds = Arrays.asList(productText.substring(1, productText.length()-1).split(", "));
    // The double cast avoids integer division: 25 / 10.0 = 2.5, which rounds up to 3.
    totalPages = (int) Math.ceil((double) productIds.size() / pageSize);

    this.context = this;
    this.session = ConfigManager.getInstance(this);
    this.apiClient = new ApiRequester(this);

    SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
    // Refreshing relaunches the same intent, so paging restarts from page 1 with an empty adapter.
    swipeRefreshLayout.setOnRefreshListener(() -> {
      startActivity(getIntent());
      finish();
    });

    NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
    recyclerView = findViewById(R.id.recyclerView);
    layoutManager = session.createGridLayoutManager(session.shouldShowProductImage());
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    adapter = new ProductAdapter(context);
    // This constructor selects the choices-screen path in ItemClickListener.
    adapter.setListener(new ItemClickListener(this));
    recyclerView.setAdapter(adapter);

    nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
      // This fires only at the exact bottom, where the scroll offset equals the content height
      // minus the viewport height.
      if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
        firstVisible = layoutManager.findFirstVisibleItemPosition();
        lastVisible = layoutManager.findLastVisibleItemPosition();
        // currentPage is advanced before the request, and onError steps it back if the load fails.
        if (currentPage < totalPages && !loading && firstVisible <= (lastVisible + prefetchDistance)) {
          loading = true;
          currentPage++;
          ProgressBar progressBar = findViewById(R.id.progressBar);
          progressBar.setVisibility(View.VISIBLE);
          // Scrolling is posted so it runs after the progress bar becomes visible, bringing the
          // spinner into view.
          progressBar.post(() -> nestedScrollView.fullScroll(View.FOCUS_DOWN));
          loadPage();
        }
      }
    });
    loadPage();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Both items are added and one is hidden, so exactly one of show and hide is visible at a
    // time.
    if (session.shouldShowProductImageButton()) {
      final MenuItem showImages = menu.add(getString(R.string.show_images));
      showImages.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
      final MenuItem hideImages = menu.add(getString(R.string.hide_images));
      hideImages.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
      if (session.shouldShowProductImage()) {
        showImages.setVisible(false);
      } else {
        hideImages.setVisible(false);
      }
      showImages.setOnMenuItemClickListener(item -> {
        session.setShowProductImage(true);
        // The field is replaced as well as the view's manager, so the scroll listener reads
        // positions from the current layout.
        layoutManager = session.createGridLayoutManager(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setGridMode(true);
        hideImages.setVisible(true);
        showImages.setVisible(false);
        return true;
      });
      hideImages.setOnMenuItemClickListener(item -> {
        session.setShowProductImage(false);
        layoutManager = session.createGridLayoutManager(false);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setGridMode(false);
        showImages.setVisible(true);
        hideImages.setVisible(false);
        return true;
      });
    }
    return super.onCreateOptionsMenu(menu);
  }

  private void loadPage() {
    // Reset per call so that it counts only this page's ids, which onError subtracts from offset.
    requestedCount = 0;
    if (productIds.size() == 0) {
      return;
    }
    // An offset of 0 means nothing has been sent yet, so the first page starts at index 0 rather
    // than 1.
    int start = offset > 0 ? offset + 1 : 0;
    int total = productIds.size();
    StringBuilder ids = new StringBuilder();
    for (int i = start; i < start + pageSize; i++) {
      if (i < total && requestedCount < pageSize) {
        requestedCount++;
        offset = i;
        // The id string keeps a leading comma, for example ",12,15,20".
        ids.append(",").append(productIds.get(i));
      }
    }
    Map post = session.buildRequestParams();
    post.put("requests[vouchers_by_id][id]", ids.toString());
    apiClient.request(session.buildApiUrl("get"), post, new ApiRequester.ApiCallback() {
      @Override
      public void onError(String error) {
        // For example, a failed second page moves offset from 19 back to 9, so the retry starts
        // again at index 10.
        offset -= requestedCount; // Revert offset
        // The shimmer covers the first page only, so it is checked before the page is reverted.
        if (currentPage == 1) {
          ShimmerFrameLayout shimmer = findViewById(R.id.shimmer);
          shimmer.stopShimmer();
          shimmer.setVisibility(View.GONE);
        }
        currentPage--; // Revert page
        ErrorDialogs.showError(context, error, false);
        // Clearing the flag lets the next scroll to the bottom retry the failed page.
        loading = false;
        findViewById(R.id.progressBar).setVisibility(View.GONE);
      }
      @Override
      public void onSuccess(String response) {
        try {
          JSONObject result = new JSONObject(response);
          if (result.getBoolean("success")) {
            // The outer flag covers the whole call and the inner one covers the "vouchers_by_id"
            // request; each failure shows its own message.
            if (result.getJSONObject("vouchers_by_id").getBoolean("success")) {
              JSONArray results = result.getJSONObject("vouchers_by_id").getJSONArray("results");
              Map<String, String> descriptionCache = new HashMap<>();
              for (int i = 0; i < results.length(); i++) {
                JSONObject item = results.getJSONObject(i);
                if (item.has("description")) {
                  // Descriptions are keyed by the voucher id as a string. Items without a
                  // description are still added to the adapter below.
                  descriptionCache.put(String.valueOf(item.getInt("id")), item.getString("description"));
                }
                adapter.addItem(Voucher.fromJson(baseContext, item));
              }
              if (descriptionCache.size() > 0) {
                // The cache is saved once per page, and only when at least one item had a
                // description.
                session.saveVoucherDescriptions(descriptionCache);
              }
            } else {
              ErrorDialogs.showError(context, result.getJSONObject("vouchers_by_id").getString("message"), false);
            }
          } else {
            ErrorDialogs.showError(context, result.getString("message"), false);
          }
        } catch (JSONException je) {
          ErrorDialogs.showError(context, je.getMessage(), false);
        }
        // These cleanup steps run after every success response, including error messages and JSON
        // parse failures, so the screen never stays stuck in the loading state.
        loading = false;
        if (currentPage == 1) {
          ShimmerFrameLayout shimmer = findViewById(R.id.shimmer);
          shimmer.stopShimmer();
          shimmer.setVisibility(View.GONE);
        }
        findViewById(R.id.progressBar).setVisibility(View.GONE);
      }
    });
  }

}
