/*
 * Lists payment methods in the picker opened from the order summary. Disabled methods are greyed,
 * marked with the icon and not clickable; tapping an enabled one closes the picker, stores its id
 * in the dialog's paymentMethod and writes its name into the summary's payment label. No reopen
 * follows, so the choice lives only on this CheckoutDialog instance.
 */
package app.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.config.PaymentMethod;

import web.id.isipulsa.appkita.R;

class PaymentAdapter extends RecyclerView.Adapter<CheckoutDialog.PaymentViewHolder> {
    final ArrayList<PaymentMethod> methods;
    final TextView selectedPaymentName;
    final CheckoutDialog outer;

    PaymentAdapter(CheckoutDialog dialog, ArrayList<PaymentMethod> methods, TextView selectedPaymentName) {
        this.outer = dialog;
        this.methods = methods;
        this.selectedPaymentName = selectedPaymentName;
    }

    @Override
    public void onBindViewHolder(CheckoutDialog.PaymentViewHolder holder, int position) {
        if (position == 0) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }

        PaymentMethod method = methods.get(position);
        holder.name.setText(method.getName());

        // Disabled rows get no click listener and the row itself is disabled, so taps do nothing.
        if (!method.isEnabled()) {
            holder.name.setTextColor(outer.activity.getResources().getColor(R.color.gray));
            holder.icon.setVisibility(View.VISIBLE);
            holder.itemView.setEnabled(false);
        } else {
            holder.name.setTextColor(outer.activity.getResources().getColor(R.color.black));
            holder.icon.setVisibility(View.GONE);
            holder.itemView.setEnabled(true);
            holder.itemView.setOnClickListener(view -> {
                outer.dialog.dismiss();
                // The id, not the name, is what submitOrder sends as "payment".
                outer.paymentMethod = methods.get(position).getId();
                selectedPaymentName.setText(methods.get(position).getName());
            });
        }
    }

    @Override
    public CheckoutDialog.PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(outer.activity).inflate(R.layout.order_payment_list, parent, false);
        return new CheckoutDialog.PaymentViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return methods.size();
    }

}
