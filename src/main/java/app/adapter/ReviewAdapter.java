/*
 * Appends testimonials with addItem and binds each to a row showing the author label, phone,
 * message and date. What isUser returns decides whether the row's left block, icon and label are
 * set for a guest or whether the name is shown.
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

import app.config.Testimonial;

import web.id.isipulsa.appkita.R;

/**
 * Shows a voucher's reviews in the order they were added.
 */
public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder> {

    private final ArrayList<Testimonial> items = new ArrayList<>();

    public void addItem(Testimonial item) {
        items.add(item);
        // After the add, getItemCount minus one is the new review's position.
        notifyItemInserted(getItemCount() - 1);
    }

    @NonNull
    @Override
    public ReviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_reviews_list, parent, false);
        return new ReviewViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ReviewViewHolder holder, int position) {
        Testimonial item = items.get(position);
        // Guests get a black tint, a help icon and the guest label in place of a user name.
        if (!item.isUser()) {
            // Colour and drawable are looked up through the view's own context, so they follow the
            // current theme's resources.
            holder.leftLayout.setBackgroundTintList(ColorStateList.valueOf(holder.leftLayout.getContext().getResources().getColor(R.color.black)));
            holder.icon.setImageDrawable(holder.icon.getContext().getDrawable(R.drawable.ic_help_outline_black_24dp));
            holder.user.setText(holder.user.getContext().getString(R.string.guest));
        } else {
            holder.user.setText(item.getName());
        }
        // The phone, message and date are shown the same way for guests and users.
        holder.phoneNumber.setText(item.getPhone());
        holder.message.setText(item.getMessage());
        holder.date.setText(item.getDate());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks its views up once per inflated row, and onBindViewHolder then only writes into them.
     */
    static class ReviewViewHolder extends RecyclerView.ViewHolder {

        TextView user, phoneNumber, message, date;
        ImageView icon;
        RelativeLayout leftLayout;

        ReviewViewHolder(View itemView) {
            super(itemView);
            leftLayout = itemView.findViewById(R.id.left);
            icon = itemView.findViewById(R.id.icon);
            user = itemView.findViewById(R.id.user);
            phoneNumber = itemView.findViewById(R.id.phoneNumber);
            message = itemView.findViewById(R.id.message);
            date = itemView.findViewById(R.id.date);
        }
    }
}
