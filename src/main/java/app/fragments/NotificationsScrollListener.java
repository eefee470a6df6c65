/*
 * Requests the next notifications page from a RecyclerView scroll event, using the fragment's
 * package-private paging fields and the same steps as its bottom-scroll trigger.
 */
package app.fragments;

import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

class NotificationsScrollListener extends RecyclerView.OnScrollListener {
    final NotificationsFragment fragment;

    NotificationsScrollListener(final NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (fragment.page < fragment.totalPages) {
            // Fires only while the list is no taller than the scroll view around it and no load is
            // pending.
            if (!fragment.loading && recyclerView.getHeight() <= fragment.scrollView.getHeight()) {
                fragment.loading = true;
                fragment.progressBar.setVisibility(View.VISIBLE);
                fragment.progressBar.post(() -> {
                    fragment.scrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                    fragment.page++;
                    fragment.loadNotifications();
                });
            }
        }
    }
}
