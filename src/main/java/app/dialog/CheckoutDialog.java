/*
 * Runs a product checkout inside one bottom sheet, one step at a time. refreshState reads the
 * current fields and picks the step: an external product URL, the coupon list, an empty-address
 * prompt, quantity, customer data, address choice or the order summary. Input steps store their
 * value and call reopen, which builds a new CheckoutDialog with the carried-over fields and calls
 * refreshState again; shipped products reach reopen through fetchShippingCosts and the courier
 * picker. Buying runs submitOrder, dispatchOrder, an optional PIN step and sendOrder, after which
 * pollTransaction follows the new transaction until finishTransaction hands it to the host
 * callback or opens TransactionDetailsActivity.
 */
package app.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CouponAdapter;
import app.config.Address;
import app.config.Checker;
import app.config.ConfigManager;
import app.config.Courier;
import app.config.PaymentMethod;
import app.config.Product;
import app.config.Voucher;
import app.network.ApiRequester;
import app.network.AppDatabaseHelper;
import app.widget.LoadingDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

/**
 * setProduct must be called before refreshState, because refreshState and every step read product
 * and the config looked up from it without null checks.
 */
public class CheckoutDialog {

    /**
     * Lets a host take over error display, submission and the final result. With no callback set,
     * errors go to ErrorDialogs, orders go straight to submit, and the finish opens
     * TransactionDetailsActivity.
     */
    public interface CheckoutCallback {
        void onError(String message);
        void onSubmit(CheckoutDialog dialog, Map<String, String> params);
        void onFinish(int transactionId, String details);
        void pickPhoneNumber(TextInputEditText phoneNumber);
        void pickCustomerId(TextInputEditText customerId);
    }

    /**
     * Set by setProduct together with config.
     */
    private Voucher product;

    private final ConfigManager session;
    /**
     * 0 means no quantity chosen yet; every request sends 0 as "1", and refreshState lets 0
     * through only when it lies in the product's range or the maximum is 1 or less.
     */
    private int quantity;
    /**
     * These package-visible fields are written by ShippingAddressAdapter, CourierAdapter and
     * PaymentAdapter when the user picks a row.
     */
    Address shippingAddress;
    Courier courier;
    /**
     * Payment id sent with the order; showOrderDetails resets it to "balance" each time it builds
     * the summary, and PaymentAdapter replaces it with the chosen method's id.
     */
    String paymentMethod;
    /**
     * Never null after the setters; an empty string means the value has not been entered, which is
     * what refreshState and the Buy button test.
     */
    private String phoneNumber = "";
    private String customerId = "";
    /**
     * Only fills the phone-step input; reopen copies neither this nor prefillPhone.
     */
    private String prefillCustomerId;

    final Activity activity;
    /**
     * The single sheet every step draws into; each step replaces its content view and show
     * listener, so only the last step set up is shown.
     */
    BottomSheetDialog sheet;
    private Drawable productImage;
    private String prefillPhone;
    /**
     * Holds the courier or payment picker currently open so the adapters can dismiss it after a
     * pick.
     */
    androidx.appcompat.app.AlertDialog dialog;
    /**
     * Readable handle used only for the shipping_address table.
     */
    private final SQLiteDatabase database;

    private CheckoutCallback callback;
    /**
     * A JSONArray or a String set by showPpobDetails; when non-null, showOrderDetails shows it in
     * the check panel instead of sending a check request.
     */
    private Object billingDetails;
    /**
     * Chosen or typed coupon; submitOrder sends its code and ref id, and reopen does not copy it.
     */
    private CouponAdapter.Coupon coupon;
    private Product config;
    /**
     * timer raises pollCount about once a second, starting from 1 when an order is accepted;
     * pollTransaction repolls only while pollCount is below maxPollAttempts, so an order still in
     * process is handed over after roughly ten seconds.
     */
    private Timer timer;
    private final int maxPollAttempts = 10;
    private int pollCount = 0;
    /**
     * Set when registered and cleared after unregistering, so sendOrder registers it only once
     * across token resends. It lives while an order request is waiting for its reply.
     */
    private BroadcastReceiver tokenReceiver;
    /**
     * Created once and reused by every sendOrder call, including token resends; it stays up
     * through polling until finishTransaction or an error dismisses it.
     */
    private LoadingDialog progressDialog;
    /**
     * One-shot flag: set by the coupon row so the next refreshState shows the coupon step, and
     * cleared there so later refreshes return to the summary.
     */
    private boolean showCouponPending = false;
    private Drawable endIconDrawable;
    /**
     * When true, the phone and customer-id step is skipped even if values are missing.
     */
    private boolean skipDetails = false;

    public CheckoutDialog(Activity activity) {
        sheet = new BottomSheetDialog(activity);
        this.activity = activity;
        // Shared configuration used for request parameters, API URLs, product configs, payments
        // and URL handling.
        session = ConfigManager.getInstance(activity);
        quantity = 0;
        // Each dialog builds its own database helper, so every reopen creates another one.
        database = new AppDatabaseHelper(activity).getReadableDatabase();
    }

    /**
     * showOrderDetails passes this to CheckInfoHelper.showResult, which displays a JSONArray of
     * pairs or a non-empty String and hides the panel for anything else.
     */
    public void setBillingDetails(Object details) {
        this.billingDetails = details;
    }

    /**
     * @param courier selected courier
     */
    private void setCourier(Courier courier) {
        this.courier = courier;
    }

    /**
     * Strips non-digits and turns a leading 628 into 08.
     */
    public void setPhoneNumber(String phoneNumber) {
        // Values under three characters are stored without stripping, since they cannot carry the
        // 628 prefix.
        if (phoneNumber == null || phoneNumber.length() < 3) {
            this.phoneNumber = phoneNumber != null ? phoneNumber : "";
        } else {
            phoneNumber = phoneNumber.replaceAll("\\D", "");
            // Example: "+62 812-3456" becomes "628123456" after stripping, then "08123456".
            if (phoneNumber.startsWith("628")) {
                this.phoneNumber = "08" + phoneNumber.substring(3);
            } else {
                this.phoneNumber = phoneNumber;
            }
        }
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId != null ? customerId : "";
    }

    public void setPrefillCustomerId(String customerId) {
        this.prefillCustomerId = customerId;
    }

    /**
     * Drawable placed as the customer-id field's end icon in the phone step.
     */
    public void setEndIconDrawable(Drawable drawable) {
        this.endIconDrawable = drawable;
    }

    public void setSkipDetails(boolean skipDetails) {
        this.skipDetails = skipDetails;
    }

    public void setPrefillPhone(String phoneNumber) {
        this.prefillPhone = phoneNumber;
    }

    public void setCallback(CheckoutCallback callback) {
        this.callback = callback;
    }

    public void setProduct(Voucher product) {
        this.product = product;
        // Looks up the product's configuration by its code; refreshState and showOrderDetails rely
        // on the result being non-null.
        this.config = session.getProduct(product.getProductCode());
    }

