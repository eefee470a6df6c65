/*
 * Renders a product list section. bind sets up the grid and the adapter, then asks the API for
 * voucher details for the first ten product ids and fills the adapter from the reply. The shimmer
 * placeholder shows until the reply arrives; an error, an unsuccessful reply or unparsable JSON
 * hides the whole section. Tapping a product opens a checkout dialog. The optional image toggle
 * flips a stored preference and lays the list out again, and a view-more button opens the full
 * list in another activity when there are more than ten products. Any descriptions in the reply
 * are saved through prefs.
 */
package components;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.button.MaterialButton;
import com.w38s.ProductChoicesActivity;

import app.adapter.ProductAdapter;
import app.adapter.SectionRenderer;
import app.config.Voucher;
import app.dialog.CheckoutDialog;
import app.network.ApiRequester;
import app.network.AppToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

/**
 * Product vertical section widget.
 * Shows a header, shimmer, product list, show/hide image toggle and
 * view-more navigation, and caches voucher descriptions.
 */
public class ProductSection {

    public final SectionRenderer screen;
    public final ProductSectionModel data;
    public final View view;

    private final TextView titleView;
    private final RecyclerView productList;
    private final ShimmerFrameLayout shimmerLayout;
    private final ImageButton showHideButton;
    private final MaterialButton viewMoreButton;

    public static class ProductSectionModel {
        public String title;
        /**
         * Raw product ids in display order. Only the first ten are fetched here; the full list is
         * passed on only through view-more.
         */
        public List products = new ArrayList();
        /**
         * Optional: when null, the checkout dialog gets no callback and is not refreshed.
         */
        public CheckoutDialog.CheckoutCallback detail;
    }

    public ProductSection(SectionRenderer screen, ProductSectionModel data) {
        this.screen = screen;
        this.data = data;
        view = View.inflate(screen.activity, R.layout.main_content_product_vertical, null);
        titleView = view.findViewById(R.id.title);
        productList = view.findViewById(R.id.recyclerView);
        shimmerLayout = view.findViewById(R.id.shimmer);
        showHideButton = view.findViewById(R.id.showHideImage);
        viewMoreButton = view.findViewById(R.id.viewMore);
    }

    public ProductSection bind() {
        ApiRequester requester = new ApiRequester(screen.activity);
        titleView.setText(data.title);

        // The starting layout follows the stored show-image preference, so the list opens in grid
        // or list form to match it.
        productList.setLayoutManager(screen.prefs.createGridLayoutManager(screen.prefs.shouldShowProductImage()));
        productList.setItemAnimator(new DefaultItemAnimator());

        final ProductAdapter adapter = new ProductAdapter(screen.activity);
        adapter.setListener(new ProductAdapter.ProductClickListener() {
            @Override
            public void onItemClick(int position) {
                // The dialog receives only the product; the phone number and the customer id are
                // cleared explicitly.
                CheckoutDialog dialog = new CheckoutDialog(screen.activity);
                dialog.setProduct(adapter.getItem(position));
                dialog.setPhoneNumber(null);
                dialog.setCustomerId(null);
                if (data.detail != null) {
                    dialog.setCallback(data.detail);
                    dialog.refreshState();
                }
            }
        });
        productList.setAdapter(adapter);

        if (screen.prefs.shouldShowProductImageButton()) {
            // Each tap inverts the stored preference and swaps the layout manager and the adapter
            // mode together, so the item views match the new layout. A toast then reports the new
            // state.
            showHideButton.setOnClickListener(v -> {
                if (screen.prefs.shouldShowProductImage()) {
                    screen.prefs.setShowProductImage(false);
                    productList.setLayoutManager(screen.prefs.createGridLayoutManager(false));
                    adapter.setGridMode(false);
                    AppToast.makeToast(screen.activity, screen.activity.getString(R.string.image_hidden), Toast.LENGTH_SHORT, AppToast.TYPE_INFO).show();
                } else {
                    screen.prefs.setShowProductImage(true);
                    productList.setLayoutManager(screen.prefs.createGridLayoutManager(true));
                    adapter.setGridMode(true);
                    AppToast.makeToast(screen.activity, screen.activity.getString(R.string.image_showing), Toast.LENGTH_SHORT, AppToast.TYPE_INFO).show();
                }
            });
        } else {
            showHideButton.setVisibility(View.GONE);
        }

        // Joins the first ten ids, each with a leading comma, so ids 5, 7 and 9 give ",5,7,9". An
        // empty product list sends an empty string.
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < data.products.size(); i++) {
            if (i < 10) {
                ids.append(",").append(data.products.get(i));
            }
        }

        // The button text replaces {NAME} with the lower-cased title, and the intent carries the
        // whole id list in the List's toString form.
        if (data.products.size() > 10) {
            viewMoreButton.setText(screen.activity.getString(R.string.view_more).replace("{NAME}", data.title.toLowerCase()));
            viewMoreButton.setVisibility(View.VISIBLE);
            viewMoreButton.setOnClickListener(v -> {
                Intent intent = new Intent(screen.activity, ProductChoicesActivity.class);
                intent.putExtra("title", data.title);
                intent.putExtra("product", data.products.toString());
                screen.activity.startActivity(intent);
            });
        }

        // Starts from the common params that prefs builds and adds the id list under the
        // vouchers_by_id request key.
        Map params = screen.prefs.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", ids.toString());

        requester.request(screen.prefs.buildApiUrl("get"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onError(String error) {
                // On failure the shimmer stops and the whole section disappears, rather than
                // showing an empty list.
                shimmerLayout.stopShimmer();
                view.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String response) {
                // The list is shown and the shimmer removed before parsing, so a later failure
                // hides the section through view instead.
                productList.setVisibility(View.VISIBLE);
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    // Both the top-level success flag and the vouchers_by_id success flag must be
                    // true; if either is false, the section is hidden.
                    if (json.getBoolean("success")) {
                        if (json.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            JSONArray list = json.getJSONObject("vouchers_by_id").getJSONArray("results");
                            Map descriptions = new HashMap();
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject item = list.getJSONObject(i);
                                // Descriptions are keyed by the id as a string. Items without a
                                // description are still added to the adapter.
                                if (item.has("description")) {
                                    descriptions.put(String.valueOf(item.getInt("id")), item.getString("description"));
                                }
                                Voucher voucher = Voucher.fromJson(screen.activity, item);
                                adapter.addItem(voucher);
                            }
                            // Saved only when at least one description came back, so an empty map
                            // never reaches prefs.
                            if (!descriptions.isEmpty()) {
                                screen.prefs.saveVoucherDescriptions(descriptions);
                            }
                        } else {
                            view.setVisibility(View.GONE);
                        }
                    } else {
                        view.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    view.setVisibility(View.GONE);
                }
            }
        });

        return this;
    }
}
