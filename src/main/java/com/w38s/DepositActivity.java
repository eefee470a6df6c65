/*
 * Paged list of the user's deposits. onCreate sends users without a session to login. Otherwise it
 * wires the list, scroll paging and pull-to-refresh, then loads page 1. The page, totalPages and
 * loading fields are shared by the scroll listener, the refresh listener and loadDeposits. loading
 * is set at each request and cleared in finishLoading, so at most one page is in flight. A failed
 * later page steps page back so it can be requested again.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Map;
import java.util.Objects;

import app.adapter.DepositListAdapter;
import app.config.DepositItem;
import app.dialog.ErrorDialogs;
import app.network.ApiRequester;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

/**
 * The user's deposits (balance top-ups), newest first, page by page. Opened from the balance
 * screen and from the /akun/deposit link (which adds the "transfer" extra); both show the same
 * list. Tapping a deposit opens DepositDetailsActivity.
 */
public class DepositActivity extends BaseActivity {

    DepositListAdapter adapter;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    SwipeRefreshLayout swipeRefresh;
    View progressBar, emptyLayout;
    /**
     * The page most recently requested, 1-based.
     */
    int page = 1;
    /**
     * Set from each response's "pages". While it is 0, before any response, the scroll listener
     * never asks for more.
     */
    int totalPages = 0;
    /**
     * Starts true because the first load begins in onCreate, which keeps scrolling and refresh
     * from firing until it ends.
     */
    boolean loading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deposit_activity);

        // Deposits belong to a user, so without a session the screen goes to login.
        if (appConfig.getUsername().isEmpty() || appConfig.getToken().isEmpty()) {
            // finish comes before startActivity, and the return skips the rest of the setup.
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        progressBar = findViewById(R.id.progressBar);
        emptyLayout = findViewById(R.id.layoutInfo);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new DepositListAdapter();
        recyclerView.setAdapter(adapter);

        // The next page is asked for when the last row comes into view.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // Example: with 20 rows and the last visible position at 19, 20 <= 19 + 1 holds,
                // so page 2 is requested if the server reported at least 2 pages.
                if (!loading && page < totalPages && layoutManager.getItemCount() <= layoutManager.findLastVisibleItemPosition() + 1) {
                    // The page is advanced before the request. onFailed undoes the step if it
                    // fails.
                    page += 1;
                    loadDeposits();
                }
            }
        });

        swipeRefresh.setOnRefreshListener(() -> {
            // A refresh during a load is ignored, and only the spinner is stopped.
            if (loading) {
                swipeRefresh.setRefreshing(false);
                return;
            }
            page = 1;
            totalPages = 0;
            // A new adapter drops the old rows, so page 1 is not appended to them.
            adapter = new DepositListAdapter();
            recyclerView.setAdapter(adapter);
            emptyLayout.setVisibility(View.GONE);
            loadDeposits();
        });

        loadDeposits();
    }

    private void loadDeposits() {
        loading = true;
        // The centre progress bar is skipped when the pull-to-refresh spinner is already showing.
        if (!swipeRefresh.isRefreshing()) progressBar.setVisibility(View.VISIBLE);
        Map<String, String> params = appConfig.buildRequestParams();
        params.put("requests[deposits][page]", String.valueOf(page));

        new ApiRequester(this).request(appConfig.buildApiUrl("get"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                // Runs before parsing, so loading is cleared even when the response is an error.
                finishLoading();
                try {
                    JSONObject json = new JSONObject(result);
                    if (!json.getBoolean("success")) {
                        // Both the outer response and the inner "deposits" object carry their own
                        // success flag and message.
                        onFailed(json.getString("message"));
                        return;
                    }
                    JSONObject deposits = json.getJSONObject("deposits");
                    if (!deposits.getBoolean("success")) {
                        onFailed(deposits.getString("message"));
                        return;
                    }
                    totalPages = deposits.getInt("pages");
                    JSONArray results = deposits.getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        // Rows are appended, so each page extends the list.
                        adapter.addItem(DepositItem.fromJson(results.getJSONObject(i)));
                    }
                    // The empty notice is only for an empty first page. An empty later page just
                    // adds nothing.
                    if (page == 1 && results.length() == 0) emptyLayout.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    // requireNonNull throws if the exception has no message.
                    onFailed(Objects.requireNonNull(e.getMessage()));
                }
            }

            @Override
            public void onError(String message) {
                finishLoading();
                onFailed(message);
            }
        });
    }

    private void finishLoading() {
        loading = false;
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * A failed later page steps back, so the next scroll asks for it again.
     */
    private void onFailed(String message) {
        // Example: page 3 fails, page becomes 2, and the next scroll to the bottom asks for 3
        // again. A failing page 1 stays at 1.
        if (page > 1) page -= 1;
        ErrorDialogs.showError(baseContext, message, false);
    }
}