    private void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * @param shippingAddress address required when {@code product.getKind() != 0}
     */
    private void setShippingAddress(Address shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    /**
     * @param productImage image shown in the order details
     */
    public void setProductImage(Drawable productImage) {
        this.productImage = productImage;
    }

    /**
     * Shows the next step:
     * 1. If product URL is set, hand it to the URL handler
     * 2. Show coupon dialog
     * 3. If a shipped product has no saved address, show add shipping address
     * 4. If the quantity is out of range, ask for quantity
     * 5. Otherwise ask for missing customer data, pick an address or show order details
     */
    public void refreshState() {
        // A product with its own URL leaves the flow entirely: the sheet is not shown, and the
        // current phone and customer id travel as query parameters. A URL already holding "?" gets
        // "&voucher_id=…" appended, any other gets "?voucher_id=…".
        if (product.getUrl() != null && !product.getUrl().isEmpty()) {
            String url = product.getUrl()
                    + (product.getUrl().contains("?") ? "&" : "?")
                    + "voucher_id=" + product.getVoucherId()
                    + "&phone=" + (phoneNumber != null ? phoneNumber : "")
                    + "&customer_id=" + (customerId != null ? customerId : "");
            session.handleUrl(url);
            return;
        }

        if (showCouponPending) {
            showCouponPending = false;
            showCouponDialog();
        } else if (product.getKind() != 0 && DatabaseUtils.queryNumEntries(database, "shipping_address") == 0) {
            showEmptyShippingDialog();
        } else if (product.getMinQuantity() <= quantity && quantity <= product.getMaxQuantity() || product.getMaxQuantity() <= 1) {
            // Only kind-0 products ask for customer data: an empty required phone, or an empty
            // customer id when the product has a customer-id label, leads to the phone step unless
            // skipDetails is set.
            if (((phoneNumber.isEmpty() && config.requiresPhone()) || (config.getCustomerIdLabel() != null && customerId.isEmpty()))
                    && product.getKind() == 0 && !skipDetails) {
                showPhoneDialog();
            } else if (product.getKind() != 0 && shippingAddress == null) {
                showShippingDialog();
            } else {
                // All inputs are known: the summary with check panel, payment choice and Buy
                // button.
                showOrderDetails();
            }
        } else {
            // Out-of-range quantity with a maximum above 1 asks for a number.
            showQuantityDialog();
        }

        // Every branch except the URL one ends here, after the step has set the sheet's content.
        sheet.show();
    }

    private void showCouponDialog() {
        View view = View.inflate(activity, R.layout.order_coupon_dialog, null);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setTint(Color.BLACK);
        }

        EditText codeEditText = view.findViewById(R.id.code);
        if (coupon != null) {
            codeEditText.setText(coupon.getCode());
        }

        MaterialButton applyButton = view.findViewById(R.id.button);
        TextView title = view.findViewById(R.id.title);
        LinearLayout progressLayout = view.findViewById(R.id.progressLayout);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        CouponAdapter adapter = new CouponAdapter();
        recyclerView.setAdapter(adapter);

        // Every way out of this step dismisses the sheet; the dismiss listener clears itself
        // before calling refreshState, so later dismissals of the same sheet do not re-enter the
        // flow, and refreshState returns to the summary because showCouponPending is already
        // false.
        sheet.setCancelable(true);
        sheet.setContentView(view);
        sheet.setOnDismissListener(dialogInterface -> {
            sheet.setOnDismissListener(null);
            refreshState();
        });
        // Listeners and the coupon request are set up only once the sheet is shown; CouponCallback
        // checks that the sheet is still showing before touching the views.
        sheet.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                // Peeking at the full content height opens the sheet expanded to its content.
                BottomSheetBehavior
                        .from(bottomSheet)
                        .setPeekHeight(view.getHeight());
            }

            toolbar.setNavigationOnClickListener(v -> sheet.dismiss());
            // Picking a listed coupon keeps its server ref id and closes the step.
            adapter.setOnCouponSelectedListener(i -> {
                coupon = adapter.getCoupon(i);
                sheet.dismiss();
            });

            applyButton.setOnClickListener(v -> {
                String couponCode = codeEditText.getText().toString();
                if (!couponCode.isEmpty()) {
                    // A typed code that differs from the current coupon becomes a manual coupon
                    // with an empty ref id; the same code keeps the selected coupon and its ref
                    // id.
                    if (coupon == null || !coupon.getCode().equals(couponCode)) {
                        coupon = new CouponAdapter.Coupon()
                                .setCode(codeEditText.getText().toString())
                                .setRefId("")
                                .setName("")
                                .setDescription("")
                                .setEnabled(true);
                    }
                } else {
                    // An empty field removes any coupon.
                    coupon = null;
                }

                sheet.dismiss();
            });

            // The request describes the order as it stands so the server can list matching
            // coupons; a quantity of 0 goes as "1" and a missing courier or payment as empty
            // strings.
            Map params = session.buildRequestParams();
            params.put("requests[coupon][product]", String.valueOf(product.getProductCode()));
            params.put("requests[coupon][provider_id]", String.valueOf(product.getProviderId()));
            params.put("requests[coupon][voucher_id]", String.valueOf(product.getVoucherId()));
            params.put("requests[coupon][phone_number]", phoneNumber != null ? phoneNumber : "");
            params.put("requests[coupon][customer_id]", (customerId != null && !customerId.isEmpty()) ? customerId : "");
            params.put("requests[coupon][quantity]", (quantity == 0 ? "1" : String.valueOf(quantity)));
            params.put("requests[coupon][courier]", (courier != null ? courier.getId() : ""));
            params.put("requests[coupon][payment]", (paymentMethod != null ? paymentMethod : ""));

