/*
 * Loads the next history page when the RecyclerView is no taller than the enclosing scroll view. A
 * list that short may not let the scroll view scroll at all, so the fragment's bottom-of-scroll
 * check would never fire. loading is set before the post, and page is incremented inside the
 * posted task.
 */
package app.history;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class PaginationScrollListener extends RecyclerView.OnScrollListener {
    private final HistoryFragment fragment;

    PaginationScrollListener(HistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (fragment.page < fragment.totalPages && !fragment.loading && recyclerView.getHeight() <= fragment.scrollView.getHeight()) {
            fragment.loading = true;
            if (fragment.progressBar != null) fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.scrollView.post(() -> {
                fragment.scrollView.fullScroll(View.FOCUS_DOWN);
                fragment.page += 1;
                fragment.loadHistory();
            });
        }
    }
}
