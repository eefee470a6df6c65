/*
 * Shows products in a horizontal strip, reusing ProductAdapter's binding and adding two panels.
 * Each bind first sets the optional fixed item width, then picks a panel for the position, then
 * lets the base class fill in the product. The first position shows a left panel with the total
 * count. When count exceeds visibleLimit, position visibleLimit - 1 shows a "more" button whose
 * clicks go to the listener kept by the base class. Both count and limit are read only at bind
 * time, so they must be set before the rows are bound or refreshed.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import web.id.isipulsa.appkita.R;

public class HorizontalProductAdapter extends ProductAdapter {
    /**
     * Stays null until setItemWidth is called; after that, one instance is applied to every bound
     * item.
     */
    private LinearLayout.LayoutParams itemLayoutParams;
    /**
     * Total shown in the first item's count view; it also decides whether the more button appears.
     */
    private int count = 0;
    /**
     * Index after which items are cut off: with count 15 and the default 10, the more button sits
     * on position 9.
     */
    private int visibleLimit = 10;

    class HorizontalViewHolder extends ProductAdapter.ProductViewHolder {
        LinearLayout leftLayout;
        LinearLayout rightLayout;
        LinearLayout itemLayout;
        TextView countView;
        FloatingActionButton moreButton;

        HorizontalViewHolder(View view) {
            super(view);
            leftLayout = view.findViewById(R.id.leftLayout);
            countView = view.findViewById(R.id.count);
            itemLayout = view.findViewById(R.id.itemLayout);
            rightLayout = view.findViewById(R.id.rightLayout);
            moreButton = view.findViewById(R.id.viewMore);
        }
    }

    public HorizontalProductAdapter(Context context) {
        super(context);
    }

    @Override
    public ProductAdapter.ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_list_horizontal, parent, false);
        return new HorizontalViewHolder(view);
    }

    public void setOnMoreClickListener(OnMoreClickListener onMoreClickListener) {
        // Stored as the base listener. The more button later casts getListener() back to
        // OnMoreClickListener, so this is the setter to use when more clicks are needed.
        super.setListener(onMoreClickListener);
    }

    public void setItemWidth(int width) {
        // Width in pixels with wrap-content height; it only affects holders bound after this call.
        itemLayoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void bindItem(ProductAdapter.ProductViewHolder viewHolder, int position) {
        if (itemLayoutParams != null) {
            ((HorizontalViewHolder) viewHolder).itemLayout.setLayoutParams(itemLayoutParams);
        }

        // Position 0 is tested first, so with visibleLimit 1 the first item shows the count panel
        // and never the more button.
        if (position == 0) {
            ((HorizontalViewHolder) viewHolder).countView.setText(String.valueOf(count));
            ((HorizontalViewHolder) viewHolder).leftLayout.setVisibility(View.VISIBLE);
            ((HorizontalViewHolder) viewHolder).rightLayout.setVisibility(View.GONE);
        } else if (count > visibleLimit && position == visibleLimit - 1) {
            ((HorizontalViewHolder) viewHolder).moreButton.setColorFilter(Color.WHITE);
            ((HorizontalViewHolder) viewHolder).moreButton.setOnClickListener(new View.OnClickListener() {
                // Passes the position captured at bind time, which is visibleLimit - 1.
                @Override
                public void onClick(View view) {
                    ((OnMoreClickListener) getListener()).onMoreClick(position);
                }
            });
            ((HorizontalViewHolder) viewHolder).rightLayout.setVisibility(View.VISIBLE);
            ((HorizontalViewHolder) viewHolder).leftLayout.setVisibility(View.GONE);
        } else {
            ((HorizontalViewHolder) viewHolder).leftLayout.setVisibility(View.GONE);
            ((HorizontalViewHolder) viewHolder).rightLayout.setVisibility(View.GONE);
        }

        // The base binding runs last, after the panel visibility is settled, and fills in the
        // product's own fields.
        super.bindItem(viewHolder, position);
    }

    @Override
    public void onBindViewHolder(ProductAdapter.ProductViewHolder viewHolder, int position) {
        // Routes every bind through this class's bindItem so the panel logic always runs before
        // the base binding.
        bindItem(viewHolder, position);
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setVisibleLimit(int visibleLimit) {
        this.visibleLimit = visibleLimit;
    }

    public interface OnMoreClickListener extends ProductAdapter.ProductClickListener {
        void onMoreClick(int position);
    }
}
