/*
 * Appends purchases with addItem and binds each to a row. showProductImage is fixed at
 * construction and decides for the whole list whether the image column appears. The status text
 * gets a background chosen by the first matching status check, and a tap sends only the
 * transaction id to TransactionDetailsActivity.
 */
package app.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;

import app.config.Transaction;

import web.id.isipulsa.appkita.R;

/**
 * Purchase rows of the transactions list: product image (when shown), provider and voucher,
 * destination, price, status and date. A tap opens the transaction's details.
 */
public class TransactionListAdapter extends RecyclerView.Adapter<TransactionListAdapter.ViewHolder> {

    private final ArrayList<Transaction> items = new ArrayList<>();
    private final boolean showProductImage;

    public TransactionListAdapter(boolean showProductImage) {
        this.showProductImage = showProductImage;
    }

    public void addItem(Transaction item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.transactions_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Transaction item = items.get(position);
        if (showProductImage) {
            holder.image.setVisibility(View.VISIBLE);
            // An image is requested only for a non-empty address. Picasso shows image_default
            // while loading and image_broken if loading fails.
            if (!item.getImage().isEmpty()) {
                Picasso.get().load(item.getImage()).placeholder(R.drawable.image_default).error(R.drawable.image_broken).into(holder.image);
            }
        } else {
            holder.image.setVisibility(View.GONE);
        }
        String product = item.getVoucher();
        // The provider is prepended unless the voucher already contains it, ignoring case: with
        // provider "Acme", voucher "Acme 10K" stays as it is and "10K" becomes "Acme 10K".
        if (!product.toLowerCase().contains(item.getProvider().toLowerCase())) {
            product = item.getProvider() + " " + product;
        }
        holder.product.setText(product);
        holder.customerId.setText(item.getDestination());
        holder.price.setText(item.getPriceStr());
        holder.status.setText(item.getStatus());
        // The checks run in order and the first match wins, so an item that reports both success
        // and refund gets the success background. Anything matching none of them gets
        // bg_status_default2.
        int background;
        if (item.isSuccess()) {
            background = R.drawable.bg_status_success;
        } else if (item.isInProcess()) {
            background = R.drawable.bg_status_info;
        } else if (item.isWaitingPayment()) {
            background = R.drawable.bg_status_warning;
        } else if (item.isRefund() || item.isExpired() || item.isCancel()) {
            background = R.drawable.bg_status_danger;
        } else {
            background = R.drawable.bg_status_default2;
        }
        holder.status.setBackgroundResource(background);
        holder.date.setText(item.getDate());
        // Only the id travels in the intent, and the listener captures the item bound here.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), TransactionDetailsActivity.class);
            intent.putExtra("id", item.getId());
            v.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks its views up once per inflated row; binding only writes into them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView product, customerId, price, status, date;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            product = itemView.findViewById(R.id.product);
            customerId = itemView.findViewById(R.id.customerId);
            price = itemView.findViewById(R.id.price);
            status = itemView.findViewById(R.id.status);
            date = itemView.findViewById(R.id.date);
        }
    }
}
