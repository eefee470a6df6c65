/*
 * Lists the couriers returned by fetchShippingCosts in the courier picker and turns a tap into the
 * next checkout step. Tapping closes the picker, stores the courier on the owning CheckoutDialog
 * and calls reopen, which carries the courier and shipping address into a new dialog that shows
 * the order summary.
 */
package app.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.config.Courier;

import web.id.isipulsa.appkita.R;

class CourierAdapter extends RecyclerView.Adapter<CheckoutDialog.CourierViewHolder> {
    final ArrayList<Courier> couriers;
    final CheckoutDialog outer;

    CourierAdapter(CheckoutDialog dialog, ArrayList<Courier> couriers) {
        this.outer = dialog;
        this.couriers = couriers;
    }

    @Override
    public void onBindViewHolder(CheckoutDialog.CourierViewHolder holder, int position) {
        // Only the first row shows its divider.
        if (position == 0) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }

        holder.name.setText(couriers.get(position).getName());
        holder.estimation.setText(couriers.get(position).getEtd());
        holder.cost.setText(couriers.get(position).getCostStr());
        // The position captured at bind time selects the courier.
        holder.itemView.setOnClickListener(view -> {
            outer.dialog.dismiss();
            outer.courier = couriers.get(position);
            outer.reopen();
        });
    }

    @Override
    public CheckoutDialog.CourierViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(outer.activity).inflate(R.layout.order_courier_list, parent, false);
        return new CheckoutDialog.CourierViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return couriers.size();
    }

}
