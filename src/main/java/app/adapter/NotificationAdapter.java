/*
 * Holds notifications appended by addItem. updateItem swaps one in place, so a changed read flag
 * rebinds just that row with a normal title and the check icon. clear signals the removal of every
 * row at once.
 */
package app.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.config.NotificationItem;

import web.id.isipulsa.appkita.R;

/**
 * Rows of the notifications list; an unread row has a bold title and the info icon, a read one
 * the check icon.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final List<NotificationItem> items = new ArrayList<>();
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void addItem(NotificationItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public NotificationItem getItem(int position) {
        return items.get(position);
    }

    public void updateItem(NotificationItem item, int position) {
        // The position must be inside the list, or set throws IndexOutOfBoundsException.
        items.set(position, item);
        notifyItemChanged(position);
    }

    public void clear() {
        // The size is taken before clearing so the removal range covers every former row.
        int size = items.size();
        items.clear();
        notifyItemRangeRemoved(0, size);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NotificationItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.subtitle.setText(item.getSubtitle());
        holder.message.setText(item.getMessage());
        // Typeface and icon are set on every bind, read or unread, because a reused holder would
        // otherwise keep the previous row's bold title or icon.
        holder.title.setTypeface(null, item.isAlreadyRead() ? Typeface.NORMAL : Typeface.BOLD);
        holder.icon.setImageResource(item.isAlreadyRead()
                ? R.drawable.ic_check_black_24dp : R.drawable.ic_info_outline_black_24dp);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time, and NO_POSITION is ignored.
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onItemClick(v, pos);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title, subtitle, message;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            message = itemView.findViewById(R.id.message);
        }
    }
}
