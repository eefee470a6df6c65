/*
 * Keeps transfers in one list that add appends to and clear empties, each signalling the exact
 * positions changed. getItem lets the listener's owner map a reported position back to its
 * Transaction.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.config.Transaction;

import web.id.isipulsa.appkita.R;

/**
 * Send-money transfers in the order they were added: bank, account, amount, status and date. A
 * tap reports the row's position to the listener.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final ArrayList<Transaction> items = new ArrayList<>();
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public Transaction getItem(int position) {
        // A position outside the list throws IndexOutOfBoundsException.
        return items.get(position);
    }

    public void add(Transaction item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void clear() {
        // The size is read before clearing because notifyItemRangeRemoved needs the old count; on
        // an empty list the range is 0 and nothing is removed.
        int count = items.size();
        items.clear();
        notifyItemRangeRemoved(0, count);
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sm_history_list, parent, false);
        return new HistoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        Transaction item = items.get(position);
        holder.bank.setText(item.getBankName());
        // Number and name are joined into one line, such as "1234567 - Account Name".
        holder.accountNumber.setText(item.getAccountNumber() + " - " + item.getAccountName());
        holder.amount.setText(item.getAmountStr());
        holder.status.setText(item.getStatus());
        holder.date.setText(item.getDate());
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time. NO_POSITION, given while the row is being removed,
            // is skipped.
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) listener.onItemClick(v, pos);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView bank, accountNumber, amount, status, date;

        HistoryViewHolder(View itemView) {
            super(itemView);
            bank = itemView.findViewById(R.id.bank);
            accountNumber = itemView.findViewById(R.id.accountNumber);
            amount = itemView.findViewById(R.id.amount);
            status = itemView.findViewById(R.id.status);
            date = itemView.findViewById(R.id.date);
        }
    }
}
