/*
 * Fills the coupon step's list from the reply to the coupon request sent by showCouponDialog. It
 * touches the views only while the coupon sheet is still showing, so a reply arriving after the
 * user left the step is dropped. When the top-level and nested coupon "success" flags are true,
 * each entry of "results" becomes a Coupon added to the adapter, and the list title appears only
 * when at least one came back. Errors and malformed replies just hide the progress row.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.adapter.CouponAdapter;
import app.network.ApiRequester;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CouponCallback implements ApiRequester.ApiCallback {
    final CheckoutDialog outer;
    private final DialogInterface dialog;
    private final CouponAdapter adapter;
    private final LinearLayout progressLayout;
    private final TextView title;

    CouponCallback(CheckoutDialog outer, DialogInterface dialogInterface, LinearLayout layout, TextView textView, CouponAdapter couponAdapter) {
        this.outer = outer;
        this.dialog = dialogInterface;
        this.progressLayout = layout;
        this.title = textView;
        this.adapter = couponAdapter;
    }

    @Override
    public void onError(String message) {
        // A failed request only hides the progress row; no message is shown.
        if (((BottomSheetDialog)dialog).isShowing()) {
            progressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSuccess(String response) {
        if (((BottomSheetDialog)dialog).isShowing()) {
            try {
                JSONObject object = new JSONObject(response);
                // The progress row is hidden once the reply parses, whatever its content.
                progressLayout.setVisibility(View.GONE);
                if (object.getBoolean("success")) {
                    if (object.has("coupon")) {
                        object = object.getJSONObject("coupon");
                        if (object.getBoolean("success")) {
                            JSONArray coupons = object.getJSONArray("results");

                            if (coupons.length() > 0) {
                                title.setVisibility(View.VISIBLE);
                                for (int i = 0; i < coupons.length(); i++) {
                                    JSONObject couponObj = coupons.getJSONObject(i);
                                    // Coupons are appended to the adapter; a missing key in any
                                    // entry jumps to the catch, leaving entries added before it in
                                    // the list.
                                    adapter.addCoupon(new CouponAdapter.Coupon()
                                            .setCode(couponObj.getString("code"))
                                            .setRefId(couponObj.getString("ref_id"))
                                            .setName(couponObj.getString("name"))
                                            .setDescription(couponObj.getString("description"))
                                            .setEnabled(couponObj.getBoolean("enabled")));
                                }
                            }
                        }
                    } else if (((BottomSheetDialog)dialog).isShowing()) {
                        progressLayout.setVisibility(View.GONE);
                    }
                }

            } catch (JSONException ignored) {
                progressLayout.setVisibility(View.GONE);
            }
        }
    }
}
