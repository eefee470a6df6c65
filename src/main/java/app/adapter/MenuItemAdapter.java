/*
 * Shows menu entries (Product objects) as a grid or list. The row layout comes from setLayoutRes
 * when it is set; otherwise style "list" picks menu_item_list and any other style picks
 * menu_item_84. Binding loads a remote icon with Picasso or falls back to a drawable resource,
 * then sets the title colour, the badge and the tooltip. A tap goes to the registered
 * OnItemClickListener, or else to ConfigManager.handleUrl with the item's link.
 */
package app.adapter;

import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import app.config.ConfigManager;
import app.config.Product;

import web.id.isipulsa.appkita.R;

public class MenuItemAdapter extends RecyclerView.Adapter {
    private final ArrayList items;
    private OnItemClickListener itemClickListener;
    /**
     * Zero means not yet captured. It is filled from the first bound title's colour and then used
     * to reset recycled rows that have no colour of their own.
     */
    int defaultTextColor = 0;
    /**
     * -1 means unset; any non-negative resource id overrides the style choice.
     */
    int layoutRes = -1;
    /**
     * When true, per-item text colours are ignored and the default colour is used.
     */
    boolean compact;
    String style;
    int columnCount;

    public static class MenuViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView titleView;
        TextView badgeView;

        MenuViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.image);
            titleView = view.findViewById(R.id.text);
            badgeView = view.findViewById(R.id.badge);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, Product data);
    }

    public MenuItemAdapter(String style, int columnCount, boolean isCompact) {
        this.style = style;
        this.columnCount = columnCount;
        compact = isCompact;
        this.items = new ArrayList();
    }

    public void addItem(Product data) {
        items.add(data);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The layout is chosen when a holder is created, so setLayoutRes must come before the list
        // is first laid out; holders that already exist keep their old layout.
        return layoutRes >= 0
                ? new MenuViewHolder(inflater.inflate(layoutRes, parent, false))
                : style.equals("list")
                ? new MenuViewHolder(inflater.inflate(R.layout.menu_item_list, parent, false))
                : new MenuViewHolder(inflater.inflate(R.layout.menu_item_84, parent, false));
    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setOnItemClickListener(OnItemClickListener onClickListener) {
        this.itemClickListener = onClickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        bindItem((MenuViewHolder) viewHolder, position);
    }

    public void bindItem(MenuViewHolder viewHolder, int position) {
        Product data = (Product) items.get(position);
        // An empty image URL means the icon comes from getImageRes instead, which also replaces
        // any Picasso image left on a recycled holder.
        if (!data.getImageUrl().isEmpty()) {
            Picasso.get().load(data.getImageUrl()).placeholder(R.drawable.preload_circle).into(viewHolder.icon);
        } else {
            viewHolder.icon.setImageResource(data.getImageRes());
        }
        viewHolder.titleView.setText(data.getTitle());
        // Captured before any per-item colour is applied, so it holds the layout's own text
        // colour.
        if (defaultTextColor == 0) {
            defaultTextColor = viewHolder.titleView.getCurrentTextColor();
        }
        if (data.getTextColor().isEmpty() || compact) {
            viewHolder.titleView.setTextColor(defaultTextColor);
        } else {
            // Color.parseColor throws IllegalArgumentException for strings it does not accept,
            // such as "red1", so getTextColor must be empty or a valid colour string like
            // "#FF0000".
            viewHolder.titleView.setTextColor(Color.parseColor(data.getTextColor()));
        }

        viewHolder.badgeView.setText(data.getBadge());
        // The badge text is always set, but the view is hidden when the text is empty so no blank
        // bubble is drawn.
        if (!data.getBadge().isEmpty()) {
            viewHolder.badgeView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.badgeView.setVisibility(View.GONE);
        }
        // View.setTooltipText exists only from API level 26.
        if (Build.VERSION.SDK_INT >= 26) {
            viewHolder.itemView.setTooltipText(viewHolder.titleView.getText());
        }

        viewHolder.itemView.setOnClickListener(view -> {
            if (itemClickListener != null) {
                // The position is read when the tap happens, so it reflects inserts made after
                // binding, while data is the item captured at bind time.
                itemClickListener.onItemClick(viewHolder.getAdapterPosition(), data);
            } else {
                ConfigManager.getInstance(viewHolder.itemView.getContext()).handleUrl(data.getLink());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
