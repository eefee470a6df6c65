/*
 * Lists saved shipping addresses in the address step, each as receiver, phone and a one-line
 * address. Tapping a row stores that address on the owning CheckoutDialog, closes the sheet and
 * starts fetchShippingCosts, whose reply opens the courier picker.
 */
package app.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.config.Address;

import web.id.isipulsa.appkita.R;

class ShippingAddressAdapter extends RecyclerView.Adapter<CheckoutDialog.ShippingViewHolder> {
    final CheckoutDialog outer;

    final ArrayList<Address> addresses;

    ShippingAddressAdapter(CheckoutDialog dialog, ArrayList<Address> addresses) {
        this.outer = dialog;
        this.addresses = addresses;
    }

    @Override
    public void onBindViewHolder(CheckoutDialog.ShippingViewHolder holder, int position) {
        final Address address = addresses.get(position);
        if (position == 0) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }

        holder.receiver.setText(address.getName());
        holder.phone.setText(address.getPhone());
        // Joins the parts as "street, city, province postal code".
        String fullAddress = address.getAddress() + ", " + address.getCity() + ", " + address.getProvince() + " " + address.getPostalCode();
        holder.address.setText(fullAddress);
        // The address object is captured at bind time; the sheet is closed before the
        // shipping-cost request starts, so only its progress dialog shows while waiting.
        holder.itemView.setOnClickListener(view -> {
            outer.shippingAddress = address;
            outer.sheet.dismiss();
            outer.fetchShippingCosts();
        });
    }

    @Override
    public CheckoutDialog.ShippingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shipping_address_list, parent, false);
        return new CheckoutDialog.ShippingViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

}
