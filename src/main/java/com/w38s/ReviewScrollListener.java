package com.w38s;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Fetches further pages while the list is no taller than the scroll view. In that case the
 * NestedScrollView cannot scroll, so its reach-bottom check never fires.
 */
class ReviewScrollListener extends RecyclerView.OnScrollListener {

  final ReviewSheetShowListener sheetListener;

  ReviewScrollListener(ReviewSheetShowListener sheetListener) {
    this.sheetListener = sheetListener;
  }

  @Override
  public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    super.onScrolled(recyclerView, dx, dy);
    // scrollListener triggered by RecyclerView, handle reach bottom
    if (sheetListener.activity.currentPage >= sheetListener.activity.totalPages
      || sheetListener.activity.loading) {
      return;
    }
    // load more items if the list doesn't fill the scroll view
    if (recyclerView.getHeight() <= sheetListener.activity.scrollView.getHeight()) {
      sheetListener.activity.loadMoreReviews();
    }
  }
}
