/*
 * Bottom sheet that shows a grid of product items, four per row, with an optional title; it can
 * only be created through its Builder. The Builder holds the activity, title, raw item list and
 * icon style. The private constructor inflates the layout and feeds the items to a
 * SubcategoryAdapter. Once the sheet is shown, it attaches a MenuItemClickHandler that reads the
 * same Builder to open the tapped item.
 */
package app.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.adapter.SubcategoryAdapter;

import java.util.ArrayList;

import web.id.isipulsa.appkita.R;

public class MenuBottomSheet extends BottomSheetDialog  {
    @Override public void show() {
        super.show();
    }

    private MenuBottomSheet(Builder builder) {
        super(builder.activity);

        View view = View.inflate(builder.activity, R.layout.bottom_sheet_dialog_menu, null);
        // An empty title hides the title view instead of leaving a blank line.
        if (!builder.title.isEmpty()) {
            ((TextView) view.findViewById(R.id.title)).setText(builder.title);
        } else {
            view.findViewById(R.id.title).setVisibility(View.GONE);
        }

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        SubcategoryAdapter adapter = new SubcategoryAdapter(builder.items, 0, builder.circleIcon, false);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(builder.activity, 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        super.setContentView(view);
        super.setOnShowListener(di -> {
            BottomSheetDialog d = (BottomSheetDialog) di;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
            }

            // The click listener is attached only on show. It receives the shown dialog so it can
            // dismiss it, and the builder so it can index the items by position.
            adapter.setListener(new MenuItemClickHandler(this, d, builder));
        });
    }

    public static class Builder {
        final Activity activity;
        final ArrayList items;
        final boolean circleIcon;
        private final String title;

        public Builder(Activity activity, String title, ArrayList items, boolean circleIcon) {
            this.activity = activity;
            this.title = title;
            this.items = items;
            this.circleIcon = circleIcon;
        }

        public MenuBottomSheet build() {
            return new MenuBottomSheet(this);
        }
    }
}
