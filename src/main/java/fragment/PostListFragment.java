/*
 * Loads balance history one page per request and appends each page to a RecyclerView adapter. The
 * next page is fetched when the user scrolls to the last row, and pull-to-refresh starts over. The
 * scroll listener, the refresh listener and the request callback share three values: loading, page
 * and totalPages. While loading is true no new request starts; finishLoading clears it on success
 * and on error. Each reply is checked at the top level, then in its optional account block, then
 * in its history block. Any failure goes to onFailed, which shows an error dialog and rolls the
 * page back.
 */
package fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ConfigManager;
import app.dialog.ErrorDialogs;
import app.network.ApiRequester;
import model.DateRange;

import web.id.isipulsa.appkita.R;

/**
 * One tab of the balance history: the balance mutations of one type ("all", "debet" money out,
 * "kredit" money in) within the date range, page by page. With a response listener set, the
 * request also asks for the account and the bottom menu: the new balance is stored and shown,
 * and the raw reply goes to the listener.
 */
public class PostListFragment extends Fragment {

    /**
     * Receives every successful reply body unparsed, before the fragment checks its success flag.
     */
    public interface OnResponseListener {
        void onResponse(String data);
    }

    private final String type;
    private final DateRange dateRange;
    private OnResponseListener responseListener;
    private ConfigManager config;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayoutManager layoutManager;
    private BalanceHistoryAdapter adapter;
    /**
     * Pages count from 1. While totalPages is 0 no reply has given the count, so scrolling asks
     * for nothing more.
     */
    private int page = 1;
    private int totalPages = 0;
    /**
     * Starts true because onCreateView starts the first load; it stays true until that reply or
     * error comes back.
     */
    private boolean loading = true;

    public PostListFragment(String type, DateRange dateRange) {
        this.type = type;
        this.dateRange = dateRange;
    }

