/*
 * Shows a paged list of notifications for one status, loading pages from the "get" API into a
 * NotificationAdapter and appending each page as it arrives. onCreateView builds the list once,
 * asks for page 1, and wires three triggers: the nested scroll view reaching its bottom, a
 * RecyclerView scroll listener that shares the fragment's paging fields, and swipe-to-refresh,
 * which resets paging and clears the adapter. The page, totalPages and loading fields are shared
 * state: a trigger sets loading and advances page before calling loadNotifications, and each reply
 * clears loading and steps page back when a later page fails. Tapping an item opens a dialog with
 * its text and marks it read on the server.
 */
package app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.recyclerview.widget.DividerItemDecoration;

import app.adapter.NotificationAdapter;

import java.util.Map;
import java.util.Objects;

import app.dialog.AlertBuilder;
import app.dialog.ErrorDialogs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ConfigManager;
import app.config.NotificationItem;

import app.network.ApiRequester;

import web.id.isipulsa.appkita.R;

public class NotificationsFragment extends Fragment {
    private final ConfigManager api = ConfigManager.getInstance(getContext());
    private final NotificationAdapter adapter;
    private final LinearLayoutManager layoutManager;
    /**
     * Set by the two-argument constructor, or in onCreate when the system used the no-argument
     * one.
     */
    private ApiRequester http;
    /**
     * Notification status sent with each request; onCreate restores it from the arguments.
     */
    private int status;
    private View rootView;
    private int itemCount;
    private int lastVisible;
    /**
     * Prefetch distance for the bottom-scroll trigger: with 1, 20 items and last visible position
     * 19 give 20 <= 20, so the next page loads.
     */
    private int threshold;
    /**
     * Package-private, like the fields below, so NotificationsScrollListener can read and set
     * them; while loading is true no trigger starts another request.
     */
    boolean loading;
    int totalPages;
    int page;
    ProgressBar progressBar;
    NestedScrollView scrollView;
    private SwipeRefreshLayout swipeRefresh;

    public NotificationsFragment(Activity activity, int status) {
        layoutManager = new LinearLayoutManager(getContext());
        adapter = new NotificationAdapter();
        http = new ApiRequester(activity);
        this.status = status;
        // Kept in the arguments, so that the fragment the system recreates shows the same list.
        final Bundle arguments = new Bundle();
        arguments.putInt("status", status);
        setArguments(arguments);
        // Leaves loading true, so no scroll trigger fires before the reply to the first page
        // arrives.
        resetPaging();
    }

    /**
     * The system recreates the fragment (rotation, process restore) with this one; onCreate then
     * takes its activity and status.
     */
    public NotificationsFragment() {
        layoutManager = new LinearLayoutManager(getContext());
        adapter = new NotificationAdapter();
        resetPaging();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the no-argument constructor leaves http null.
        if (http == null) http = new ApiRequester(requireActivity());
        // Overwrites the constructor's value with the saved one, so both constructors end with the
        // same status.
        status = requireArguments().getInt("status");
    }