            ApiRequester api = new ApiRequester(activity);
            // The callback gets the shown sheet so it can check visibility when the reply arrives.
            api.request(session.buildApiUrl("get"), params, new CouponCallback(this, dialogInterface, progressLayout, title, adapter));
        });

    }

    private void showEmptyShippingDialog() {
        View view = View.inflate(activity, R.layout.order_shipping_dialog, null);
        view.findViewById(R.id.empty).setVisibility(View.VISIBLE);
        (view.findViewById(R.id.recyclerView)).setVisibility(View.GONE);
        view.findViewById(R.id.close).setOnClickListener(v -> sheet.dismiss());
        // No dismiss listener is set here, so adding an address in ShippingAddressActivity does
        // not resume this checkout by itself.
        view.findViewById(R.id.button).setOnClickListener(v -> {
            sheet.dismiss();
            activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
        });
        sheet.setContentView(view);
        sheet.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior
                        .from(bottomSheet)
                        .setPeekHeight(view.getHeight());
            }
        });
    }

    private void showShippingDialog() {
        View view = View.inflate(activity, R.layout.order_shipping_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        // Loads every saved address, highest id first; count and moveToNext walk the cursor row by
        // row, and an empty table yields an empty list.
        ArrayList<Address> addressArray = new ArrayList<>();
        String sql = "select * from shipping_address order by id desc";
        Cursor c = database.rawQuery(sql, null);
        int count = c.getCount();
        c.moveToFirst();
        for (int i = 0; i < count; i++) {
            Address address = new Address();
            address.setId(c.getInt(c.getColumnIndex("id")));
            address.setName(c.getString(c.getColumnIndex("name")));
            address.setPhone(c.getString(c.getColumnIndex("phone")));
            address.setProvinceId(c.getInt(c.getColumnIndex("province_id")));
            address.setProvince(c.getString(c.getColumnIndex("province")));
            address.setCityId(c.getInt(c.getColumnIndex("city_id")));
            address.setCity(c.getString(c.getColumnIndex("city")));
            address.setPostalCode(c.getString(c.getColumnIndex("postal_code")));
            address.setAddress(c.getString(c.getColumnIndex("address")));
            addressArray.add(address);
            c.moveToNext();
        }
        c.close();

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Tapping an address stores it in shippingAddress, dismisses the sheet and calls
        // fetchShippingCosts.
        recyclerView.setAdapter(new ShippingAddressAdapter(this, addressArray));

        view.findViewById(R.id.close).setOnClickListener(v -> sheet.dismiss());
        view.findViewById(R.id.button).setOnClickListener(v -> {
            sheet.dismiss();
            activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
        });
        sheet.setContentView(view);
        sheet.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior
                        .from(bottomSheet)
                        .setPeekHeight(view.getHeight());
            }
        });
    }

    /**
     * Needs shippingAddress set; it asks the server for courier options for this voucher,
     * destination and quantity while a non-cancelable progress dialog blocks input.
     */
    final void fetchShippingCosts() {
        LoadingDialog progress = new LoadingDialog
                .LoadingDialogBuilder(activity)
                .setMessage(activity.getString(R.string.processing))
                .setCancelable(false)
                .build();
        progress.show();

        Map map = session.buildRequestParams();
        map.put("requests[shipping_costs][voucher_id]", String.valueOf(product.getVoucherId()));
        map.put("requests[shipping_costs][province_id]", String.valueOf(shippingAddress.getProvinceId()));
        map.put("requests[shipping_costs][city_id]", String.valueOf(shippingAddress.getCityId()));
        map.put("requests[shipping_costs][postal_code]", shippingAddress.getPostalCode());
        map.put("requests[shipping_costs][quantity]", (quantity == 0 ? "1" : String.valueOf(quantity)));

        ApiRequester api = new ApiRequester(activity);
        api.request(session.buildApiUrl("get"), map, new ApiRequester.ApiCallback() {
            @Override
            public void onError(String message) {
                progress.dismiss();
                // Errors go to the host callback when one is set, otherwise to ErrorDialogs.
                showError(message);
            }

            @Override
            public void onSuccess(String response) {
                progress.dismiss();
                try {
                    // Both the top-level and the nested shipping_costs "success" must be true;
                    // otherwise the matching "message" is shown, and a reply missing an expected
                    // key shows the parse error text.
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        JSONObject shippingCosts = object.getJSONObject("shipping_costs");
                        if (shippingCosts.getBoolean("success")) {
                            JSONArray couriers = shippingCosts.getJSONArray("results");
                            // The courier picker continues the flow through CourierAdapter, which
                            // stores the courier and calls reopen.
                            showCourierDialog(couriers);
                        } else {
                            showError(shippingCosts.getString("message"));
                        }
                    } else {
                        showError(object.getString("message"));
                    }
                } catch (JSONException e) {
                    showError(e.getMessage());
                }
            }
        });
    }

    /**
     * Opens a fresh dialog carrying over the current selections.
     */
    final void reopen() {
        if (sheet.isShowing()) {
            sheet.dismiss();
        }
        // Only quantity, product, customer id, phone, image, courier, address and callback are
        // copied; coupon, payment choice, billing details, prefill values, skipDetails and the end
        // icon start from defaults in the new dialog.
        CheckoutDialog checkoutDialog = new CheckoutDialog(activity);
        checkoutDialog.setQuantity(quantity);
        checkoutDialog.setProduct(product);
        checkoutDialog.setCustomerId(customerId);
        // Passing through setPhoneNumber normalises a phone typed in the phone step, for example
        // "628123" becomes "08123".
        checkoutDialog.setPhoneNumber(phoneNumber);
        checkoutDialog.setProductImage(productImage);
        checkoutDialog.setCourier(courier);
        checkoutDialog.setShippingAddress(shippingAddress);
        checkoutDialog.setCallback(callback);
        // refreshState on the new dialog picks the next step from the copied values.
        checkoutDialog.refreshState();
    }

    private void showCourierDialog(JSONArray couriers) {
        // The "{EST}" placeholder in this label is replaced with each courier's "etd" value.
        String labelEstimation = activity.getResources()
                .getString(R.string._estimation_);
        ArrayList<Courier> results = new ArrayList<>();
        // A malformed entry ends parsing; couriers read before it still appear in the list.
        try {
            for (int i = 0; i < couriers.length(); i++) {
                JSONObject object = couriers.getJSONObject(i);
                Courier courier = new Courier();
                courier.setId(object.getString("id"));
                courier.setName(object.getString("name"));
                courier.setCost(object.getInt("cost"));
                courier.setCostStr(object.getString("cost_str"));
                courier.setEtd(labelEstimation.replace("{EST}", object.getString("etd")));
                courier.setPaymentAmount(object.getInt("payment_amount"));
                courier.setPaymentAmountStr(object.getString("payment_amount_str"));
                results.add(courier);
            }
        } catch (JSONException ignored) {

        }

        View view = View.inflate(activity, R.layout.order_courier_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new CourierAdapter(this, results));

        AlertBuilder builder = new AlertBuilder(activity);
        builder.setCancelable(true);
        builder.setView(view);
        // Kept in the dialog field so CourierAdapter can dismiss it when a courier is picked.
        dialog = builder.create();
        dialog.show();
    }

    private void showPaymentDialog(ArrayList<PaymentMethod> methods, TextView selectedPaymentName) {
        View view = View.inflate(activity, R.layout.order_payment_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // PaymentAdapter writes the chosen id into paymentMethod and its name into
        // selectedPaymentName, then dismisses this dialog.
        recyclerView.setAdapter(new PaymentAdapter(this, methods, selectedPaymentName));

        AlertBuilder builder = new AlertBuilder(activity);
        builder.setCancelable(true);
        builder.setView(view);
        dialog = builder.create();
        dialog.show();
    }

    private void submitOrder(int voucherId, String smsNotification) {
        // base params
        Map params = session.buildRequestParams();
        // A voucherId of 0 falls back to the product's own voucher id.
        params.put("voucher_id", String.valueOf(voucherId == 0 ? product.getVoucherId() : voucherId));
        if (customerId != null) {
            // With the "rp" customer-id input type only the digits of the customer id are sent; the "rp" phone
            // format does the same for the phone.
            params.put("id_plgn", config.getCustomerIdInputType() != null && config.getCustomerIdInputType().equals("rp")
                    ? customerId.replaceAll("\\D", "") : customerId);
        } else {
            params.put("id_plgn", "");
        }
        if (phoneNumber != null) {
            params.put("phone", config.getPhoneFormat() != null && config.getPhoneFormat().equals("rp")
                    ? phoneNumber.replaceAll("\\D", "") : phoneNumber);
        } else {
            params.put("phone", "");
        }
        // A quantity of 0, meaning none chosen, is sent as 1.
        params.put("quantity", (quantity == 0 ? "1" : String.valueOf(quantity)));
        // Empty when the notification checkbox is off; otherwise the text the Buy handler checked
        // to be at least eight characters.
        params.put("sms_notification", smsNotification);

        if (coupon != null) {
            // Coupons typed by hand carry an empty ref id.
            params.put("coupon_code", coupon.getCode());
            params.put("coupon_ref_id", coupon.getRefId());
        }

        // shipping
        if (shippingAddress != null) {
            // For shipped orders the address's phone replaces the customer phone set above.
            params.put("phone", shippingAddress.getPhone());
            params.put("shipping[name]", shippingAddress.getName());
            params.put("shipping[phone]", shippingAddress.getPhone());
            params.put("shipping[province_id]", String.valueOf(shippingAddress.getProvinceId()));
            params.put("shipping[city_id]", String.valueOf(shippingAddress.getCityId()));
            params.put("shipping[postal_code]", shippingAddress.getPostalCode());
            params.put("shipping[address]", shippingAddress.getAddress());
        }

        // The courier id is sent only when a courier was picked.
        if (courier != null) {
            params.put("shipping[courier_id]", courier.getId());
        }

        params.put("payment", (paymentMethod != null ? paymentMethod : ""));

        dispatchOrder(params);
    }

    /**
     * With a host callback the host receives the params and this dialog, and the order goes
     * further only if the host calls submit; otherwise submit runs directly. Token resends from
     * sendOrder come back through here too.
     */
    private void dispatchOrder(Map params) {
        if (callback != null) {
            callback.onSubmit(this, params);
        } else {
            submit(params);
        }
    }

    private void sendOrder(Map params) {
        SharedPreferences preferences = session.getPreferences();
        // Adds the last stored location from preferences; missing values go as empty strings and a
        // 0 timestamp.
        params.put("longitude", preferences.getString("longitude", ""));
        params.put("latitude", preferences.getString("latitude", ""));
        params.put("location_updated", String.valueOf(preferences.getLong("location_updated", 0)));

        String phone = (String) params.get("phone");
        // Only an empty phone falls back to the stored user phone; a missing phone key stays
        // absent.
        if (phone != null && phone.isEmpty()) {
            params.put("phone", preferences.getString("user_phone", ""));
        }

        // The same progress dialog is reused when a token resend reaches this method again, and is
        // shown only if not already visible.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog
                    .LoadingDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // A token broadcast puts "token" into this same params map and runs dispatchOrder again,
        // so the host callback or submit sees the order a second time with the token added.
        if (tokenReceiver == null) {
            tokenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getStringExtra("token") != null) {
                        params.put("token", intent.getStringExtra("token"));
                        dispatchOrder(params);
                    } else {
                        // A broadcast without a token ends the wait: the receiver is removed, the
                        // progress dialog closed, and nothing is sent.
                        unregisterTokenReceiver();
                        progressDialog.dismiss();
                    }
                }
            };

            // register token receiver (not exported)
            IntentFilter filterToken = new IntentFilter();
            filterToken.addAction("com.w38s.TOKEN_RECEIVER");
            // The flags overload of registerReceiver exists from API 26; older versions use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.registerReceiver(tokenReceiver, filterToken, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(tokenReceiver, filterToken);
            }
        }

        ApiRequester api = new ApiRequester(activity);
        api.request(session.buildApiUrl("order"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onError(String message) {
                // A failed request also ends the wait for a token.
                unregisterTokenReceiver();
                progressDialog.dismiss();
                showError(message);
            }

            @Override
            public void onSuccess(String response) {
                // The reply ends the wait, so a later token broadcast cannot resend these params.
                unregisterTokenReceiver();
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        // Both "success" and "status" must be true for an accepted order; any
                        // other reply dismisses the progress dialog and shows the server message.
                        if (object.getBoolean("status")) {
                            // The progress dialog stays up during polling; only the sheet is
                            // closed here.
                            sheet.dismiss();
                            // pollCount starts at 1 and the timer adds 1 about every second, so
                            // pollTransaction can tell roughly how long it has been polling.
                            pollCount = 1;
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    pollCount++;
                                }
                            }, 0, 1000);
                            // Polls by the id under "results"; a missing id lands in the catch
                            // below.
                            pollTransaction(api, object.getJSONObject("results").getInt("id"));
                        } else {
                            progressDialog.dismiss();
                            showError(object.getString("message"));
                        }
                    } else {
                        progressDialog.dismiss();
                        showError(object.getString("message"));
                    }
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    showError(e.getMessage());
                }
            }
        });
    }

    /**
     * Does nothing when no receiver is registered, so the order callbacks and the token receiver
     * can each call it.
     */
    private void unregisterTokenReceiver() {
        if (tokenReceiver != null) {
            activity.unregisterReceiver(tokenReceiver);
            tokenReceiver = null;
        }
    }

    private void pollTransaction(ApiRequester api, final int transactionId) {
        session.fetchRequests(api, transactionId, new ApiRequester.ApiCallback() {
            @Override
            public void onError(String message) {
                finishTransaction(transactionId, null);
            }

            @Override
            public void onSuccess(String response) {
                // pollCount is 0 when no order timer has started; such a reply finishes at once
                // without details.
                if (pollCount != 0) {
                    try {
                        // The transaction is read from the "transaction_details" object of the
                        // reply.
                        JSONObject object = new JSONObject(response).getJSONObject("transaction_details");
                        if (object.getBoolean("success")) {
                            JSONObject results = object.getJSONObject("results");
                            // Only inquiry or PPOB-check transactions are looked at further; any
                            // other successful transaction finishes with the raw reply.
                            if ((results.has("is_inquiry_product") && results.getBoolean("is_inquiry_product"))
                                    || (results.has("is_ppob_cek") && results.getBoolean("is_ppob_cek"))) {
                                // A returned ppob_product opens a new checkout for that product,
                                // carrying the billing details.
                                if (results.has("ppob_product")) {
                                    progressDialog.dismiss();
                                    Voucher product = Voucher.fromJson(activity, results.getJSONObject("ppob_product"));
                                    // showPpobDetails may throw JSONException, which lands in the
                                    // catch below.
                                    showPpobDetails(results, product);
                                } else if (results.has("product_choices") && results.getJSONObject("product_choices").getJSONArray("items").length() > 0) {
                                    progressDialog.dismiss();
                                    int transactionId = results.getInt("id");
                                    JSONObject productChoices = results.getJSONObject("product_choices");
                                    ProductChoicesDialog dialog = new ProductChoicesDialog(activity, transactionId, productChoices);
                                    dialog.show();
                                } else {
                                    // Still in process: asks again right away while pollCount is
                                    // under 10, with no delay between requests. Example: pollCount
                                    // 4 repolls; pollCount 10 cancels the timer and finishes with
                                    // the last reply.
                                    boolean isInProcess = results.getBoolean("is_in_process");
                                    if (!isInProcess) {
                                        finishTransaction(transactionId, response);
                                    } else if (pollCount < maxPollAttempts) {
                                        pollTransaction(api, transactionId);
                                    } else {
                                        if (CheckoutDialog.this.timer != null) {
                                            CheckoutDialog.this.timer.cancel();
                                            CheckoutDialog.this.timer.purge();
                                            CheckoutDialog.this.timer = null;
                                        }
                                        finishTransaction(transactionId, response);
                                    }
                                }
                            } else {
                                finishTransaction(transactionId, response);
                            }
                        } else {
                            // An unsuccessful detail reply is still handed over with its raw text.
                            finishTransaction(transactionId, response);
                        }
                    } catch (JSONException ignored) {
                        // Any missing key ends here and finishes without details.
                        finishTransaction(transactionId, null);
                    }
                } else {
                    finishTransaction(transactionId, null);
                }
            }
        });
    }

    private void finishTransaction(int transactionId, String details) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Without a host callback the activity is replaced by TransactionDetailsActivity, given
        // the id and, when present, the raw reply under "data"; with one, the host gets both and
        // the activity stays.
        if (callback == null) {
            sheet.dismiss();
            Intent intent = new Intent(activity, TransactionDetailsActivity.class);
            intent.putExtra("id", transactionId);
            if (details != null) {
                intent.putExtra("data", details);
            }
            activity.startActivity(intent);
            activity.finish();
        } else {
            sheet.dismiss();
            callback.onFinish(transactionId, details);
        }
    }

    /**
     * Without a callback, errors show through ErrorDialogs; otherwise the host receives them.
     */
    private void showError(String message) {
        if (callback == null) {
            ErrorDialogs.showError(activity, message, false);
        } else {
            callback.onError(message);
        }
    }

    private void showPpobDetails(JSONObject jsonObject, Voucher product) throws JSONException {
        CheckoutDialog checkoutDialog = new CheckoutDialog(activity);
        checkoutDialog.setProduct(product);
        // Starts a separate CheckoutDialog for the product the server returned, whose summary
        // shows billing details instead of running a check. A non-empty billing_details array is
        // used, otherwise a non-empty "sn" string; a missing "sn" throws to the caller.
        if (jsonObject.has("billing_details")) {
            JSONArray billingDetails = jsonObject.getJSONArray("billing_details");
            checkoutDialog.setBillingDetails(billingDetails.length() > 0 ? billingDetails : null);
        } else {
            String sn = jsonObject.getString("sn");
            checkoutDialog.setBillingDetails(!sn.isEmpty() ? sn : null);
        }
        // The phone goes through setPhoneNumber, so a 628 prefix becomes 08 in the new dialog.
        checkoutDialog.setPhoneNumber(phoneNumber);
        if (customerId != null) {
            checkoutDialog.setCustomerId(customerId);
        }
        if (callback != null) {
            checkoutDialog.setCallback(callback);
        }
        checkoutDialog.refreshState();
    }

    private void showOrderDetails() {
        View view = View.inflate(activity, R.layout.order_details_dialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.order_details);
        view.findViewById(R.id.dialogCloseButton).setOnClickListener(v -> sheet.dismiss());
        ImageView imageView = view.findViewById(R.id.imageView);
        if (productImage != null) {
            imageView.setImageDrawable(productImage);
        } else {
            imageView.setVisibility(View.GONE);
        }

        TextView productName = view.findViewById(R.id.productName);
        TextView providerName = view.findViewById(R.id.providerName);
        TextView voucherName = view.findViewById(R.id.voucher);
        TextView price = view.findViewById(R.id.price);
        TextView customerIdText = view.findViewById(R.id.customerId);
        TextView phoneNumberText = view.findViewById(R.id.phoneNumber);
        productName.setText(config.getName());
        TextView labelProviderName = view.findViewById(R.id.labelProviderName);
        labelProviderName.setText(config.getProviderLabel());
        providerName.setText(product.getProviderName());
        TextView labelVoucher = view.findViewById(R.id.labelVoucher);
        labelVoucher.setText(config.getVoucherLabel());
        voucherName.setText(product.getVoucherName());

        // A voucher description is rendered as HTML; a tapped link closes the sheet and goes to
        // session.handleUrl instead of loading in the WebView.
        String description = session.getVoucherDescription(product.getProductCode(), product.getVoucherId());
        if (description != null && !description.isEmpty()) {
            WebView webView = view.findViewById(R.id.webView);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    sheet.dismiss();
                    session.handleUrl(url);
                    return true;
                }
            });

            session.loadHtmlContent(activity, webView, description);
            view.findViewById(R.id.descriptionLayout).setVisibility(View.VISIBLE);
        }

        // courier must be set whenever shippingAddress is, since its name, cost, estimate and
        // payment amount are read without a null check.
        if (shippingAddress != null) {
            ((TextView) view.findViewById(R.id.shippingReceiver)).setText(shippingAddress.getName());
            ((TextView) view.findViewById(R.id.shippingPhone)).setText(shippingAddress.getPhone());
            String address = shippingAddress.getAddress() + " " + shippingAddress.getCity() + " - "
                    + shippingAddress.getProvince() + " " + shippingAddress.getPostalCode();
            ((TextView) view.findViewById(R.id.shippingAddress)).setText(address);
            ((TextView) view.findViewById(R.id.courierName)).setText(courier.getName());
            ((TextView) view.findViewById(R.id.courierCost)).setText(courier.getCostStr());
            ((TextView) view.findViewById(R.id.etd)).setText(courier.getEtd().substring(5));
            ((TextView) view.findViewById(R.id.paymentAmount)).setText(courier.getPaymentAmountStr());
        } else {
            view.findViewById(R.id.shipment).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.paymentAmount)).setText(product.getPriceText());
        }

        CheckInfoHelper checkInfoHelper = null;
        // Check panel for kind-0 products: billing details from showPpobDetails are shown as they
        // are; otherwise a checker configured for this provider and voucher is started with the
        // current customer id and phone.
        if (product.getKind() == 0) {
            Checker checkRequest = session.findChecker(product.getProviderId(), product.getVoucherId());
            if (billingDetails != null) {
                checkInfoHelper = new CheckInfoHelper(activity, view, checkRequest);
                checkInfoHelper.showResult(billingDetails);
            } else if (checkRequest != null) {
                checkInfoHelper = new CheckInfoHelper(activity, view, checkRequest);
                checkInfoHelper.start(customerId, phoneNumber);
            } else {
                // With no configured checker, a default request named "customer_id" with an empty
                // id is prepared; it is only sent if the product defines a customer-id or phone
                // check value below.
                checkRequest = new Checker();
                checkRequest.setProviderId(product.getProviderId());
                checkRequest.setVoucherId(product.getVoucherId());
                checkRequest.setName("");
                checkRequest.setRequestName("customer_id");
            }

            // The customer-id row appears only when the product has a customer-id label; otherwise
            // its enclosing layout two levels up is hidden, and the phone row works the same way.
            if (config.getCustomerIdLabel() != null) {
                customerIdText.setText(customerId);
                TextView labelCustomerId = view.findViewById(R.id.labelCustomerId);
                labelCustomerId.setText(config.getCustomerIdLabel());

                // The customer-id check starts only when nothing above started a helper, using the
                // product's check value as the request id.
                if (checkInfoHelper == null && product.getCheckCustomerId() != null) {
                    checkRequest.setName(product.getCheckCustomerId());
                    checkInfoHelper = new CheckInfoHelper(activity, view, checkRequest);
                    checkInfoHelper.start(customerId, phoneNumber);
                }
            } else {
                ((LinearLayout)customerIdText.getParent().getParent()).setVisibility(View.GONE);
            }

            if (config.requiresPhone()) {
                phoneNumberText.setText(phoneNumber);

                if (checkInfoHelper == null && product.getCheckPhone() != null) {
                    // Starts only when no earlier check started. The phone check value is sent as
                    // the request's id.
                    checkRequest.setName(product.getCheckPhone());
                    new CheckInfoHelper(activity, view, checkRequest).start(customerId, phoneNumber);
                }
            } else {
                ((LinearLayout)phoneNumberText.getParent().getParent()).setVisibility(View.GONE);
            }
        } else {
            ((LinearLayout)customerIdText.getParent().getParent()).setVisibility(View.GONE);
            ((LinearLayout)phoneNumberText.getParent().getParent()).setVisibility(View.GONE);
        }

        // Example: price 10000 and quantity 3 shows the formatted 10000 x 3 = 30000; quantity 0 or
        // 1 shows the price text alone.
        if (quantity > 1) {
            price.setText(session.formatCurrency(product.getPrice()) + " x " + quantity + " = " + session.formatCurrency(product.getPrice() * quantity));
        } else {
            price.setText(product.getPriceText());
        }

        // The payment row defaults to "balance" on every build of the summary, so an earlier pick
        // does not survive a rebuild.
        ArrayList<PaymentMethod> paymentMethods = session.getPayments();
        if (paymentMethods.isEmpty()) {
            paymentMethod = "balance";
            view.findViewById(R.id.selectedPaymentName).setVisibility(View.GONE);
        } else {
            // The map holds both id to name and name to id, so the label can be found from the
            // "balance" id.
            Map<String, String> paymentHashMap = new HashMap<>();
            ArrayList<String> paymentEnabled = new ArrayList<>();
            for (int i = 0; i < paymentMethods.size(); i++) {
                PaymentMethod paymentMethod = paymentMethods.get(i);
                paymentHashMap.put(paymentMethod.getId(), paymentMethod.getName());
                paymentHashMap.put(paymentMethod.getName(), paymentMethod.getId());
                if (paymentMethod.isEnabled()) {
                    paymentEnabled.add(paymentMethod.getName());
                }
            }

            paymentMethod = "balance";
            TextView selectedPaymentName = view.findViewById(R.id.selectedPaymentName);
            selectedPaymentName.setText(paymentHashMap.get("balance"));
            // When balance is the only enabled method there is nothing to choose and the label is
            // hidden; otherwise tapping the row opens the payment picker.
            if (paymentEnabled.size() == 1 && paymentEnabled.get(0).equals(paymentHashMap.get("balance"))) {
                view.findViewById(R.id.selectedPaymentName).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.selectedPaymentLayout).setOnClickListener(v -> showPaymentDialog(paymentMethods, selectedPaymentName));
            }
        }

        // The coupon step is reached from here: it replaces this view and, when closed, returns to it.
        if (coupon != null) {
            ((TextView) view.findViewById(R.id.couponCode)).setText(coupon.getCode());
        }
        // The flag is set before dismissing so the refreshState call that follows shows the coupon
        // step rather than this summary.
        view.findViewById(R.id.couponLayout).setOnClickListener(v -> {
            showCouponPending = true;
            sheet.dismiss();
            refreshState();
        });

        MaterialCheckBox checkbox = view.findViewById(R.id.checkbox);
        TextInputEditText notificationEdit = view.findViewById(R.id.notification);
        TextInputLayout notificationLayout = (TextInputLayout) notificationEdit.getParent().getParent();
        MaterialButton buy = view.findViewById(R.id.buttonBuy);
        // Shipped products are enabled here regardless of entered data; kind-0 products need a
        // phone when one is required and a customer id when the product has a label. The status
        // check below can still disable it.
        buy.setEnabled(((!phoneNumber.isEmpty() || !config.requiresPhone())
                && (config.getCustomerIdLabel() == null || !customerId.isEmpty())) || product.getKind() != 0);

        // The label depends first on the product code prefix, then on the lower-cased voucher name
        // prefix; other products keep the layout's default text.
        if (product.getProductCode().startsWith("rental") || product.getProductCode().startsWith("sewa")) {
            buy.setText(R.string.rent_now);
        } else if (product.getProductCode().startsWith("donasi")) {
            buy.setText(R.string.donation_now);
        } else if (product.getVoucherName().toLowerCase().startsWith("cek")) {
            buy.setText(R.string.cek_now);
        } else if (product.getVoucherName().toLowerCase().startsWith("bayar")) {
            buy.setText(R.string.pay_now);
        }

        buy.setOnClickListener(v -> {
            // With the notification checkbox ticked, the entered text must be at least eight
            // characters before the order is submitted; shorter or missing text shows an error and
            // submits nothing.
            if (checkbox.isChecked()) {
                if (notificationEdit.getText() != null) {
                    if (notificationEdit.getText().toString().length() < 8) {
                        notificationLayout.setError(activity.getString(R.string.error_wa));
                        notificationLayout.setErrorEnabled(true);
                    } else {
                        submitOrder(product.getVoucherId(), notificationEdit.getText().toString());
                    }
                } else {
                    notificationLayout.setError(activity.getString(R.string.error_wa));
                    notificationLayout.setErrorEnabled(true);
                }
            } else {
                submitOrder(product.getVoucherId(), "");
            }
        });

        // Runs after the enablement above, so any status other than 1 leaves the button disabled
        // regardless of entered data.
        if (product.getStatus() != 1) {
            buy.setText(activity.getString(R.string.not_available));
            buy.setEnabled(false);
        }

        sheet.setContentView(view);
        sheet.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior
                        .from(bottomSheet)
                        .setPeekHeight(view.getHeight());
            }
        });
    }

    private void showQuantityDialog() {
        View view = View.inflate(activity, R.layout.order_quantity_dialog, null);
        TextInputEditText quantity = view.findViewById(R.id.quantity);
        // Starts at the minimum; setSelection(1) puts the cursor after the first character, which
        // String.valueOf of an int always has.
        quantity.setText(String.valueOf(product.getMinQuantity()));
        quantity.setSelection(1);
        TextInputLayout layout = (TextInputLayout)quantity.getParent().getParent();
        String message = activity.getString(R.string.quantity_helper)
                .replace("{MIN}", String.valueOf(product.getMinQuantity()))
                .replace("{MAX}", String.valueOf(product.getMaxQuantity()));
        // The Done key and the next button apply the same check: a value within [min, max] is
        // stored and reopen continues with it; empty or out-of-range input shows the helper text
        // with both bounds. Example: min 1, max 10 rejects 0 and 11 and accepts 5.
        quantity.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Editable editable = quantity.getText();
                if (editable != null && editable.length() != 0) {
                    int value = Integer.parseInt(editable.toString());
                    if (value < product.getMinQuantity() || value > product.getMaxQuantity()) {
                        layout.setError(message);
                        layout.setErrorEnabled(true);
                    } else {
                        this.quantity = value;
                        reopen();
                    }
                } else {
                    layout.setError(message);
                    layout.setErrorEnabled(true);
                }
            }
            // Returning false lets the keyboard's default Done handling run as well.
            return false;
        });
        FloatingActionButton next = view.findViewById(R.id.next);
        next.setColorFilter(Color.WHITE);

        // The floating next button is hidden while the keyboard is open and shown again when it
        // closes.
        KeyboardVisibilityEvent.setEventListener(activity, isOpen -> {
            if (isOpen) {
                next.setVisibility(View.GONE);
            } else {
                next.setVisibility(View.VISIBLE);
            }
        });

        next.setOnClickListener(v -> {
            Editable editable = quantity.getText();
            if (editable != null && editable.length() != 0) {
                int value = Integer.parseInt(editable.toString());
                if (value < product.getMinQuantity() || value > product.getMaxQuantity()) {
                    layout.setError(message);
                    layout.setErrorEnabled(true);
                } else {
                    this.quantity = value;
                    reopen();
                }
            } else {
                layout.setError(message);
                layout.setErrorEnabled(true);
            }
        });

        sheet.setContentView(view);
        sheet.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (d.getWindow() != null) {
                // Keeps the keyboard open and resizes the window so the input stays above it.
                d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE|
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            if (bottomSheet != null) {
                BottomSheetBehavior
                        .from(bottomSheet)
                        .setPeekHeight(view.getHeight());
            }
        });
    }

    private void showPhoneDialog() {
        View view = View.inflate(activity, R.layout.order_phone_number_dialog, null);
        TextInputEditText customerIdEditText = view.findViewById(R.id.customerId);
        TextInputLayout customerIdLayout = (TextInputLayout) customerIdEditText.getParent().getParent();

        // The customer-id field appears only when the product has a label, and takes focus first.
        if (config.getCustomerIdLabel() != null) {
            customerIdLayout.setHint(config.getCustomerIdLabel());
            customerIdLayout.setVisibility(View.VISIBLE);
            if (endIconDrawable != null) {
                customerIdLayout.setEndIconDrawable(endIconDrawable);
            }
            customerIdLayout.setEndIconTintList(AppCompatResources.getColorStateList(activity, R.color.colorPrimary));

            customerIdEditText.requestFocus();
        }

        TextInputEditText numberEditText = view.findViewById(R.id.phoneNumber);
        TextInputLayout numberLayout = (TextInputLayout) numberEditText.getParent().getParent();
        // With no phone required, the phone field is hidden and the customer-id field gets a Done
        // key; otherwise the phone field takes focus unless the customer-id field already has it.
        if (!config.requiresPhone()) {
            numberLayout.setVisibility(View.GONE);

            if (config.getCustomerIdLabel() != null) {
                customerIdEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        } else if (!customerIdEditText.isFocused()) {
            numberEditText.requestFocus();
        }

        // The end icons open host pickers only when a callback is set; the host fills the field it
        // is given.
        if (callback != null) {
            customerIdLayout.setEndIconOnClickListener(v -> callback.pickCustomerId(customerIdEditText));
            numberLayout.setEndIconOnClickListener(v -> callback.pickPhoneNumber(numberEditText));
        }

        if (prefillCustomerId != null) {
            customerIdEditText.setText(prefillCustomerId);
            customerIdEditText.setSelection(prefillCustomerId.length());
        }

        if (prefillPhone != null) {
            numberEditText.setText(prefillPhone);
            numberEditText.setSelection(prefillPhone.length());
        }

        numberEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Editable customerId = customerIdEditText.getText();
                Editable number = numberEditText.getText();
                // An empty customer id, when labelled, is reported first, then an empty required
                // phone. On success the phone is stored as typed and normalised later by
                // setPhoneNumber during reopen; the customer id is stored even when the product
                // does not use it.
                if (config.getCustomerIdLabel() != null && (customerId == null || customerId.length() == 0)) {
                    customerIdLayout.setError(activity.getString(R.string.error_field_empty)
                            .replace("{FIELD}", config.getCustomerIdLabel()));
                } else if (config.requiresPhone() && (number == null || number.length() == 0)) {
                    numberLayout.setError(activity.getString(R.string.error_field_empty)
                            .replace("{FIELD}", activity.getString(R.string.phone_number)));
                    numberLayout.setErrorEnabled(true);
                } else {
                    if (config.requiresPhone()) {
                        phoneNumber = (number != null ? number.toString() : "");
                    }
                    if (customerId != null) {
                        this.customerId = customerId.toString();
                    }
                    reopen();
                }
            }
            return false;
        });

        FloatingActionButton next = view.findViewById(R.id.next);
        next.setColorFilter(Color.WHITE);

        KeyboardVisibilityEvent.setEventListener(activity, isOpen -> {
            if (isOpen) {
                next.setVisibility(View.GONE);
            } else {
                next.setVisibility(View.VISIBLE);
            }
        });

        // Same validation and storage as the Done key handler above.
        next.setOnClickListener(v -> {
            Editable customerId = customerIdEditText.getText();
            Editable number = numberEditText.getText();
            if (config.getCustomerIdLabel() != null && (customerId == null || customerId.length() == 0)) {
                customerIdLayout.setError(activity.getString(R.string.error_field_empty)
                        .replace("{FIELD}", config.getCustomerIdLabel()));
            } else if (config.requiresPhone() && (number == null || number.length() == 0)) {
                numberLayout.setError(activity.getString(R.string.error_field_empty)
                        .replace("{FIELD}", activity.getString(R.string.phone_number)));
                numberLayout.setErrorEnabled(true);
            } else {
                if (config.requiresPhone()) {
                    phoneNumber = (number != null ? number.toString() : "");
                }
                if (customerId != null) {
                    this.customerId = customerId.toString();
                }
                reopen();
            }
        });

        sheet.setContentView(view);
        sheet.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (d.getWindow() != null) {
                d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE|
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            if (bottomSheet != null) {
                BottomSheetBehavior
                        .from(bottomSheet)
                        .setPeekHeight(view.getHeight());
            }
        });
    }

    public void dismissDialog() {
        if (sheet != null && sheet.isShowing()) {
            sheet.dismiss();
        }
    }

    public void submit(Map params) {
        // In legacy mode a PIN is required: without a "pin" key the PIN dialog runs first and
        // calls submit again with it, which then reaches sendOrder.
        if (session.isLegacyMode() && !params.containsKey("pin")) {
            showPinDialog(params);
        } else {
            sendOrder(params);
        }
    }

    private void showPinDialog(Map params) {
        new PinDialog(activity).setListener(new PinDialog.PinListener() {
            @Override
            public void onCancel(PinDialog pinDialog) {
                // Cancelling only closes the PIN dialog; the order is not sent.
                pinDialog.dismissDialog();
            }

            @Override
            public void onPinEntered(PinDialog pinDialog, String pin) {
                pinDialog.dismissDialog();
                // The PIN is added to the same map, so the second pass through submit skips the
                // dialog.
                params.put("pin", pin);
                submit(params);
            }
        }).showDialog();
    }

    /**
     * Row views for PaymentAdapter; the icon marks disabled methods.
     */
    static class PaymentViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final View divider;
        final ImageView icon;

        PaymentViewHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.divider);
            name = view.findViewById(R.id.name);
            icon = view.findViewById(R.id.icon);
        }
    }

    /**
     * Drives the check panel inside the order summary: start stores the ids, starts a one-second
     * timer that raises pollCount and sends the first check; CheckInfoCallback handles each reply
     * and calls showResult, requestCheck again or stopTimer.
     */
    static class CheckInfoHelper {
        String phoneNumber;
        String customerId;
        private Timer timer;
        /**
         * Number of timer ticks CheckInfoCallback waits for a result when the reply gives no
         * "timeout".
         */
        final int maxPollAttempts = 30;
        /**
         * 0 until start runs; CheckInfoCallback does not poll while it is 0.
         */
        int pollCount = 0;

        Activity activity;
        Checker request;
        LinearLayout checkInfo;
        LinearLayout checkInfoResult;
        TextView checkInfoText;
        LinearLayout checkInfoView;
        ProgressBar checkInfoProgress;

        CheckInfoHelper(Activity activity, View container, Checker request) {
            this.activity = activity;
            this.request = request;
            this.checkInfo = container.findViewById(R.id.checkInfo);
            this.checkInfoResult = container.findViewById(R.id.checkInfoResult);
            this.checkInfoText = container.findViewById(R.id.checkInfoText);
            this.checkInfoView = container.findViewById(R.id.checkInfoView);
            this.checkInfoProgress = container.findViewById(R.id.checkInfoProgressBar);
        }


        /**
         * Acts only while a timer exists, so repeated calls do nothing more.
         */
        final void stopTimer() {
            if (this.timer != null) {
                this.timer.cancel();
                this.timer.purge();
                this.timer = null;
            }
        }

        final void requestCheck() {
            // Shows the progress bar and hides any earlier result while the request is out.
            checkInfoResult.setVisibility(View.GONE);
            checkInfoProgress.setVisibility(View.VISIBLE);
            checkInfo.setVisibility(View.VISIBLE);

            ConfigManager session = ConfigManager.getInstance(activity);
            Map params = session.buildRequestParams();
            // All parameters are nested under the checker's request name, the same key
            // CheckInfoCallback reads from the reply; the checker's name is sent as the id.
            params.put("requests[" + request.getRequestName() + "][action]", "check");
            params.put("requests[" + request.getRequestName() + "][id]", request.getName());
            params.put("requests[" + request.getRequestName() + "][provider_id]", String.valueOf(request.getProviderId()));
            params.put("requests[" + request.getRequestName() + "][voucher_id]", String.valueOf(request.getVoucherId()));
            params.put("requests[" + request.getRequestName() + "][customer_id]", (customerId != null ? customerId : ""));
            params.put("requests[" + request.getRequestName() + "][phone_number]", (phoneNumber != null ? phoneNumber : ""));

            ApiRequester api = new ApiRequester(activity);
            api.request(session.buildApiUrl("get"), params, new CheckInfoCallback(this));
        }

        void start(String customerId, String phoneNumber) {
            // Null ids are stored as empty strings; requestCheck sends them with every repeat.
            this.customerId = customerId != null ? customerId : "";
            this.phoneNumber = phoneNumber != null ? phoneNumber : "";
            // pollCount restarts at 1 and the timer adds 1 about every second, measuring roughly
            // how long checking has run.
            this.pollCount = 1;
            this.timer = new Timer();
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    pollCount++;
                }
            }, 0, 1000);
            requestCheck();
        }

        void showResult(Object result) {
            checkInfoProgress.setVisibility(View.GONE);
            // An array is read as rows of [label, value] pairs, each inflated into a
            // billing-detail item; a malformed row hides the whole panel. A non-empty string is
            // shown as HTML, and anything else, null included, hides the panel.
            if (result instanceof JSONArray && ((JSONArray)result).length() > 0) {
                checkInfoText.setVisibility(View.GONE);
                checkInfoView.removeAllViews();
                try {
                    for (int k = 0; k < ((JSONArray)result).length(); k++) {
                        JSONArray array = ((JSONArray)result).getJSONArray(k);
                        View itemView = View.inflate(activity, R.layout.order_details_billing_detail_item, null);
                        ((TextView)itemView.findViewById(R.id.text)).setText(array.getString(0));
                        ((TextView)itemView.findViewById(R.id.text2)).setText(array.getString(1));
                        checkInfoView.addView(itemView);
                    }
                    checkInfoView.setVisibility(View.VISIBLE);
                    checkInfoResult.setVisibility(View.VISIBLE);
                    checkInfo.setVisibility(View.VISIBLE);
                } catch (JSONException ignored) {
                    checkInfo.setVisibility(View.GONE);
                }
            } else if (result instanceof String && !((String)result).isEmpty()) {
                checkInfoView.setVisibility(View.GONE);
                String stringResult = ((String)result);
                // fromHtml with FROM_HTML_MODE_LEGACY exists from API 24; older versions use the
                // single-argument form.
                checkInfoText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html
                        .fromHtml(stringResult, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(stringResult));
                checkInfoText.setVisibility(View.VISIBLE);
                checkInfoResult.setVisibility(View.VISIBLE);
                checkInfo.setVisibility(View.VISIBLE);
            } else {
                checkInfo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Row views for ShippingAddressAdapter.
     */
    static class ShippingViewHolder extends RecyclerView.ViewHolder {
        final TextView address;
        final TextView phone;
        final TextView receiver;
        final View divider;

        ShippingViewHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.divider);
            receiver = view.findViewById(R.id.shippingReceiver);
            phone = view.findViewById(R.id.shippingPhone);
            address = view.findViewById(R.id.shippingAddress);
        }
    }

    /**
     * Row views for CourierAdapter.
     */
    static class CourierViewHolder extends RecyclerView.ViewHolder {
        final TextView cost;
        final TextView estimation;
        final TextView name;
        final View divider;

        CourierViewHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.divider);
            name = view.findViewById(R.id.name);
            estimation = view.findViewById(R.id.estimation);
            cost = view.findViewById(R.id.cost);
        }
    }

}
