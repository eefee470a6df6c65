/*
 * Lists transactions in a RecyclerView in the order addItem appends them, with no removal or
 * filtering. Each row marks a guest or a member with a tint, an icon and a user label, and shows
 * the destination or phone number with the date.
 */
package app.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.config.Transaction;

import web.id.isipulsa.appkita.R;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

    private ArrayList<Transaction> items = new ArrayList<>();

    /**
     * Announces only the new last position, so rows already shown are not rebound.
     */
    public void addItem(Transaction item) {
        items.add(item);
        notifyItemInserted(getItemCount() - 1);
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_transactions_list, parent, false);
        return new TransactionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(@NonNull TransactionViewHolder holder, int position) {
        Transaction item = items.get(position);
        // Non-members get a black tint, a help icon and the guest label in place of a user name.
        if (!item.isMember()) {
            holder.leftLayout.setBackgroundTintList(ColorStateList.valueOf(holder.leftLayout.getContext().getResources().getColor(R.color.black)));
            holder.icon.setImageDrawable(holder.icon.getContext().getDrawable(R.drawable.ic_help_outline_black_24dp));
            holder.user.setText(holder.user.getContext().getString(R.string.guest));
        } else {
            // the layout's own tint and icon, which a recycled guest row has replaced
            holder.leftLayout.setBackgroundTintList(ColorStateList.valueOf(holder.leftLayout.getContext().getResources().getColor(R.color.colorPrimary)));
            holder.icon.setImageDrawable(holder.icon.getContext().getDrawable(R.drawable.ic_check_black_24dp));
            holder.user.setText(item.getUserName());
        }
        // The destination is shown when it is non-empty; an empty destination falls back to the
        // phone number.
        if (item.getDestination().isEmpty()) holder.phoneNumber.setText(item.getPhoneNumber());
        else holder.phoneNumber.setText(item.getDestination());
        holder.date.setText(item.getDate());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * An inner, non-static class, so each holder keeps a reference to its adapter.
     */
    class TransactionViewHolder extends RecyclerView.ViewHolder {

        TextView user, phoneNumber, date;
        ImageView icon;
        RelativeLayout leftLayout;

        TransactionViewHolder(View itemView) {
            super(itemView);
            leftLayout = itemView.findViewById(R.id.left);
            icon = itemView.findViewById(R.id.icon);
            user = itemView.findViewById(R.id.user);
            phoneNumber = itemView.findViewById(R.id.phoneNumber);
            date = itemView.findViewById(R.id.date);
        }
    }
}
