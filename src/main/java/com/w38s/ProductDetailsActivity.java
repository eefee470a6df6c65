/*
 * Shows one voucher's details screen. It fills the views from a Voucher passed in the intent, or
 * from the product-details API when only an id is given. From here the user can mark the voucher
 * as a favorite, open its product or provider page, buy it through CheckoutDialog, and browse
 * paged sold and review lists in a bottom sheet. ProductDetailsCallback finishes the screen after
 * the details request and sets the totals that enable the two sheets. Both sheets share the paging
 * fields and the progress, list and scroll views; each showXSheet call resets them, and the sheet
 * show listeners attach the scroll handlers that call loadMoreX.
 */
package com.w38s;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ReviewAdapter;
import app.adapter.TransactionAdapter;
import app.config.Product;
import app.config.Testimonial;
import app.config.Transaction;
import app.config.Voucher;
import app.dialog.CheckoutDialog;
import app.network.ApiRequester;
import app.network.AppDatabaseHelper;
import app.network.AppToast;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.w38s.carouselview.CarouselView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

/**
 * Extends ContactPicker, whose showContactPicker and setTextAndSelect are used by
 * TransactionDialogCallback to fill checkout fields.
 */
public class ProductDetailsActivity extends ContactPicker {

  // form prefill
  String phoneNumber, customerId;
  CarouselView carouselView;
  WebView webView;
  /**
   * Display size read once in onCreate; its x (width) sets the height of the carousel header and
   * of each carousel image.
   */
  Point screenSize;
  /**
   * Looked up from appConfig in setupViews; when no product matches, the screen is left before any
   * view is filled.
   */
  Product provider;
  /**
   * Comes from the intent extra or, when only an id was passed, from ProductDetailsCallback;
   * setupViews and both paging loaders read it, so it must be set before they run.
   */
  Voucher productModel;
  /**
   * Shared by loadReviews and loadTransactions; the details request uses its own requester.
   */
  ApiRequester apiClient;
  // transactions and reviews
  TransactionAdapter transactionAdapter;
  /**
   * A fresh adapter is made each time the reviews sheet opens, so earlier pages are dropped.
   */
  ReviewAdapter reviewAdapter;
  /**
   * Assigned in the sheet show listeners; loadMoreReviews and loadMoreTransactions scroll it to
   * reveal the bottom progress bar.
   */
  NestedScrollView scrollView;
  /**
   * Taken from whichever sheet was opened last and reassigned on each opening.
   */
  RelativeLayout progressLayout;
  ProgressBar progressBar;
  RecyclerView recyclerView;
  /**
   * Paging state shared by both sheets: currentPage is the last page requested and totalPages
   * comes from each response. The first and last positions are written by the scroll handlers. The
   * two totals stay 0 until the details response arrives.
   */
  int lastVisiblePosition, firstVisiblePosition, currentPage, totalPages
    , totalTransactions = 0, totalReviews = 0;
  /**
   * Page numbers start at 1; a response for this page hides the full-sheet progressLayout, while
   * later pages use only the bottom progressBar.
   */
  final private int initialPage = 1;
  /**
   * loading stays true from the moment a page is queued until its response or error is handled, so
   * scroll events in between request nothing. isFavorite mirrors whether the favorites table holds
   * a row for this voucher.
   */
  boolean loading, isFavorite;
  /**
   * The sheet opened last; its close button dismisses this one.
   */
  BottomSheetDialog listSheet;

