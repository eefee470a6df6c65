/*
 * Finishes a sold-list sheet once it is shown. It sets the peek height to the content height so
 * the sheet opens fully, points the activity's shared scrollView at the sheet's NestedScrollView,
 * and adds two triggers for the next page. The NestedScrollView handler fires on reaching the
 * bottom, and TransactionScrollListener covers a list too short to scroll. Both do nothing once
 * the last page was requested or a load is pending, and otherwise call loadMoreTransactions.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import web.id.isipulsa.appkita.R;

class TransactionSheetShowListener implements DialogInterface.OnShowListener {
  final View sheetView;
  final LinearLayoutManager layoutManager;
  final ProductDetailsActivity activity;

  TransactionSheetShowListener(ProductDetailsActivity activity, View sheetView, LinearLayoutManager layoutManager) {
    this.activity = activity;
    this.sheetView = sheetView;
    this.layoutManager = layoutManager;
  }

  @Override
  public void onShow(DialogInterface dialogInterface) {
    // set sheet full height
    FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
    if (bottomSheet != null) {
      BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bottomSheet);
      behavior.setPeekHeight(sheetView.getHeight());
    }
    // set onscrolllistener
    activity.scrollView = sheetView.findViewById(R.id.nestedScrollView);
    activity.scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
      // scrolllistener triggered by NestedScrollView, handle reach bottom
      if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
        // load more item because we reach bottom
        activity.firstVisiblePosition = layoutManager.getItemCount();
        activity.lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        if (activity.currentPage >= activity.totalPages || activity.loading) {
          return;
        }
        // load the next page when the end of the list is near
        if (activity.firstVisiblePosition <= activity.lastVisiblePosition + 1) {
          activity.loadMoreTransactions();
        }
      }
    });
    activity.recyclerView.addOnScrollListener(new TransactionScrollListener(this));
    // bottomsheet close button listener
    View buttonClose = sheetView.findViewById(R.id.close);
    buttonClose.setOnClickListener(v -> activity.listSheet.dismiss());
  }
}