    public void setOnResponseListener(OnResponseListener listener) {
        this.responseListener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept from before is returned as it is, so the list survives and no second first
        // load starts.
        if (rootView != null) return rootView;
        rootView = inflater.inflate(R.layout.balance_list_fragment, container, false);
        config = ConfigManager.getInstance(requireActivity());

        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getContext());
        adapter = new BalanceHistoryAdapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // The end counts as reached when the last visible position plus one reaches the
                // item count. With 20 rows, position 19 asks for page 2 when totalPages is at
                // least 2.
                if (!loading && page < totalPages && layoutManager.getItemCount() <= layoutManager.findLastVisibleItemPosition() + 1) {
                    page += 1;
                    loadPage();
                }
            }
        });
        swipeRefresh.setOnRefreshListener(() -> {
            // A refresh while a page is loading is stopped at once rather than racing the pending
            // reply.
            if (loading) {
                swipeRefresh.setRefreshing(false);
                return;
            }
            page = 1;
            totalPages = 0;
            // The rows and the empty notice are cleared first, so page 1 is shown on its own.
            adapter.clear();
            rootView.findViewById(R.id.layoutInfo).setVisibility(View.GONE);
            loadPage();
        });
        loadPage();
        return rootView;
    }

    private void loadPage() {
        loading = true;
        // Pull-to-refresh already shows its own spinner, so the progress bar is shown only for
        // other loads.
        if (!swipeRefresh.isRefreshing()) rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        Map<String, String> params = config.buildRequestParams();
        params.put("requests[balance_history][type]", type);
        // Empty bounds, which DateRange keeps instead of null, are left out of the request.
        if (!dateRange.getFromDate().isEmpty()) params.put("requests[balance_history][dari_tanggal]", dateRange.getFromDate());
        if (!dateRange.getToDate().isEmpty()) params.put("requests[balance_history][ke_tanggal]", dateRange.getToDate());
        params.put("requests[balance_history][page]", String.valueOf(page));
        // Only a fragment with a listener also asks for account and bottom_menu, so the balance
        // step below can only run then.
        if (responseListener != null) {
            params.put("requests[0]", "account");
            params.put("requests[1]", "bottom_menu");
        }

        new ApiRequester(requireActivity()).request(config.buildApiUrl("get"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                // Loading ends before parsing, so even a failed reply leaves the list ready for
                // the next scroll or refresh.
                finishLoading();
                // The listener gets the raw body even when the reply reports failure or does not
                // parse.
                if (responseListener != null) responseListener.onResponse(result);
                try {
                    JSONObject json = new JSONObject(result);
                    if (!json.getBoolean("success")) {
                        onFailed(json.getString("message"));
                        return;
                    }
                    // A missing or failed account block is ignored, and the history is still read.
                    if (json.has("account") && json.getJSONObject("account").optBoolean("success")) {
                        String balance = json.getJSONObject("account").getJSONObject("results").getString("balance_str");
                        // The new balance is saved under balance_str in the preferences and also
                        // shown in the host activity's accountBalance view when there is one.
                        config.getPreferences().edit().putString("balance_str", balance).apply();
                        // getActivity is null once the fragment is detached, so the view lookup is
                        // skipped then.
                        TextView balanceView = getActivity() != null ? getActivity().findViewById(R.id.accountBalance) : null;
                        if (balanceView != null) balanceView.setText(balance);
                    }
                    JSONObject history = json.getJSONObject("balance_history");
                    if (!history.getBoolean("success")) {
                        onFailed(history.getString("message"));
                        return;
                    }
                    // Each reply's page count decides whether the scroll listener may ask for
                    // more.
                    totalPages = history.getInt("pages");
                    JSONArray results = history.getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        adapter.add(results.getJSONObject(i));
                    }
                    // The empty notice appears only for an empty first page; an empty later page
                    // adds nothing.
                    if (page == 1 && results.length() == 0) {
                        rootView.findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // Malformed or incomplete JSON goes down the same error path as a failure the
                    // server reports.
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
        swipeRefresh.setRefreshing(false);
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /** A failed later page steps back, so the next scroll asks for it again. */
    private void onFailed(String message) {
        if (page > 1) page -= 1;
        // No dialog is shown when the fragment has no activity, but the page is still rolled back.
        if (getActivity() != null) ErrorDialogs.showError(getActivity(), message, false);
    }

    /**
     * Rows of the history: description, amount (green for money in, red for money out), the
     * balance after it and the date.
     */
    static class BalanceHistoryAdapter extends RecyclerView.Adapter<BalanceHistoryAdapter.ViewHolder> {
        /**
         * Rows are the raw JSON objects of the history results, in the order they arrived.
         */
        private final ArrayList<JSONObject> items = new ArrayList<>();

        void add(JSONObject item) {
            items.add(item);
            notifyItemInserted(items.size() - 1);
        }

        void clear() {
            int count = items.size();
            items.clear();
            // The count is taken before clearing so the removal notice covers every old row.
            notifyItemRangeRemoved(0, count);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.balance_history_list, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            JSONObject item = items.get(position);
            // Only type kredit counts as money in; any other value, a missing one included, shows
            // a minus sign in the danger color.
            boolean credit = "kredit".equals(item.optString("type"));
            holder.description.setText(item.optString("description"));
            // amount_str is shown after the sign exactly as the server formatted it.
            holder.amount.setText((credit ? "+" : "-") + item.optString("amount_str"));
            holder.amount.setTextColor(ContextCompat.getColor(holder.amount.getContext(), credit ? R.color.success : R.color.danger));
            holder.balance.setText(item.optString("balance_str"));
            holder.date.setText(item.optString("date"));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView description, amount, balance, date;

            ViewHolder(View itemView) {
                super(itemView);
                description = itemView.findViewById(R.id.description);
                amount = itemView.findViewById(R.id.amount);
                balance = itemView.findViewById(R.id.balanceAfter);
                date = itemView.findViewById(R.id.date);
            }
        }
    }
}
