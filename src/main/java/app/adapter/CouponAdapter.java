/*
 * Coupons are appended with addCoupon and shown in that order, and getCoupon turns the position
 * the listener receives back into its Coupon. Coupon is a holder with chained setters, and the
 * adapter reads its fields directly during binding.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import web.id.isipulsa.appkita.R;

/**
 * Lists the coupons offered for the current order. Tapping an enabled coupon reports its position
 * to the listener; disabled coupons are shown greyed and cannot be picked.
 */
public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponViewHolder> {

    private final ArrayList<Coupon> coupons = new ArrayList<>();
    private OnCouponSelectedListener listener;

    public interface OnCouponSelectedListener {
        void onCouponSelected(int position);
    }

    public void setOnCouponSelectedListener(OnCouponSelectedListener listener) {
        this.listener = listener;
    }

    public Coupon getCoupon(int position) {
        // A position outside the list throws IndexOutOfBoundsException.
        return coupons.get(position);
    }

    public void addCoupon(Coupon coupon) {
        coupons.add(coupon);
        notifyItemInserted(coupons.size() - 1);
    }

    @NonNull
    @Override
    public CouponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_coupon_list, parent, false);
        return new CouponViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CouponViewHolder holder, int position) {
        Coupon coupon = coupons.get(position);
        holder.name.setText(coupon.name);
        holder.code.setText(coupon.code);
        holder.description.setText(coupon.description);
        // A null or empty description hides the line rather than leaving a blank gap.
        holder.description.setVisibility(coupon.description == null || coupon.description.isEmpty() ? View.GONE : View.VISIBLE);
        // Disabled rows are dimmed to half opacity and get a null click listener. Because views
        // are reused, this also drops a handler left by an enabled coupon bound earlier.
        holder.itemView.setEnabled(coupon.enabled);
        holder.itemView.setAlpha(coupon.enabled ? 1f : 0.5f);
        holder.itemView.setOnClickListener(coupon.enabled ? v -> {
            if (listener != null) {
                // The position is read at tap time, so it follows later insertions.
                listener.onCouponSelected(holder.getAdapterPosition());
            }
        } : null);
    }

    @Override
    public int getItemCount() {
        return coupons.size();
    }

    static class CouponViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView code;
        final TextView description;

        CouponViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            code = view.findViewById(R.id.code);
            description = view.findViewById(R.id.description);
        }
    }

    /**
     * refId is stored and readable through getRefId but is not shown in the row. Each setter
     * returns this, so a coupon can be built in one expression.
     */
    public static class Coupon {
        private String code;
        private String refId;
        private String name;
        private String description;
        private boolean enabled;

        public Coupon setCode(String code) {
            this.code = code;
            return this;
        }

        public String getCode() {
            return code;
        }

        public Coupon setRefId(String refId) {
            this.refId = refId;
            return this;
        }

        public String getRefId() {
            return refId;
        }

        public Coupon setName(String name) {
            this.name = name;
            return this;
        }

        public Coupon setDescription(String description) {
            this.description = description;
            return this;
        }

        public Coupon setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
    }
}