  /**
   * Also used as the exit path when data is missing or the details request fails, so those exits
   * fade as well.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    setContentView(R.layout.product_details_activity);
    // prefill from intent
    phoneNumber = getIntent().getStringExtra("phoneNumber");
    customerId = getIntent().getStringExtra("customerId");
    // setup variables and view
    apiClient = new ApiRequester(this);
    carouselView = findViewById(R.id.carouselView);
    webView = findViewById(R.id.webView);
    webView.getSettings().setUserAgentString("WebView");
    // Returning true keeps the WebView from navigating; every link in the description is handed to
    // appConfig.handleUrl instead.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        appConfig.handleUrl(url);
        return true;
      }
    });
    // getSize fills the Point with the display width (x) and height (y) in pixels.
    Display display = getWindowManager().getDefaultDisplay();
    screenSize = new Point();
    display.getSize(screenSize);
    LinearLayout carouselHeader = findViewById(R.id.carouselHeader);
    // In dark theme the header takes colorSurface, with black as the fallback, and on Android 10
    // and later the WebView may be force-darkened.
    if (appConfig.isDarkTheme()) {
      carouselHeader.setBackgroundColor(MaterialColors.getColor(baseContext, R.attr.colorSurface, Color.BLACK));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        webView.setForceDarkAllowed(true);
      }
    }
    // The header height is one pixel less than the screen width, so the image area is close to
    // square; each carousel image uses the same height.
    carouselHeader.getLayoutParams().height = screenSize.x - 1;
    // check if we get Serializable data or not
    if (this.getIntent().getSerializableExtra("productModel") == null) {
      // getIntExtra returns 0 when the extra is missing, so an id of 0 is handled the same as no
      // id.
      if (getIntent().getIntExtra("id", 0) != 0) {
        loadProductDetails(getIntent().getIntExtra("id", 0));
        return;
      }
      // we don't get data, then exit activity
      AppToast.makeToast(baseContext, getString(R.string.error), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
      // Neither a Voucher nor an id was passed, so an error toast is shown and the screen closes
      // without any setup.
      onBackPressed();
    } else {
      // setupViews shows the passed data first; the details request then adds shipping origin,
      // images, totals and the full description.
      productModel = (Voucher) getIntent().getSerializableExtra("productModel");
      // assign views content
      setupViews();
      // load description and image carousel update
      loadProductDetails(productModel.getId());
    }
  }

  /**
   * Fills every static view and listener from productModel, so productModel must be non-null. It
   * is called once, from onCreate or from ProductDetailsCallback.
   */
  final void setupViews() {
    // get provider
    provider = appConfig.getProduct(productModel.getProductId());
    if (provider == null) {
      this.onBackPressed();
      return;
    }
    // setup toolbar
    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle(productModel.getName());
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    // this determine whether to show sales_summary or not
    if (!(Boolean) appConfig.getConfig("sales_summary", Boolean.TRUE)) {
      findViewById(R.id.salesSummary).setVisibility(View.GONE);
    }
    // close activity on toolbar navigation click
    toolbar.setNavigationOnClickListener(view -> ProductDetailsActivity.this.onBackPressed());
    // load preview description
    String description = appConfig.getVoucherDescription(productModel.getProductId(), productModel.getId());
    if (description != null && !description.isEmpty()) {
      findViewById(R.id.description).setVisibility(View.VISIBLE);
      appConfig.loadHtmlContent(this, webView, description);
    }
    SQLiteDatabase db = new AppDatabaseHelper(this).getReadableDatabase();
    // Any count above zero marks the voucher as a favorite, so duplicate rows still count as one.
    isFavorite = DatabaseUtils.queryNumEntries(db, "favorites", "voucher_id=" + productModel.getId(), null) != 0;
    ImageButton favoriteButton = findViewById(R.id.buttonFavorite);
    if (isFavorite) {
      favoriteButton.setImageDrawable(ContextCompat.getDrawable(this.baseContext, R.drawable.ic_favorite_primary_24dp));
    }
    // Toggles the favorite. Removing deletes every row for this voucher; adding inserts one row
    // holding the product, provider and voucher ids. The database handle opened above is captured
    // here and reused on each tap.
    favoriteButton.setOnClickListener(view -> {
      if (isFavorite) {
        isFavorite = false;
        db.delete("favorites", "voucher_id=" + productModel.getId(), null);
        favoriteButton.setImageDrawable(ContextCompat.getDrawable(this.baseContext, R.drawable.ic_favorite_border_black_24dp));
        AppToast.makeToast(view.getContext(), view.getContext().getString(R.string.deleted_from_favorites)
          , Toast.LENGTH_SHORT, AppToast.TYPE_INFO).show();
      } else {
        isFavorite = true;
        ContentValues values = new ContentValues();
        values.put("product_id", productModel.getProductId());
        values.put("provider_id", productModel.getProviderId());
        values.put("voucher_id", productModel.getId());
        db.insert("favorites", null, values);
        favoriteButton.setImageDrawable(ContextCompat.getDrawable(this.baseContext, R.drawable.ic_favorite_primary_24dp));
        AppToast.makeToast(view.getContext(), view.getContext().getString(R.string.added_to_favorites)
          , Toast.LENGTH_SHORT, AppToast.TYPE_INFO).show();
      }
    });
    CollapsingToolbarLayout toolbarLayout = findViewById(R.id.collapsingToolbarLayout);
    // A transparent expanded title means the name appears only in the collapsed toolbar; the text
    // views below show it while expanded.
    toolbarLayout.setExpandedTitleColor(this.getResources().getColor(android.R.color.transparent));
    toolbarLayout.setCollapsedTitleTypeface(getBoldTypeface());
    toolbarLayout.setExpandedTitleTypeface(getBoldTypeface());
    TextView productName = findViewById(R.id.productName);
    productName.setText(appConfig.getProduct(productModel.getProductId()).getName());
    // navigate to product page when product name is clicked
    ((RelativeLayout) productName.getParent()).setOnClickListener(view -> {
      // Opens the order screen filtered to this voucher's product.
      Intent intent = appConfig.createOrderIntent();
      intent.putExtra("product_id", productModel.getProductId());
      ProductDetailsActivity.this.startActivity(intent);
    });
    ((TextView) findViewById(R.id.providerName)).setText(productModel.getProviderName());
    ((TextView) findViewById(R.id.voucher)).setText(productModel.getName());
    ((TextView) findViewById(R.id.price)).setText(productModel.getPriceText());
    ((TextView) findViewById(R.id.paymentAmount)).setText(productModel.getPriceText());
    // The weight is shown only for vouchers with nonzero shipping.
    if (productModel.getShipping() != 0) {
      // For example, 999 shows "999 gr", while 1250 becomes 1.25, which roundToOneDecimal turns
      // into 1.3 and shows as "1.3 kg".
      TextView textView = findViewById(R.id.weight);
      // if less then 1000 gram, then show gram else show kg rounded to 1 decimal point
      textView.setText(productModel.getWeight() < 1000 ?
        productModel.getWeight() + " gr" :
        roundToOneDecimal((double) productModel.getWeight()/1000) + " kg"
      );
      textView.setVisibility(View.VISIBLE);
    }
    if (provider != null) {
      // Shows the provider label from appConfig's product, unlike providerName above, which shows
      // the voucher's own provider name.
      TextView providerName = findViewById(R.id.labelProviderName);
      providerName.setText(provider.getProviderLabel());
      // navigate to provider page when provider name is clicked
      ((RelativeLayout) providerName.getParent()).setOnClickListener(view -> {
        // Same order screen as the product-name click, also filtered by this voucher's provider.
        Intent intent = appConfig.createOrderIntent();
        intent.putExtra("product_id", productModel.getProductId());
        intent.putExtra("provider_id", productModel.getProviderId());
        ProductDetailsActivity.this.startActivity(intent);
      });
    }
    MaterialButton buttonBuy = findViewById(R.id.buttonBuy);
    // The label comes from the first matching prefix. Product-id prefixes are checked before the
    // lowercased voucher name; with no match, the layout's own label stays.
    if (productModel.getProductId().startsWith("rental") || productModel.getProductId().startsWith("sewa")) {
      buttonBuy.setText(R.string.rent);
    } else if (productModel.getProductId().startsWith("donasi")) {
      buttonBuy.setText(R.string.donation);
    } else if (productModel.getName().toLowerCase().startsWith("cek")) {
      buttonBuy.setText(R.string.cek);
    } else if (productModel.getName().toLowerCase().startsWith("bayar")) {
      buttonBuy.setText(R.string.bayar);
    }
    // Each tap builds a new dialog with this voucher and the intent prefills, which may be null;
    // TransactionDialogCallback handles finishing, submitting, contact picking and errors.
    buttonBuy.setOnClickListener(view -> {
      // open confirmation dialog
      CheckoutDialog confirmationDialog = new CheckoutDialog(ProductDetailsActivity.this);
      confirmationDialog.setProduct(productModel);
      confirmationDialog.setPrefillCustomerId(customerId);
      confirmationDialog.setPrefillPhone(phoneNumber);
      confirmationDialog.setCallback(new TransactionDialogCallback(this));
      confirmationDialog.refreshState();
    });
    // sold and review
    findViewById(R.id.layoutSold).setOnClickListener(view -> {
      if (totalTransactions == 0) return;
      showTransactionsSheet();
    });
    findViewById(R.id.layoutReview).setOnClickListener(v -> {
      if (totalReviews == 0) return;
      showReviewsSheet();
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // With the image button off, no item is added; otherwise a single item is added whose label
    // reflects the current image setting.
    if (!appConfig.shouldShowProductImageButton()) {
      return super.onCreateOptionsMenu(menu);
    }
    if (appConfig.shouldShowProductImage()) {
      MenuItem hideImageMenu = menu.add(getString(R.string.hide_images));
      hideImageMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
      // Flips the setting, then restarts this screen by relaunching its own intent with an empty
      // "animation" extra and finishing, so the new instance builds with the carousel shown or
      // hidden. The other branch does the same with the opposite value.
      hideImageMenu.setOnMenuItemClickListener(item -> {
        appConfig.setShowProductImage(false);
        Intent intent = this.getIntent();
        intent.putExtra("animation", "");
        this.startActivity(intent);
        this.finish();
        return true;
      });
    } else {
      MenuItem showImageMenu = menu.add(getString(R.string.show_images));
      showImageMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
      showImageMenu.setOnMenuItemClickListener(item -> {
        appConfig.setShowProductImage(true);
        Intent intent = this.getIntent();
        intent.putExtra("animation", "");
        this.startActivity(intent);
        this.finish();
        return true;
      });
    }
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Sends the id under the product_details request key to the "get" endpoint;
   * ProductDetailsCallback handles the reply, including building productModel when it is absent.
   */
  private void loadProductDetails(int id) {
    Map<String, String> data = appConfig.buildRequestParams();
    data.put("requests[product_details][id]", String.valueOf(id));
    ApiRequester requester = new ApiRequester(this);
    requester.request(appConfig.buildApiUrl("get"), data, new ProductDetailsCallback(this, id));
  }

  /**
   * Requests page currentPage of this voucher's reviews and appends the results to reviewAdapter.
   * The caller sets the page: 1 from showReviewsSheet, the next page from loadMoreReviews.
   */
  private void loadReviews() {
    loading = true;
    Map<String, String> data = appConfig.buildRequestParams();
    data.put("requests[voucher_reviews][id]", String.valueOf(productModel.getId()));
    data.put("requests[voucher_reviews][page]", String.valueOf(currentPage));
    apiClient.request(appConfig.buildApiUrl("get"), data, new ApiRequester.ApiCallback() {
      @Override
      public void onError(String message) {
        loading = false;
        progressBar.setVisibility(View.GONE);
        // A failed first page hides progressLayout so the sheet is not left showing only a
        // spinner.
        if (currentPage == initialPage) {
          progressLayout.setVisibility(View.GONE);
        }
        AppToast.makeToast(baseContext, message, Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
      }

      @Override
      public void onSuccess(String s) {
        if (currentPage == initialPage) {
          progressLayout.setVisibility(View.GONE);
        }
        try {
          JSONObject jsonObject = new JSONObject(s);
          if (jsonObject.getBoolean("success")) {
            JSONArray dataArray = jsonObject.getJSONObject("voucher_reviews").getJSONArray("results");
            // totalPages is refreshed on every response; paging stops once currentPage reaches it.
            totalPages = jsonObject.getJSONObject("voucher_reviews").getInt("pages");
            // Items are appended in the order returned, after any earlier pages.
            for (int i = 0; i < dataArray.length(); i++) {
              JSONObject item = dataArray.getJSONObject(i);
              Testimonial testimonial = new Testimonial();
              testimonial.setIsUser(item.getBoolean("is_user"));
              testimonial.setName(item.getString("name"));
              testimonial.setPhone(item.getString("phone"));
              testimonial.setMessage(item.getString("message"));
              testimonial.setDate(item.getString("date"));
              reviewAdapter.addItem(testimonial);
            }
          } else {
            AppToast.makeToast(baseContext, jsonObject.getString("message"), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
          }
        } catch (JSONException e) {
          AppToast.makeToast(baseContext, e.getMessage(), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
        }
        // loading is cleared after a false success flag or a parse error too, so a later scroll
        // can try again.
        loading = false;
        progressBar.setVisibility(View.GONE);
      }
    });
  }

  /**
   * Same flow as loadReviews for the sold list, appending Transaction items, which carry a
   * customer_id where reviews carry a message.
   */
  private void loadTransactions() {
    loading = true;
    Map<String, String> data = appConfig.buildRequestParams();
    data.put("requests[voucher_transactions][id]", String.valueOf(productModel.getId()));
    data.put("requests[voucher_transactions][page]", String.valueOf(currentPage));
    apiClient.request(appConfig.buildApiUrl("get"), data, new ApiRequester.ApiCallback() {
      @Override
      public void onError(String message) {
        loading = false;
        progressBar.setVisibility(View.GONE);
        if (currentPage == initialPage) {
          progressLayout.setVisibility(View.GONE);
        }
        AppToast.makeToast(baseContext, message, Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
      }

      @Override
      public void onSuccess(String s) {
        if (currentPage == initialPage) {
          progressLayout.setVisibility(View.GONE);
        }
        try {
          JSONObject jsonObject = new JSONObject(s);
          if (jsonObject.getBoolean("success")) {
            JSONArray dataArray = jsonObject.getJSONObject("voucher_transactions").getJSONArray("results");
            totalPages = jsonObject.getJSONObject("voucher_transactions").getInt("pages");
            for (int i = 0; i < dataArray.length(); i++) {
              JSONObject item = dataArray.getJSONObject(i);
              Transaction transaction = new Transaction();
              transaction.setIsUser(item.getBoolean("is_user"));
              transaction.setName(item.getString("name"));
              transaction.setPhone(item.getString("phone"));
              transaction.setCustomerId(item.getString("customer_id"));
              transaction.setDate(item.getString("date"));
              transactionAdapter.addItem(transaction);
            }
          } else {
            AppToast.makeToast(baseContext, jsonObject.getString("message"), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
          }
        } catch (JSONException e) {
          AppToast.makeToast(baseContext, e.getMessage(), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
        }
        loading = false;
        progressBar.setVisibility(View.GONE);
      }
    });
  }

  /**
   * Sets loading at once so further scroll events are ignored. The post runs the page increment
   * and request after the progress bar is shown, and the scroll brings it into view. For example,
   * with page 1 of 3 loaded, page 2 is requested.
   */
  final void loadMoreReviews() {
    loading = true;
    progressBar.setVisibility(View.VISIBLE);
    progressBar.post(() -> {
      // scroll down so the ProgressBar is visible
      scrollView.fullScroll(View.FOCUS_DOWN);
      currentPage++;
      loadReviews();
    });
  }

  /**
   * Same steps as loadMoreReviews, requesting the next page of transactions.
   */
  final void loadMoreTransactions() {
    loading = true;
    progressBar.setVisibility(View.VISIBLE);
    progressBar.post(() -> {
      // scroll down so the ProgressBar is visible
      scrollView.fullScroll(View.FOCUS_DOWN);
      currentPage++;
      loadTransactions();
    });
  }

  /**
   * Resets paging for a fresh list and builds a new adapter, then starts the first-page request
   * before the sheet is shown. ReviewSheetShowListener attaches the scroll handlers once the sheet
   * appears.
   */
  private void showReviewsSheet() {
    currentPage = initialPage;
    loading = false;
    totalPages = 0;
    lastVisiblePosition = 0;
    firstVisiblePosition = 0;
    View contentView = View.inflate(baseContext, R.layout.product_reviews_dialog, null);
    progressLayout = contentView.findViewById(R.id.progressLayout);
    progressBar = contentView.findViewById(R.id.progressBar);
    recyclerView = contentView.findViewById(R.id.recyclerView);
    LinearLayoutManager layoutManager = new LinearLayoutManager(baseContext);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    reviewAdapter = new ReviewAdapter();
    recyclerView.setAdapter(reviewAdapter);
    loadReviews();
    listSheet = new BottomSheetDialog(baseContext);
    listSheet.setContentView(contentView);
    listSheet.setCancelable(true);
    listSheet.setOnShowListener(new ReviewSheetShowListener(this, contentView, layoutManager));
    listSheet.show();
  }

  /**
   * Same steps as showReviewsSheet for the sold list, using TransactionAdapter and
   * TransactionSheetShowListener.
   */
  private void showTransactionsSheet() {
    currentPage = initialPage;
    loading = false;
    totalPages = 0;
    lastVisiblePosition = 0;
    firstVisiblePosition = 0;
    View contentView = View.inflate(baseContext, R.layout.product_transactions_dialog, null);
    progressLayout = contentView.findViewById(R.id.progressLayout);
    progressBar = contentView.findViewById(R.id.progressBar);
    recyclerView = contentView.findViewById(R.id.recyclerView);
    LinearLayoutManager layoutManager = new LinearLayoutManager(baseContext);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    transactionAdapter = new TransactionAdapter();
    recyclerView.setAdapter(transactionAdapter);
    loadTransactions();
    listSheet = new BottomSheetDialog(baseContext);
    listSheet.setContentView(contentView);
    listSheet.setCancelable(true);
    listSheet.setOnShowListener(new TransactionSheetShowListener(this, contentView, layoutManager));
    listSheet.show();
  }

  /**
   * Scale is 10: the value is multiplied, rounded by Math.round (half up) and divided, e.g. 2.34
   * becomes 23.4, then 23, then 2.3.
   */
  private double roundToOneDecimal(double value) {
    double scale = (long) Math.pow(10.0, 1.0);
    return Math.round(value * scale) / scale;
  }
}
