/*
 * Lists deposit records in a RecyclerView, one deposit_list card per DepositItem appended through
 * addItem. Binding fills the amount, payment, status and date, and picks the status badge
 * background from the item's flags. Tapping a card opens DepositDetailsActivity with the item's id
 * as the "id" extra.
 */
package app.adapter;

import android.content.Intent;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.w38s.DepositDetailsActivity;

import java.util.ArrayList;

import app.config.DepositItem;

import web.id.isipulsa.appkita.R;

public class DepositListAdapter extends RecyclerView.Adapter {
    /**
     * Untyped list that only receives DepositItem objects through addItem, so bindItem can cast
     * each entry back.
     */
    private final ArrayList items = new ArrayList();

    static class DepositViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        TextView amountView;
        TextView paymentView;
        TextView statusView;
        TextView dateView;

        public DepositViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.materialCardView);
            amountView = view.findViewById(R.id.amount);
            paymentView = view.findViewById(R.id.payment);
            statusView = view.findViewById(R.id.status);
            dateView = view.findViewById(R.id.date);
        }
    }

    public void addItem(DepositItem item) {
        items.add(item);
        // Only the new last index is announced, so rows already shown are not rebound.
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public DepositViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.deposit_list, parent, false);
        return new DepositViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindItem((DepositViewHolder) holder, position);
    }

    /**
     * Looks up the item by adapter position, then writes every field of the holder, because a
     * recycled holder still shows the previous row's values.
     */
    public void bindItem(DepositViewHolder holder, int position) {
        DepositItem item = (DepositItem) items.get(position);
        holder.amountView.setText(item.getAmount());
        holder.paymentView.setText(item.getPayment());

        String status = item.getStatus();
        // The flags are tested in this order and the first true one wins. An item flagged both
        // warning and success gets the warning background, and one with no flag set gets the
        // default background.
        if (item.isWarning()) {
            holder.statusView.setBackground(ContextCompat.getDrawable(holder.statusView.getContext(), R.drawable.bg_status_warning));
        } else if (item.isInfo()) {
            holder.statusView.setBackground(ContextCompat.getDrawable(holder.statusView.getContext(), R.drawable.bg_status_info));
        } else if (item.isSuccess()) {
            holder.statusView.setBackground(ContextCompat.getDrawable(holder.statusView.getContext(), R.drawable.bg_status_success));
        } else if (item.isDanger() || item.isError()) {
            holder.statusView.setBackground(ContextCompat.getDrawable(holder.statusView.getContext(), R.drawable.bg_status_danger));
        } else {
            holder.statusView.setBackground(ContextCompat.getDrawable(holder.statusView.getContext(), R.drawable.bg_status_default2));
        }

        // Statuses of three or more characters switch the badge to wrap-content sizing with side
        // padding taken from the collapse_height dimension. For example "Pending" (7 chars) takes
        // this path and "OK" (2 chars) does not.
        if (status.length() > 2) {
            // The filter runs on the setText call below, so a status longer than 20 characters is
            // shown cut to its first 20.
            holder.statusView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20)} );
            ((RelativeLayout.LayoutParams) holder.statusView.getLayoutParams()).width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            ((RelativeLayout.LayoutParams) holder.statusView.getLayoutParams()).height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            int pad = holder.statusView.getResources().getDimensionPixelOffset(R.dimen.collapse_height);
            holder.statusView.setPadding(pad, 0, pad, 0);
        }
        // Text is set after the filter so that the length limit applies to it.
        holder.statusView.setText(status);

        holder.dateView.setText(item.getDate());
        // The click listener captures this row's item, not its position, and is replaced on every
        // bind.
        holder.cardView.setOnClickListener(v -> {
            Intent intent = new Intent(holder.cardView.getContext(), DepositDetailsActivity.class);
            intent.putExtra("id", item.getId());
            holder.cardView.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