    /**
     * Buat load data notifikasi
     */
    final void loadNotifications() {
        // The map is rebuilt on each call, so the status and page keys carry only the current
        // values.
        final Map<String, String> params = api.buildRequestParams();
        params.put("requests[notifications][status]", String.valueOf(status));
        params.put("requests[notifications][page]", String.valueOf(page));

        // Both callbacks stop the refresh indicator, clear loading and hide the bottom progress
        // bar, so the next scroll or refresh can start another request.
        http.request(api.buildApiUrl("get"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onSuccess(String output) {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                // The full-screen progress layout is used only for page 1; later pages show the
                // bottom progressBar instead.
                if (page == 1) {
                    rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }

                // An unsuccessful or unreadable later page is asked for again on the next scroll,
                // as in onError.
                boolean failed = true;
                try {
                    final JSONObject response = new JSONObject(output);
                    if (response.getBoolean("success")) {
                        // totalPages is refreshed from every successful reply and bounds page in
                        // both scroll triggers.
                        totalPages = response.getJSONObject("notifications").getInt("pages");
                        final JSONArray jsonArray = response.getJSONObject("notifications").getJSONArray("results");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            final JSONObject object = jsonArray.getJSONObject(i);
                            final NotificationItem item = new NotificationItem();
                            item.setId(object.getInt("id"));
                            item.setTitle(object.getString("title"));
                            item.setMessage(object.getString("message"));
                            item.setLink(object.getString("link"));
                            item.setAlreadyRead(object.getBoolean("is_already_read"));
                            item.setFeedback(object.getBoolean("is_feedback"));
                            item.setForAdmin(object.getBoolean("is_for_admin"));
                            item.setDate(object.getString("date"));
                            // Items are appended, so page 2 follows page 1 in the adapter; a
                            // refresh clears the adapter first.
                            adapter.addItem(item);
                        }

                        // Only an empty first page shows the info layout; an empty later page adds
                        // nothing.
                        if (page == 1) {
                            if (jsonArray.length() == 0) {
                                rootView.findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
                            }
                        }
                        failed = false;
                    } else {
                        ErrorDialogs.showError(rootView.getContext(), response.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showError(rootView.getContext(), Objects.requireNonNull(e.getMessage()), false);
                }
                // Example: page 3 fails, page drops to 2, and the next bottom scroll increments it
                // back to 3. A failed page 1 stays at 1.
                if (failed && page > 1) page--;
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String error) {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                // A failed first page only hides the progress layout; a failed later page is
                // stepped back for retry.
                if (page == 1) {
                    rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                } else {
                    page--;
                }

                ErrorDialogs.showError(rootView.getContext(), error, false);
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Tandai notifikasi sudah dibaca
     *
     * @param position posisi
     * @param id       id notifikasi
     */
    private void markAsRead(final int position, final int id) {
        // No request is made once the fragment is detached from its activity.
        if (getActivity() == null) {
            return;
        }

        // This local instance shadows the api field for this request.
        final ConfigManager api = ConfigManager.getInstance(getContext());
        final Map<String, String> params = api.buildRequestParams();
        params.put("id", String.valueOf(id));

        new ApiRequester(getActivity()).request(api.buildApiUrl("notifications-mark-as-read"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onSuccess(String output) {
                try {
                    final JSONObject response = new JSONObject(output);
                    if (response.getBoolean("success")) {
                        // Uses the position captured at the click; the item there is flagged read
                        // and redrawn.
                        final NotificationItem item = adapter.getItem(position);
                        item.setAlreadyRead(true);
                        adapter.updateItem(item, position);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * Reset paging
     */
    private void resetPaging() {
        // Puts paging back at page 1 with no known page count; loading stays true until the reply
        // to page 1 clears it.
        page = 1;
        totalPages = 0;
        loading = true;
        threshold = 1;
        itemCount = 0;
        lastVisible = 0;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once; a later call returns the same view with its list and listeners,
        // without a new request.
        if (rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.notifications_fragment, container, false);
        scrollView = rootView.findViewById(R.id.nestedScrollView);
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        final RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        progressBar = rootView.findViewById(R.id.progressBar);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(rootView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
        // Opens a dialog with the tapped item's title, subtitle and message; the positive button
        // hands the item's link to api.handleUrl.
        adapter.setOnItemClickListener((view, position) -> {
            final NotificationItem item = adapter.getItem(position);
            final ImageView icon = layoutManager.findViewByPosition(position).findViewById(R.id.icon);
            final View layoutView = View.inflate(getContext(), R.layout.dialog_text, null);
            final ImageView iconView = layoutView.findViewById(R.id.icon);
            final TextView titleView = layoutView.findViewById(R.id.title),
                    subtitleView = layoutView.findViewById(R.id.subtitle),
                    messageView = layoutView.findViewById(R.id.message);

            // newDrawable gives the dialog its own drawable built from the row icon's shared
            // state.
            iconView.setImageDrawable(icon.getDrawable().getConstantState().newDrawable());
            titleView.setText(item.getTitle());
            subtitleView.setText(item.getSubtitle());
            messageView.setText(item.getMessage());

            final AlertBuilder builder = new AlertBuilder(view.getContext());
            builder.setView(layoutView);
            builder.setNegativeButton(R.string.close, (dialog, which) -> {

            });
            builder.setPositiveButton(R.string.goto_page, (dialog, which) -> api.handleUrl(item.getLink()));
            builder.create().show();

            // Only unread items cause a server call.
            if (!item.isAlreadyRead()) {
                markAsRead(position, item.getId());
            }
        });
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Sudah sampai paling bawah, muat halaman berikutnya
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    // Reached when scrollY equals child height minus viewport height, e.g. 2000 -
                    // 800 = 1200 px.
                    itemCount = layoutManager.getItemCount();
                    lastVisible = layoutManager.findLastVisibleItemPosition();
                    if (page < totalPages) {
                        if (!loading) {
                            if (itemCount <= (lastVisible + threshold)) {
                                // loading is set before the posted work runs, so scroll events in
                                // between cannot queue a second load.
                                loading = true;
                                progressBar.setVisibility(View.VISIBLE);
                                // The posted block runs on a later pass of the UI thread, after
                                // the progress bar is visible; it scrolls down to show it, then
                                // advances page and loads.
                                progressBar.post(() -> {
                                    scrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                                    page++;
                                    loadNotifications();
                                });
                            }
                        }

                    }
                }
            }
        });
        // Second paging trigger, for a list that does not fill the scroll view.
        recyclerView.addOnScrollListener(new NotificationsScrollListener(this));
        swipeRefresh.setOnRefreshListener(() -> {
            // A refresh during a load is refused and its indicator stopped, so a reply in flight
            // is not appended to the reset list.
            if (!loading) {
                resetPaging();
                adapter.clear();
                rootView.findViewById(R.id.layoutInfo).setVisibility(View.GONE);
                rootView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
                loadNotifications();
            } else {
                swipeRefresh.setRefreshing(false);
            }
        });
        // Requests page 1; loading stays true from resetPaging until this reply arrives.
        loadNotifications();
        return rootView;
    }
}
