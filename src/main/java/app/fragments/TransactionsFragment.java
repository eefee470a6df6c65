/*
 * Shows a paged, filterable list of transactions for one status, loading pages from the "get" API
 * into a TransactionListAdapter. onCreateView sets up the shared request map and the list and asks
 * for page 1; a RecyclerView scroll listener then advances page as the last item comes into view,
 * and both swipe-to-refresh and the refresh button call resetList, which replaces the adapter and
 * starts over. page, totalPages and loading are shared between the scroll listener,
 * loadTransactions and its callbacks: the listener sets loading and increments page, and each
 * reply clears loading and steps page back if a later page failed. An optional ResultCallback gets
 * the raw text of each successful reply for the current adapter.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import androidx.recyclerview.widget.DividerItemDecoration;

import app.adapter.TransactionListAdapter;

import java.util.Map;
import java.util.Objects;

import app.dialog.ErrorDialogs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.TransactionFilter;
import app.config.ConfigManager;
import app.config.Transaction;

import app.network.ApiRequester;

import web.id.isipulsa.appkita.R;

public class TransactionsFragment extends Fragment {
    /**
     * Its product, sid and date range go into a request only when non-empty.
     */
    private TransactionFilter filter;
    private ConfigManager api;
    private TransactionListAdapter adapter;
    private LinearLayout emptyLayout;
    /**
     * Built once in onCreateView and reused by every request; each put replaces the earlier value
     * of its key, and a key once added stays in the map.
     */
    private Map params;
    private RecyclerView recyclerView;
    /**
     * When set, requests also carry the bottom_menu entry and successful replies are passed to it.
     */
    private ResultCallback resultListener;
    private ShimmerFrameLayout shimmerLayout;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The value "all" sends no status key.
     */
    private String status;
    /**
     * Set only to 1, so the extra entry's key is "requests[1]".
     */
    private final int listType;
    /**
     * True while a later page is being fetched; set by the scroll listener and cleared by both
     * callbacks.
     */
    private boolean loading;
    private int itemCount;
    private int lastVisible;
    private int page;
    private int totalPages;

    public TransactionsFragment(final String status, final TransactionFilter filter) {
        this.status = status;
        this.filter = filter;
        this.listType = 1;
        // Kept in the arguments, so that the fragment the system recreates shows the same list.
        final Bundle arguments = new Bundle();
        arguments.putString("status", status);
        arguments.putSerializable("filter", filter);
        setArguments(arguments);
    }

    /**
     * The system recreates the fragment (rotation, process restore) with this one; onCreate then
     * takes its status and filter from the arguments.
     */
    public TransactionsFragment() {
        // These defaults are replaced in onCreate by the values saved in the arguments.
        this("all", new TransactionFilter());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both constructors store status and filter in the arguments, so these reads find them.
        status = requireArguments().getString("status");
        filter = (TransactionFilter) requireArguments().getSerializable("filter");
    }

    /**
     * Buat load data transaksi
     */
    private void loadTransactions() {
        // Nothing is requested after the fragment is detached.
        if (getActivity() == null) return;

        // For page 1 the list and empty layout are hidden behind the shimmer placeholder until the
        // reply arrives.
        if (page == 1) {
            if (!shimmerLayout.isShimmerStarted()) {
                shimmerLayout.startShimmer();
            }

            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            shimmerLayout.setVisibility(View.VISIBLE);
        }

        if (!filter.getProduct().isEmpty()) {
            params.put("requests[transactions][produk]", filter.getProduct());
        }

        if (!filter.getSid().isEmpty()) {
            params.put("requests[transactions][sid]", filter.getSid());
        }

        if (!filter.getFromDate().isEmpty()) {
            params.put("requests[transactions][dari_tanggal]", filter.getFromDate());
        }

        if (!filter.getToDate().isEmpty()) {
            params.put("requests[transactions][ke_tanggal]", filter.getToDate());
        }

        if (!status.equals("all")) {
            params.put("requests[transactions][status]", status);
        }

        // The page key is overwritten on each call; page 3 sends "3".
        params.put("requests[transactions][page]", String.valueOf(page));

        if (resultListener != null) {
            params.put("requests[" + listType + "]", "bottom_menu");
        }

        // A refresh replaces the adapter; the reply of a request made for the old one is dropped.
        final TransactionListAdapter target = adapter;
        new ApiRequester(getActivity()).request(api.buildApiUrl("get"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onSuccess(String output) {
                // Example: page 2 is in flight, the user refreshes and resetList installs a new
                // adapter; the page 2 reply then returns here without touching the new list or
                // page.
                if (target != adapter) return;
                if (resultListener != null) {
                    // The listener sees the raw reply before parsing, unsuccessful ones included.
                    resultListener.onResult(output);
                }

                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                // Cleared before the attachment check, so a detached fragment does not stay
                // locked.
                loading = false;
                if (getActivity() != null) {
                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);

                    // An unsuccessful or unreadable later page is asked for again on the next
                    // scroll, as in onError.
                    boolean failed = false;
                    try {
                        final JSONObject response = new JSONObject(output);
                        if (response.getBoolean("success")) {
                            final JSONObject obj = response.getJSONObject("transactions");
                            totalPages = obj.getInt("pages");

                            final JSONArray jsonArray = obj.getJSONArray("results");
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    final JSONObject item = jsonArray.getJSONObject(i);
                                    final Transaction transaction = new Transaction();
                                    transaction.setId(item.getInt("id"));

                                    if (item.has("image")) {
                                        final String image = item.getString("image");
                                        // A missing or empty image falls back to the product
                                        // asset, e.g. product id "A1" gives
                                        // buildUrl("/assets/A1.png").
                                        if (image.isEmpty()) {
                                            transaction.setImage(api.buildUrl("/assets/" + item.getJSONObject("product").getString("id") + ".png"));
                                        } else {
                                            transaction.setImage(image);
                                        }
                                    } else {
                                        transaction.setImage(api.buildUrl("/assets/" + item.getJSONObject("product").getString("id") + ".png"));
                                    }

                                    transaction.setProvider(item.getJSONObject("provider").getString("name"));
                                    transaction.setVoucher(item.getJSONObject("voucher").getString("name"));
                                    // An empty customer_id falls back to the phone field.
                                    transaction.setCustomerId(!item.getString("customer_id").isEmpty() ? item.getString("customer_id") : item.getString("phone"));
                                    transaction.setPriceStr(item.getString("price_str"));
                                    transaction.setStatus(item.getString("status").toUpperCase());
                                    transaction.setDate(item.getString("date"));

                                    // Replies without is_success get all six status flags set to
                                    // false.
                                    if (item.has("is_success")) {
                                        transaction.setSuccess(item.getBoolean("is_success"));
                                        transaction.setInProcess(item.getBoolean("is_in_process"));
                                        transaction.setWaitingPayment(item.getBoolean("is_waiting_payment"));
                                        transaction.setRefund(item.getBoolean("is_refund"));
                                        transaction.setExpired(item.getBoolean("is_expired"));
                                        transaction.setCancel(item.getBoolean("is_cancel"));
                                    } else {
                                        transaction.setSuccess(false);
                                        transaction.setInProcess(false);
                                        transaction.setWaitingPayment(false);
                                        transaction.setRefund(false);
                                        transaction.setExpired(false);
                                        transaction.setCancel(false);
                                    }

                                    adapter.addItem(transaction);
                                }

                                // The list is made visible only after page 1; later pages append
                                // to a list already shown.
                                if (page == 1) {
                                    emptyLayout.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // An empty later page changes no views.
                                if (page == 1) {
                                    recyclerView.setVisibility(View.GONE);
                                    emptyLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            failed = true;
                            // On page 1 an unsuccessful reply leaves the empty layout in view.
                            if (page == 1 && getContext() != null) {
                                recyclerView.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            }

                            if (getContext() != null) {
                                ErrorDialogs.showError(getContext(), response.getString("message"), true);
                            }
                        }
                    } catch (JSONException e) {
                        failed = true;
                        if (page == 1 && getContext() != null) {
                            recyclerView.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }

                        if (getContext() != null) {
                            ErrorDialogs.showError(getContext(), Objects.requireNonNull(e.getMessage()), false);
                        }
                    }

                    // Later pages undo the scroll listener's changes: the bottom navigation slides
                    // back and the activity's progress bar hides. Example: a failed page 3 sets
                    // page to 2, so the next scroll asks for 3 again.
                    if (page > 1) {
                        if (failed) page--;
                        final BottomNavigationView bottomNav = getActivity().findViewById(R.id.navigation_bottom);
                        bottomNav.animate().translationY(0).alpha(1).setListener(null);
                        getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError(String error) {
                if (target != adapter) return;
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                loading = false;
                if (getActivity() != null) {
                    // For page 1 the shimmer is stopped here, while onSuccess stops it for every
                    // page.
                    if (page == 1 && getContext() != null) {
                        shimmerLayout.stopShimmer();
                        shimmerLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    }

                    if (getContext() != null) {
                        ErrorDialogs.showError(getContext(), error, false);
                    }

                    if (page > 1) {
                        // The failed page is asked for again on the next scroll.
                        page--;
                        final BottomNavigationView bottomNav = getActivity().findViewById(R.id.navigation_bottom);
                        bottomNav.animate().translationY(0).alpha(1).setListener(null);
                        getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Reset list.
     */
    private void resetList() {
        // Called by swipe-to-refresh and the refresh button. The new adapter is assigned before
        // loadTransactions, so the request captures it as target and any reply for the old adapter
        // is dropped; the RecyclerView switches to it afterwards.
        page = 1;
        loading = false;
        totalPages = 0;
        lastVisible = 0;
        itemCount = 0;
        emptyLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        shimmerLayout.startShimmer();

        adapter = new TransactionListAdapter(api.shouldShowProductImage());
        loadTransactions();
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Result listener
     *
     * @param listener listener
     */
    public void setResultListener(final ResultCallback listener) {
        // Only requests made after this call carry the extra entry.
        resultListener = listener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once; a recreated view reuses the list and its state with no new request.
        if (rootView != null) return rootView;

        page = 1;
        loading = false;
        totalPages = 0;
        lastVisible = 0;
        itemCount = 0;

        rootView = inflater.inflate(R.layout.transactions_fragment, container, false);
        api = ConfigManager.getInstance(getContext());
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        // api and params must exist before the first loadTransactions call below.
        params = api.buildRequestParams();
        shimmerLayout = rootView.findViewById(R.id.shimmer);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        emptyLayout = rootView.findViewById(R.id.layoutInfo);
        adapter = new TransactionListAdapter(api.shouldShowProductImage());
        // Page 1 is requested before the RecyclerView is configured; its items arrive later into
        // the adapter set below.
        loadTransactions();

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(rootView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                if (getActivity() != null) {
                    itemCount = layoutManager.getItemCount();
                    lastVisible = layoutManager.findLastVisibleItemPosition();

                    // No paging while a refresh is showing, that is while resetList's page 1 is
                    // pending.
                    if (!swipeRefresh.isRefreshing()) {
                        if (page < totalPages) {
                            if (!loading) {
                                // Loads when the last item is visible: 20 items and last visible
                                // position 19 give 20 <= 20.
                                if (itemCount <= (lastVisible + 1)) {
                                    loading = true;
                                    // page is advanced before the request, so loadTransactions
                                    // sends the new number; the callbacks step it back on failure.
                                    page++;
                                    getActivity().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                                    final BottomNavigationView bottomNav = getActivity().findViewById(R.id.navigation_bottom);
                                    // The bottom navigation slides down by its own height while
                                    // the page loads; the callbacks slide it back.
                                    bottomNav.animate().translationY(bottomNav.getHeight()).alpha(1).setListener(null);
                                    loadTransactions();
                                }
                            }
                        }
                    }
                }
            }
        });
        swipeRefresh.setOnRefreshListener(() -> resetList());
        rootView.findViewById(R.id.buttonRefresh).setOnClickListener(view -> {
            // Turning the indicator on lets the callbacks' isRefreshing check stop it, and it
            // blocks scroll paging meanwhile.
            swipeRefresh.setRefreshing(true);
            resetList();
        });
        return rootView;
    }

    /**
     * Receives the raw text of each successful reply for the current adapter, before it is parsed.
     */
    public interface ResultCallback {
        void onResult(String result);
    }
}
