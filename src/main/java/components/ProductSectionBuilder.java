/*
 * Builds one horizontal product strip. The constructor inflates the layout and looks up its views.
 * bind() sets up the list and adapter, then asks the server for the details of at most the first
 * ten voucher ids. The adapter gets the full id count up front, but cards arrive only when the
 * request answers, and the shimmer placeholder shows until then. A network error, an unsuccessful
 * answer or an empty result hides the whole section, and any descriptions in the answer are stored
 * in preferences.
 */
package components;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.w38s.ProductChoicesActivity;

import app.adapter.HorizontalProductAdapter;
import app.adapter.SectionRenderer;
import app.config.Voucher;
import app.dialog.CheckoutDialog;
import app.network.ApiRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

/**
 * Product section shown as a horizontal strip: the first ten vouchers of the section, the total
 * count on the first card and, past ten, a "more" button that opens the whole list.
 */
public class ProductSectionBuilder {

    /**
     * Caps both the cards shown and the ids requested; the full list is reached through the "more"
     * button.
     */
    private static final int VISIBLE_LIMIT = 10;

    public final SectionRenderer screen;
    public final HorizontalProductModel data;
    public final View view;

    private final TextView titleView;
    private final RecyclerView productList;
    private final ShimmerFrameLayout shimmerLayout;

    /** Voucher ids, as ProductSection.ProductSectionModel. */
    public static class HorizontalProductModel {
        public String title;
        public List<Integer> products = new ArrayList<>();
        public CheckoutDialog.CheckoutCallback callback;
    }

    public ProductSectionBuilder(SectionRenderer screen, HorizontalProductModel data) {
        this.screen = screen;
        this.data = data;
        view = View.inflate(screen.activity, R.layout.main_content_product_horizontal, null);
        titleView = view.findViewById(R.id.title);
        productList = view.findViewById(R.id.recyclerView);
        shimmerLayout = view.findViewById(R.id.shimmer);
    }

    public ProductSectionBuilder bind() {
        titleView.setText(data.title);
        productList.setLayoutManager(new LinearLayoutManager(screen.activity, LinearLayoutManager.HORIZONTAL, false));
        productList.setItemAnimator(new DefaultItemAnimator());

        final HorizontalProductAdapter adapter = new HorizontalProductAdapter(screen.activity);
        // The adapter is told the total, e.g. 25 ids, although at most 10 vouchers are ever added
        // to it.
        adapter.setCount(data.products.size());
        adapter.setVisibleLimit(VISIBLE_LIMIT);
        // Each card is 42% of the screen width, e.g. 1080 px gives round(453.6) = 454 px.
        adapter.setItemWidth(Math.round(screen.activity.getResources().getDisplayMetrics().widthPixels * 0.42f));
        adapter.setOnMoreClickListener(new HorizontalProductAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(int position) {
                Intent intent = new Intent(screen.activity, ProductChoicesActivity.class);
                intent.putExtra("title", data.title);
                // All ids, not just the first ten, go to the list screen as List.toString text,
                // e.g. "[3, 7, 12]".
                intent.putExtra("product", data.products.toString());
                screen.activity.startActivity(intent);
            }

            @Override
            public void onItemClick(int position) {
                CheckoutDialog dialog = new CheckoutDialog(screen.activity);
                dialog.setProduct(adapter.getItem(position));
                // The dialog starts with no phone number or customer id. The callback and
                // refreshState are applied only when the model has a callback.
                dialog.setPhoneNumber(null);
                dialog.setCustomerId(null);
                if (data.callback != null) {
                    dialog.setCallback(data.callback);
                    dialog.refreshState();
                }
            }
        });
        productList.setAdapter(adapter);

        StringBuilder ids = new StringBuilder();
        // Each id is preceded by a comma, so ids 5, 9 and 12 give ",5,9,12". Ids past the tenth
        // are never requested.
        for (int i = 0; i < data.products.size() && i < VISIBLE_LIMIT; i++) {
            ids.append(",").append(data.products.get(i));
        }

        Map params = screen.prefs.buildRequestParams();
        // The base parameters come from preferences; the id list is added under the vouchers_by_id
        // request key.
        params.put("requests[vouchers_by_id][id]", ids.toString());
        new ApiRequester(screen.activity).request(screen.prefs.buildApiUrl("get"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onError(String error) {
                // On a network error the shimmer stops and the whole section is hidden, not just
                // the list.
                shimmerLayout.stopShimmer();
                view.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String response) {
                // The list is shown before parsing, so after a bad answer the section is hidden
                // again below.
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);
                productList.setVisibility(View.VISIBLE);
                try {
                    JSONObject json = new JSONObject(response);
                    // Both the outer answer and its vouchers_by_id part must report success.
                    // getBoolean throws if either flag is missing, which ends in the catch below.
                    if (json.getBoolean("success") && json.getJSONObject("vouchers_by_id").getBoolean("success")) {
                        JSONArray list = json.getJSONObject("vouchers_by_id").getJSONArray("results");
                        Map descriptions = new HashMap();
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject item = list.getJSONObject(i);
                            // Descriptions are keyed by the id as a string, e.g. id 7 becomes "7".
                            // Items without a description are still added.
                            if (item.has("description")) {
                                descriptions.put(String.valueOf(item.getInt("id")), item.getString("description"));
                            }
                            adapter.addItem(Voucher.fromJson(screen.activity, item));
                        }
                        // Preferences are written only when at least one description arrived.
                        if (!descriptions.isEmpty()) {
                            screen.prefs.saveVoucherDescriptions(descriptions);
                        }
                        // A successful answer with no results hides the section, because there is
                        // nothing to show.
                        if (list.length() == 0) {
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
