/*
 * Handles the product-details API reply for ProductDetailsActivity. On success it builds
 * productModel and runs setupViews when the activity has none yet, then fills the shipping origin,
 * image carousel, sold and review totals, and description, and caches that description. A false
 * success flag at either the outer or the product_details level shows the message and leaves the
 * screen; a JSON parse error only shows a toast. The activity's progressBar is hidden first on
 * both success and error.
 */
package com.w38s;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.HashMap;
import java.util.Map;

import app.carousel.CarouselOffset;
import app.carousel.IndicatorAnimationType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.Voucher;
import app.network.ApiRequester;
import app.network.AppToast;

import web.id.isipulsa.appkita.R;

class ProductDetailsCallback implements ApiRequester.ApiCallback {
  /**
   * The id sent in the request, which the activity takes from the intent or productModel.getId();
   * the description is cached under it.
   */
  final int productId;
  final ProductDetailsActivity activity;

  ProductDetailsCallback(ProductDetailsActivity activity, int productId) {
    this.activity = activity;
    this.productId = productId;
  }

  @Override
  public void onError(String message) {
    // This is the activity layout's progress bar, not the sheet progressBar field.
    activity.findViewById(R.id.progressBar).setVisibility(View.GONE);
    AppToast.makeToast(activity.baseContext, message, Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
  }

  @Override
  public void onSuccess(String s) {
    activity.findViewById(R.id.progressBar).setVisibility(View.GONE);
    try {
      JSONObject jsonObject = new JSONObject(s);
      if (jsonObject.getBoolean("success")) {
        if (jsonObject.getJSONObject("product_details").getBoolean("success")) {
          JSONObject dataObject = jsonObject.getJSONObject("product_details").getJSONObject("results");
          // This is true only on the id-only entry path; setupViews then fills the views from the
          // Voucher built here.
          if (activity.productModel == null) {
            activity.productModel = Voucher.fromJson(activity.baseContext, dataObject);
            // assign views content
            activity.setupViews();
          }

          // Shown only when non-empty; {CITY} in the string resource is replaced with the returned
          // city.
          if (!dataObject.getString("shipping_from").isEmpty()) {
            TextView shippingAddress = activity.findViewById(R.id.shippingAddress);
            shippingAddress.setText(activity.getString(R.string.shipping_from)
              .replace("{CITY}", dataObject.getString("shipping_from")));
            ((RelativeLayout) shippingAddress.getParent()).setVisibility(View.VISIBLE);
          }
          final JSONArray images = dataObject.getJSONArray("images");
          // The carousel is built only when the image setting is on and at least one image is
          // returned.
          if (activity.appConfig.shouldShowProductImage() && images.length() > 0) {
            // photo slider
            activity.carouselView.setSize(images.length());
            activity.carouselView.setResource(R.layout.product_details_carousel_item);
            activity.carouselView.setAutoPlay(false);
            activity.carouselView.setIndicatorVisible(true);
            activity.carouselView.setIndicatorAnimationType(IndicatorAnimationType.THIN_WORM);
            activity.carouselView.setCarouselOffset(CarouselOffset.CENTER);
            // Binds each slide: sizes the image to the header height, then loads the resolved URL
            // through Picasso with a placeholder while loading and the broken-image drawable on
            // failure.
            activity.carouselView.setCarouselViewListener((itemView, position) -> {
              ImageView imageView = itemView.findViewById(R.id.imageView);
              imageView.getLayoutParams().height = activity.screenSize.x - 1;
              try {
                RequestCreator requestCreator = Picasso.get().load(activity.appConfig.resolveUrl(images.getString(position)));
                requestCreator.placeholder(R.drawable.image_default);
                requestCreator.error(R.drawable.image_broken);
                requestCreator.into(imageView);
              } catch (JSONException e) {
                // An unreadable entry at this position shows the broken image instead of failing
                // the carousel.
                imageView.setImageResource(R.drawable.image_broken);
              }
            });
            activity.carouselView.show();
            activity.carouselView.setVisibility(View.VISIBLE);
          }
          // These totals enable the taps on the sold and review layouts and bound nothing else.
          activity.totalTransactions = dataObject.getInt("total_transactions");
          activity.totalReviews = dataObject.getInt("total_reviews");
          ((TextView) activity.findViewById(R.id.sold)).setText(String.valueOf(activity.totalTransactions));
          ((TextView) activity.findViewById(R.id.review)).setText(String.valueOf(activity.totalReviews));
          if (!dataObject.getString("description").isEmpty()) {
            // save description
            Map<String, String> descriptions = new HashMap<>();
            // Cached under the id so the next opening can show it as a preview through
            // getVoucherDescription.
            descriptions.put(String.valueOf(productId), dataObject.getString("description"));
            activity.appConfig.saveVoucherDescriptions(descriptions);
            // if preview description not loaded, load it
            LinearLayout layoutDescription = activity.findViewById(R.id.description);
            // Loaded here only when setupViews did not already show a cached preview, so the
            // WebView is not reloaded.
            if (layoutDescription.getVisibility() == View.GONE) {
              layoutDescription.setVisibility(View.VISIBLE);
              activity.appConfig.loadHtmlContent(activity, activity.webView, dataObject.getString("description"));
            }
          }
        } else {
          // product details API error response
          AppToast.makeToast(activity.baseContext, jsonObject.getJSONObject("product_details").getString("message"), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
          // exit activity
          activity.onBackPressed();
        }
      } else {
        // API error response
        AppToast.makeToast(activity.baseContext, jsonObject.getString("message"), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
        // exit activity
        activity.onBackPressed();
      }
    } catch (JSONException e) {
      // something wrong during parsing JSON data
      AppToast.makeToast(activity.baseContext, e.getMessage(), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
    }
  }
}
