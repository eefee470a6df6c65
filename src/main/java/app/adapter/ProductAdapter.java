/*
 * Shows vouchers as cards in a RecyclerView and narrows them with a name filter. Two lists are
 * kept: allProducts holds the vouchers added, and visibleProducts holds what the list currently
 * shows, which positions, getItem and click callbacks refer to. addItem, clear, removeItem and
 * insertItem change both lists under the adapter's lock, and the filter's worker-thread step takes
 * the same lock while it deduplicates allProducts and builds the matching list. publishResults
 * then swaps that list in on the main thread. Each row's layout holds both a grid and a list
 * container, and bindItem picks the visible one from the stored layout type.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import app.config.ConfigManager;
import app.config.Voucher;

import web.id.isipulsa.appkita.R;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> implements Filterable {

    private final Context context;
    private final ConfigManager prefs;
    /**
     * Built from the first grid row once it is measured, then reused for later grid rows;
     * setGridMode does not reset it.
     */
    private LinearLayout.LayoutParams gridParams;
    /**
     * Master list; performFiltering replaces it with a deduplicated copy, so it is only changed
     * while holding the adapter's lock.
     */
    private ArrayList<Voucher> allProducts = new ArrayList<>();
    /**
     * After a filter run this is the list the filter built, so positions reported to the listener
     * index this list, not allProducts.
     */
    private ArrayList<Voucher> visibleProducts = new ArrayList<>();
    /**
     * "grid" selects the grid container in bindItem; any other value, including the "list" set
     * when images are off, selects the list container.
     */
    private String layoutType;
    private ProductClickListener listener;
    private boolean gridMode;
    private boolean hideSecondaryText;

    public ProductAdapter(Context context) {
        this.context = context;
        this.prefs = ConfigManager.getInstance(context);
        // The assignment stores the preference and tests it in one step: with product images
        // enabled the configured layout is used, otherwise the adapter is forced into list layout.
        if (gridMode = prefs.shouldShowProductImage()) layoutType = prefs.getProductLayout();
        else layoutType = "list";
    }

    /**
     * Appends to both lists and announces only the new last visible position, so under an active
     * filter the voucher shows at the end until the next filter run replaces visibleProducts.
     */
    public synchronized void addItem(Voucher item) {
        allProducts.add(item);
        visibleProducts.add(item);
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Does nothing when both lists are empty.
     */
    public synchronized void clear() {
        // Both lists are checked because a filter can leave visibleProducts empty while
        // allProducts still holds vouchers.
        if (getItemCount() != 0 || !allProducts.isEmpty()) {
            allProducts.clear();
            visibleProducts.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Indexes the visible list, so the position passed to onItemClick maps back to the voucher
     * that was tapped.
     */
    public Voucher getItem(int position) {
        return visibleProducts.get(position);
    }

    public ProductClickListener getListener() {
        return listener;
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list, parent, false);
        return new ProductViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ProductViewHolder holder, final int position) {
        bindItem(holder, position);
    }

    /**
     * Views are set in both branches of most choices below, so a recycled holder does not keep
     * colors, labels or visibility from the row it showed before.
     */
    public void bindItem(@NonNull final ProductViewHolder holder, int position) {
        final Voucher voucher = visibleProducts.get(position);
        if (layoutType.equals("grid")) {
            // The width is unknown until layout, so the posted runnable reads it afterwards and
            // stores the shared params: an image area measured 320 px wide becomes MATCH_PARENT by
            // 320 px. Rows bound before that runnable runs each post their own, and the last one
            // to run leaves its params in the field.
            if (gridParams == null) {
                // square image area: height follows the measured width
                holder.card.post(() -> {
                    gridParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, holder.imageLayout.getWidth());
                    holder.imageLayout.setLayoutParams(gridParams);
                });
            } else {
                holder.imageLayout.setLayoutParams(gridParams);
            }
            holder.gridLayout.setVisibility(View.VISIBLE);
            holder.listLayout.setVisibility(View.GONE);
        } else {
            holder.listLayout.setVisibility(View.VISIBLE);
            holder.gridLayout.setVisibility(View.GONE);
        }

        // Status 1 is styled as available; any other value greys the card, shows the closed label
        // on both status views and fades the name and price.
        if (voucher.getStatus() == 1) {
            holder.card.setCardBackgroundColor(context.getResources().getColor(R.color.white));
            holder.card.setStrokeColor(context.getResources().getColor(R.color.gray));
            holder.status.setVisibility(View.GONE);
            holder.secondStatus.setVisibility(View.GONE);
            holder.voucher.setTextColor(context.getResources().getColor(R.color.dark));
            holder.price.setTextColor(context.getResources().getColor(R.color.dark));
        } else {
            holder.card.setCardBackgroundColor(context.getResources().getColor(R.color.gray));
            holder.card.setStrokeColor(Color.parseColor("#CCCC0000"));
            holder.status.setBackgroundResource(R.drawable.bg_status_close_label);
            holder.secondStatus.setBackgroundResource(R.drawable.bg_status_close_label2);
            holder.status.setText(R.string.gg);
            holder.secondStatus.setText(R.string.gg);
            holder.status.setVisibility(View.VISIBLE);
            holder.secondStatus.setVisibility(View.VISIBLE);
            int color = Color.parseColor("#bbbbbb");
            holder.voucher.setTextColor(color);
            holder.price.setTextColor(color);
        }

        // Product-code prefixes are tested first and case-sensitively, then the lowercased name,
        // so a code starting with "sewa" gets the rent label even when the name starts with
        // "bayar"; anything else gets the buy label.
        if (voucher.getProductCode().startsWith("rental") || voucher.getProductCode().startsWith("sewa")) {
            holder.buyButton.setText(R.string.rent);
            holder.listBuyButton.setText(R.string.rent);
        } else if (voucher.getProductCode().startsWith("donasi")) {
            holder.buyButton.setText(R.string.donation);
            holder.listBuyButton.setText(R.string.donation);
        } else if (voucher.getName().toLowerCase().startsWith("cek")) {
            holder.buyButton.setText(R.string.cek);
            holder.listBuyButton.setText(R.string.cek);
        } else if (voucher.getName().toLowerCase().startsWith("bayar")) {
            holder.buyButton.setText(R.string.bayar);
            holder.listBuyButton.setText(R.string.bayar);
        } else {
            holder.buyButton.setText(R.string.buy);
            holder.listBuyButton.setText(R.string.buy);
        }

        if (gridMode) {
            // The default drawable goes in before the load so a recycled holder does not show the
            // previous row's bitmap while this one is pending; the loaded bitmap then fills both
            // image views.
            holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_default));
            holder.secondImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_default));
            holder.image.setVisibility(View.VISIBLE);
            holder.secondImage.setVisibility(View.VISIBLE);
            String url = voucher.getImageUrl();
            // The holder keeps its one target: Picasso holds targets weakly, and loading into the
            // same target again cancels the load started for the row it showed before.
            if (holder.target == null) holder.target = new Target() {
                @Override
                public void onPrepareLoad(Drawable errorDrawable) {
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_broken));
                    holder.secondImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_broken));
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    holder.image.setImageBitmap(bitmap);
                    holder.secondImage.setImageBitmap(bitmap);
                }
            };
            // Picasso calls the target on the main thread; a failed load puts the broken-image
            // drawable in both views.
            Picasso.get().load(url).into(holder.target);
            if (voucher.getStatus() == 1) holder.buyImageButton.setVisibility(View.VISIBLE);
            else holder.buyImageButton.setVisibility(View.GONE);
            holder.listBuyButton.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.GONE);
            holder.secondImage.setVisibility(View.GONE);
            holder.buyImageButton.setVisibility(View.GONE);
            if (voucher.getStatus() == 1) holder.listBuyButton.setVisibility(View.VISIBLE);
            else holder.listBuyButton.setVisibility(View.GONE);
        }

        // The primary and second views get the same provider, name and price; only the second
        // provider can be hidden.
        holder.provider.setText(voucher.getProvider());
        // The product name comes from the configured product found by this voucher's code, not
        // from the voucher.
        holder.productName.setText(prefs.getProduct(voucher.getProductCode()).getName());
        holder.voucher.setText(voucher.getName());
        holder.price.setText(voucher.getPriceText());
        holder.secondProvider.setText(voucher.getProvider());
        if (hideSecondaryText) holder.secondProvider.setVisibility(View.GONE);
        else holder.secondProvider.setVisibility(View.VISIBLE);
        holder.secondVoucher.setText(voucher.getName());
        holder.secondPrice.setText(voucher.getPriceText());
        // Any non-zero shipping value shows the icon in both layouts.
        if (voucher.getShipping() != 0) {
            holder.shippingIcon.setVisibility(View.VISIBLE);
            holder.secondShippingIcon.setVisibility(View.VISIBLE);
        } else {
            holder.shippingIcon.setVisibility(View.GONE);
            holder.secondShippingIcon.setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT >= 26) holder.card.setTooltipText(voucher.getName());
        // Handlers are only touched when a listener is set. Each reads holder.getAdapterPosition()
        // at click time, so the position stays right after rows shift, and unavailable vouchers
        // have handlers cleared so a holder recycled from an available row stops reacting to taps.
        if (listener != null) {
            if (voucher.getStatus() == 1) {
                holder.card.setOnClickListener((v) -> listener.onItemClick(holder.getAdapterPosition()));
                holder.buyButton.setOnClickListener((v) -> listener.onItemClick(holder.getAdapterPosition()));
                holder.buyImageButton.setOnClickListener((v) -> listener.onItemClick(holder.getAdapterPosition()));
                holder.listBuyButton.setOnClickListener((v) -> listener.onItemClick(holder.getAdapterPosition()));
            } else {
                holder.card.setOnClickListener(null);
                holder.buyButton.setOnClickListener(null);
                holder.buyImageButton.setOnClickListener(null);
                holder.listBuyButton.setOnClickListener(null);
            }
        }
        holder.secondVoucher.setMaxLines(5);
        holder.buyImageButton.setVisibility(View.GONE);
        holder.listBuyButton.setVisibility(View.GONE);
    }

    /**
     * The voucher at this visible index is removed from both lists. Following rows are rebound so
     * positions captured by their handlers move with the shift.
     */
    public synchronized void removeItem(int position) {
        // The visible list returns the removed voucher, which is then taken out of allProducts by
        // equality, at whatever index its first equal entry sits there.
        Voucher removed = visibleProducts.remove(position);
        try {
            allProducts.remove(removed);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, visibleProducts.size());
    }

    public synchronized void insertItem(int position, Voucher item) {
        // The same index is used for allProducts; an index past its end is caught and printed,
        // leaving the voucher only in the visible list.
        visibleProducts.add(position, item);
        try {
            allProducts.add(position, item);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        notifyItemInserted(position);
    }

    public void setHideSecondaryText(boolean hideSecondaryText) {
        this.hideSecondaryText = hideSecondaryText;
    }

    public void setListener(ProductClickListener listener) {
        this.listener = listener;
    }

    public void setGridMode(boolean gridMode) {
        // Re-reads the configured layout each time grid mode is turned on, then rebinds every row.
        if (gridMode) layoutType = prefs.getProductLayout();
        else layoutType = "list";
        this.gridMode = gridMode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return visibleProducts.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is returned on each call; performFiltering runs on the Filter's worker
        // thread and publishResults on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String query = charSequence.toString();
                ArrayList<Voucher> list = new ArrayList<>();
                ArrayList<Voucher> products = new ArrayList<>();
                List<String> ids = new ArrayList<>();
                // The lock keeps the main thread's adds and removals out until allProducts is
                // replaced, so none is lost.
                synchronized (ProductAdapter.this) {
                    // drop duplicate entries by id before filtering
                    for (int i = 0; i < allProducts.size(); i++) {
                        // Ids are compared as strings and the first voucher with each id is kept
                        // in order: ids 4, 7, 4 leave 4 and 7.
                        if (!ids.contains(String.valueOf(allProducts.get(i).getId()))) {
                            ids.add(String.valueOf(allProducts.get(i).getId()));
                            products.add(allProducts.get(i));
                        }
                    }
                    // The master list itself is replaced, so a duplicate dropped here stays
                    // dropped for later filter runs.
                    allProducts = products;
                    if (query.isEmpty()) {
                        // An empty query publishes a copy of the deduplicated master list.
                        list = new ArrayList<>(allProducts);
                    } else {
                        for (Voucher item : allProducts) {
                            // The query may match anywhere in the name, ignoring case: "her 1"
                            // matches "Voucher 10".
                            if (item.getName().toLowerCase().contains(query.toLowerCase())) {
                                list.add(item);
                            }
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
                // The filter's list replaces visibleProducts outright and every row is rebound.
                visibleProducts = (ArrayList<Voucher>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Receives the adapter position of a tapped available row; getItem maps it back to the
     * voucher.
     */
    public interface ProductClickListener {
        void onItemClick(int position);
    }

    /**
     * Holds the views of both layouts for one row; fields prefixed "second" get the same data as
     * their counterparts. target stays null until the first bind in grid mode and is then reused.
     */
    static class ProductViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView card;
        TextView voucher, provider, productName, price, secondVoucher, secondProvider, secondPrice, status, secondStatus;
        ImageView image, secondImage, shippingIcon, secondShippingIcon;
        MaterialButton buyButton, listBuyButton;
        ImageButton buyImageButton;
        LinearLayout gridLayout;
        RelativeLayout imageLayout, listLayout;
        Target target;

        ProductViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.materialCardView);
            gridLayout = itemView.findViewById(R.id.grid);
            listLayout = itemView.findViewById(R.id.list);
            imageLayout = itemView.findViewById(R.id.imageLayout);
            image = itemView.findViewById(R.id.image);
            secondImage = itemView.findViewById(R.id.image2);
            shippingIcon = itemView.findViewById(R.id.shipping);
            secondShippingIcon = itemView.findViewById(R.id.shipping2);
            voucher = itemView.findViewById(R.id.voucher);
            provider = itemView.findViewById(R.id.provider);
            productName = itemView.findViewById(R.id.product);
            price = itemView.findViewById(R.id.price);
            secondVoucher = itemView.findViewById(R.id.voucher2);
            secondProvider = itemView.findViewById(R.id.provider2);
            secondPrice = itemView.findViewById(R.id.price2);
            buyButton = itemView.findViewById(R.id.buttonBuy);
            buyImageButton = itemView.findViewById(R.id.buttonBuy2);
            listBuyButton = itemView.findViewById(R.id.buttonBuy3);
            status = itemView.findViewById(R.id.status);
            secondStatus = itemView.findViewById(R.id.status2);
        }
    }
}
