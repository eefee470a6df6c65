/*
 * Shows products as image tiles in a RecyclerView, optionally cut off at a given position by a
 * trailing "other" tile, and narrows them with a name filter. The filter swaps visibleItems
 * between the full list and a matching subset, getItemCount derives the row count from that list
 * and otherPosition, and bindItem draws either the "other" tile or a product whose image Picasso
 * loads. The listener gets item taps and the tile tap through separate callbacks.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import app.config.Product;

import app.network.ImageTransform;

import web.id.isipulsa.appkita.R;

public class SubcategoryAdapter extends RecyclerView.Adapter<SubcategoryAdapter.SubcategoryViewHolder> implements Filterable {

    /**
     * The constructor keeps the caller's list itself, and an empty query publishes that same list
     * again.
     */
    private final ArrayList<Product> allItems;
    private final boolean circleImages, subcategoryMode;
    /**
     * Clamped in the constructor: with a 5-item list, 3 puts the tile at index 3, while 5 or more
     * becomes 0, which turns the tile off.
     */
    private final int otherPosition;
    private ArrayList<Product> visibleItems;
    private String otherTextColor;
    private SubcategoryListener listener;
    /**
     * Loaded from assets, at a path held in a string resource, on the first bind and then reused
     * for every row.
     */
    private Typeface typeface;

    public SubcategoryAdapter(ArrayList<Product> list, int otherPosition, boolean circleImages, boolean subcategoryMode) {
        this.allItems = list;
        this.visibleItems = list;
        if (otherPosition < list.size()) this.otherPosition = otherPosition;
        else this.otherPosition = 0;
        this.circleImages = circleImages;
        this.subcategoryMode = subcategoryMode;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String query = charSequence.toString();
                ArrayList<Product> list = new ArrayList<>();
                if (query.isEmpty()) {
                    list = allItems;
                } else {
                    for (Product item : allItems) {
                        if (item.getName().toLowerCase().contains(query.toLowerCase())) {
                            list.add(item);
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = list;
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                visibleItems = (ArrayList<Product>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public Product getItem(int position) {
        return visibleItems.get(position);
    }

    @NonNull
    @Override
    public SubcategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view;
        // The mode chooses the row layout; the holder looks up the chevron only in subcategory
        // mode.
        if (subcategoryMode) {
            view = layoutInflater.inflate(R.layout.subcategory_listview, parent, false);
        } else {
            view = layoutInflater.inflate(R.layout.home_list_item_product, parent, false);
        }
        return new SubcategoryViewHolder(view, subcategoryMode);
    }

    public void setOtherTextColor(String color) {
        this.otherTextColor = color;
    }

    public void setListener(SubcategoryListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // With otherPosition 3: ten visible items give 4 rows, items 0 to 2 plus the tile; exactly
        // three also give 4, since the tile row needs no item; two give 2 rows.
        if (visibleItems == null) {
            return 0;
        } else if (otherPosition == 0 || visibleItems.size() < otherPosition) {
            // a filter that leaves fewer items than otherPosition shows them without the tile
            return visibleItems.size();
        } else {
            // items up to otherPosition plus the trailing "other" tile
            return otherPosition + 1;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SubcategoryViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * Items are read by holder.getAdapterPosition() rather than the position argument.
     */
    public void bindItem(@NonNull SubcategoryViewHolder holder, int position) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(holder.productName.getContext().getAssets(), holder.productName.getContext().getString(R.string.font));
        }
        if (subcategoryMode) {
            holder.productName.setTypeface(typeface, Typeface.NORMAL);
            // The chevron hides only when both subcategories and vouchers are null; either one
            // present shows it.
            if (visibleItems.get(holder.getAdapterPosition()).getSubcategories() == null && visibleItems.get(holder.getAdapterPosition()).getVouchers() == null) {
                holder.chevron.setVisibility(View.GONE);
            } else {
                holder.chevron.setVisibility(View.VISIBLE);
            }
        } else {
            holder.productName.setTypeface(typeface, Typeface.BOLD);
        }
        // The tile takes the row at otherPosition and reports its taps to onOtherClick instead of
        // onItemClick.
        if (otherPosition != 0 && holder.getAdapterPosition() == otherPosition) {
            holder.circleImage.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.GONE);
            holder.circleImage.setImageDrawable(ContextCompat.getDrawable(holder.circleImage.getContext(), R.drawable.ic_more_horiz_black_24dp));
            holder.productName.setText(R.string.other);
            // otherTextColor applies to the tile and regular rows alike; null or empty leaves the
            // layout's color, and Color.parseColor throws on a string it cannot parse.
            if (!(otherTextColor == null || otherTextColor.isEmpty())) {
                holder.productName.setTextColor(Color.parseColor(otherTextColor));
            }
            holder.itemView.setOnClickListener((v) -> listener.onOtherClick(holder.getAdapterPosition()));
        } else {
            RequestCreator requestCreator;
            // If building the request throws, a bundled asset image is loaded instead; the
            // placeholder and error drawables cover the pending and failed states of the load
            // itself.
            try {
                requestCreator = Picasso.get().load(visibleItems.get(holder.getAdapterPosition()).getImageUrl());
            } catch (Exception e) {
                requestCreator = Picasso.get().load("file:///android_asset/products/preload_circle.png");
            }
            requestCreator.placeholder(R.drawable.preload_circle);
            requestCreator.error(R.drawable.image_broken);
            // circleImages picks which image view is shown; only the square view gets the
            // ImageTransform.
            if (circleImages) {
                holder.circleImage.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.GONE);
                requestCreator.into(holder.circleImage);
            } else {
                holder.circleImage.setVisibility(View.GONE);
                holder.image.setVisibility(View.VISIBLE);
                requestCreator.transform(new ImageTransform(15, 0));
                requestCreator.into(holder.image);
            }
            holder.productName.setText(visibleItems.get(holder.getAdapterPosition()).getName());
            if (!(otherTextColor == null || otherTextColor.isEmpty())) {
                holder.productName.setTextColor(Color.parseColor(otherTextColor));
            }
            if (Build.VERSION.SDK_INT >= 26) {
                holder.itemView.setTooltipText(holder.productName.getText());
            }
            // The position is read from the holder at click time, so it stays right after rows
            // shift.
            holder.itemView.setOnClickListener((v) -> listener.onItemClick(holder.getAdapterPosition()));
        }
    }

    /**
     * Both callbacks get positions in the visible list; the tile's position equals otherPosition.
     */
    public interface SubcategoryListener {
        public void onItemClick(int position);

        public void onOtherClick(int position);
    }

    /**
     * chevron stays null outside subcategory mode, which is why bindItem only touches it in that
     * mode.
     */
    static class SubcategoryViewHolder extends RecyclerView.ViewHolder {

        CircleImageView circleImage;
        ImageView image, chevron;
        TextView productName;

        SubcategoryViewHolder(View itemView, boolean subcategoryMode) {
            super(itemView);
            this.circleImage = itemView.findViewById(R.id.imageView);
            this.image = itemView.findViewById(R.id.imageView2);
            this.productName = itemView.findViewById(R.id.product);
            if (subcategoryMode)
                this.chevron = itemView.findViewById(R.id.chevron);
        }


    }
}
