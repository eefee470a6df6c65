/*
 * Shows one transaction's details and handles every action a user can take from that screen. The
 * details come either from JSON passed in the launching intent or from a fetch by id. The actions
 * are confirming a payment (with an optional captcha step), asking for help or filing a complaint,
 * leaving a testimonial, re-ordering, sharing a receipt image and printing to a Bluetooth thermal
 * printer. parseTransactionDetails is the hub: it fills the transaction, account, receipt, detail
 * rows and price fields, then calls populateView, which wires the widgets and, through
 * populateMenu, the toolbar. While the transaction is in process, a timer polls its status every
 * five seconds for up to three minutes and reopens the screen when processing ends. Enabling
 * Bluetooth and opening the share screen use one result launcher, and both permission requests use
 * another; the pendingAction and permissionAction codes, set just before each launch, tell the
 * flows apart.
 */
package com.w38s;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;

import app.adapter.TransactionDetailsAdapter;

import app.dialog.AlertBuilder;
import app.dialog.CheckoutDialog;
import app.dialog.ErrorDialogs;
import app.dialog.HelpDialog;
import app.dialog.ProductChoicesDialog;

import com.squareup.picasso.Callback;

import app.widget.LoadingDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.Account;
import app.config.ConfigManager;
import app.config.Address;
import app.config.Courier;
import app.config.DetailItem;
import app.config.PaymentMethod;
import app.config.Product;
import app.config.Receipt;
import app.config.Testimonial;
import app.config.Transaction;
import app.config.Voucher;

import app.network.ApiRequester;
import app.network.AppToast;
import app.network.BluetoothPrinter;
import app.network.BluetoothPrinter.PrinterCommands;
import app.network.ImageEncoder;

import web.id.isipulsa.appkita.R;

public class TransactionDetailsActivity extends ContactPicker {
    /**
     * Both context and configManager are set at the top of onCreate, from the inherited
     * baseContext and appConfig, before any other method here uses them.
     */
    Context context;
    ConfigManager configManager;
    /**
     * Defaults to true. parseTransactionDetails overwrites it only when the response carries
     * print_logo, and launchShareActivity hands the value to the share screen.
     */
    boolean printLogo = true;
    /**
     * Null until parseTransactionDetails succeeds, and set back to null when back is pressed. Late
     * poll replies and populateMenu check for null before using it.
     */
    Transaction transaction;
    /**
     * Rows for the details list, all DetailItem objects. They come from the server's
     * content_details when present, otherwise from buildProductRows for shipping orders or
     * buildSummaryRows for the rest.
     */
    ArrayList items;
    Menu menu;
    Testimonial testimonial;
    Product product;
    Voucher ppobProduct;
    Account account;
    /**
     * Lines for the printed and shared receipt. It holds two-string rows (label, value) plus date,
     * title, subtitle, serial label, number and style, and footer. parseTransactionDetails builds
     * it from the server's receipt object or assembles it locally.
     */
    Receipt receipt;
    LinearLayout detailsLayout;
    /**
     * Holds the keys account and name. It is set only when the response has bank_account, and
     * populateView shows the transfer box only when it is non-null.
     */
    androidx.collection.ArrayMap<String, String> bankAccount;
    BluetoothSocket socket;
    TextInputLayout deviceLayout;
    ProgressBar deviceProgress;
    MaterialButton paymentConfirmButton;
    /**
     * Site key for the reCAPTCHA check. When it is null or empty, requestRecaptcha skips
     * verification and asks the server for a captcha with an empty token.
     */
    String recaptchaKey;
    CountDownTimer paymentTimer;
    ImageView arrow;
    BluetoothPrinter printer;
    ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Tells the shared activity-result launcher what it was started for: 1 after asking the system
     * to turn Bluetooth on, 2 after opening ShareActivity. With 0, or any other value, the result
     * is ignored.
     */
    int pendingAction = 0;
    /**
     * Tells the permission launcher which flow asked: 1 for the Bluetooth connect and scan
     * permissions, 2 for the storage permission asked before sharing.
     */
    int permissionAction = 0;
    Handler handler;
    TransactionDetailsAdapter detailsAdapter;
    /**
     * Non-null while status polling runs. stopStatusPolling, the three-minute cutoff and a poll
     * reply that sees processing end all clear it; onResume starts a new one only when it is null.
     */
    Timer statusTimer;
    /**
     * Set to true three minutes after polling first starts. Once true, onResume no longer restarts
     * polling, so a user who leaves and returns later does not poll again.
     */
    boolean pollingExpired;
    String sellingPriceHelper;
    String sellingPriceStatus;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Server-defined buttons read from help_button and button. Inside populateView a local
     * MaterialButton also named helpButton hides this field, so the field is reached there as
     * this.helpButton.
     */
    private ButtonInfo helpButton, extraButton;
    ActivityResultLauncher<Intent> enableBluetoothLauncher;
    ProductChoicesDialog productChoicesDialog;

    ApiRequester apiClient;
    /**
     * Guards pollTransactionStatus so a new timer tick does not send a second request while the
     * previous one is still unanswered.
     */
    boolean fetching;
    Button printButton;
    /**
     * price is what the transaction cost. sellingPrice is the amount meant for the end customer:
     * it replaces {HARGA} on printed receipts and becomes the share screen's harga extra.
     * sellingPrice starts as harga_jual, or price plus income, and the share dialog can replace it
     * with a typed value.
     */
    long sellingPrice = 0, price;
    boolean printPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = baseContext;
        configManager = appConfig;

        // A non-zero id extra or a data extra is required. With neither there is nothing to load,
        // so the screen shows the not-found toast and goes back before any layout is set.
        if (getIntent().getIntExtra("id", 0) == 0 && getIntent().getStringExtra("data") == null) {
            AppToast.makeToast(context, getString(R.string.transaction_not_found), Toast.LENGTH_LONG, AppToast.TYPE_ERROR).show();
            onBackPressed( );
            return;
        }

        setContentView(R.layout.transaction_details_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        apiClient = new ApiRequester(this);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        // Refreshing restarts the activity with the data extra set to null, so the new instance
        // takes the loadTransaction path and fetches fresh details by the id extra instead of
        // parsing the old JSON again.
        swipeRefresh.setOnRefreshListener(() -> {
            startActivity(getIntent( ).putExtra("data", (String) null));
            finish( );
        });
        detailsLayout = findViewById(R.id.details);

        // The result depends on pendingAction. For 1, the system prompt to turn Bluetooth on, an
        // OK result starts the printer and a refusal shows the Bluetooth-disabled toast. For 2,
        // ShareActivity, an OK result carrying an image_uri extra is parsed and handed to
        // shareImage; other results are dropped.
        enableBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult( ), result -> {
            if (pendingAction == 1) {
                if (result.getResultCode( ) == Activity.RESULT_OK) {
                    printer.start(context);
                } else {
                    AppToast.makeToast(context, getString(R.string.bluetooth_disabled), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show( );
                }
            } else if (pendingAction == 2) {
                if (result.getResultCode( ) == Activity.RESULT_OK) {
                    if (result.getData( ) != null && result.getData( ).getStringExtra("image_uri") != null) {
                        Uri imageUri = Uri.parse(result.getData( ).getStringExtra("image_uri"));
                        shareImage(imageUri);
                    }
                }
            }
        });
        // Action 1 re-runs the Bluetooth permission check only when every permission was granted,
        // so a refusal (or an interrupted request, which answers nothing) does not ask again.
        // Action 2 opens the share dialog either way.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions( ), isGranted -> {
            if (permissionAction == 1) {
                if (!isGranted.isEmpty( ) && !isGranted.containsValue(false)) checkBluetoothPermissions( );
            } else if (permissionAction == 2) {
                showShareDialog( );
            }
        });
        // Data handed over in the intent is parsed at once with no network call. Otherwise the
        // details are fetched by id behind a loading dialog.
        if (getIntent( ).getStringExtra("data") != null) {
            parseTransactionDetails(getIntent( ).getStringExtra("data"));
        } else {
            loadTransaction(getIntent( ).getIntExtra("id", 0));
        }
        // The stored last_trx_id and last_trx_data entries are removed on every creation that gets
        // this far, whichever path loads the details.
        configManager.getPreferences( ).edit( ).remove("last_trx_id").remove("last_trx_data").apply( );
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only for the host compared here, a Home action is added. Its three flags clear the whole
        // task, so the home screen becomes the only activity left. The refresh spinner is switched
        // on as feedback while it opens.
        if (configManager.getHost( ).equals("shop-gamma.example")) {
            MenuItem home = menu.add(R.string.home);
            home.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            home.setIcon(R.drawable.ic_baseline_home_24_w);
            home.setOnMenuItemClickListener(menuItem -> {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(true);
                }
                Intent homeActivity = new Intent(context, HomeActivity.class);
                homeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                homeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                homeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(homeActivity);
                return true;
            });
        }
        
        // The transaction's items join here when it is already loaded, else once populateView runs.
        this.menu = menu;
        populateMenu( );
        return true;
    }


    /**
     * Moves the arrow down by the given height over 600 ms; animateArrowUp then brings it back.
     * Each end listener starts the other, so the bounce repeats for as long as the arrow keeps
     * animating. populateView starts it only after the arrow has been laid out, so height is its
     * real measured height.
     */
    private void animateArrowDown(int height) {
        arrow.animate( )
                .translationY(height)
                .alpha(1.0F)
                .setDuration(600)
                .setListener(new AnimatorListenerAdapter( ) {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animateArrowUp(height);
                    }
                });
    }

    /**
     * Second half of the bounce started by animateArrowDown. It returns the arrow to offset 0 over
     * 600 ms, and its end listener starts the downward move again with the same height.
     */
    private void animateArrowUp(int height) {
        arrow.animate( )
                .translationY(0)
                .alpha(1.0F)
                .setDuration(600)
                .setListener(new AnimatorListenerAdapter( ) {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animateArrowDown(height);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy( );
        // The printer is disconnected and released before the reference is dropped, and polling is
        // stopped so no timer task keeps calling into a destroyed activity.
        if (printer != null) {
            printer.disconnect( );
            printer.release( );
            printer = null;
        }
        stopStatusPolling( );
    }
    
    @Override
    protected void onPause() {
        super.onPause( );
        // Leaving the screen closes an open product choices dialog and stops polling. onResume
        // restarts polling while the transaction is still in process and the three-minute window
        // has not passed.
        if (productChoicesDialog != null) {
            if (productChoicesDialog.isShowing( )) {
                productChoicesDialog.dismiss( );
            }
        }
        if (handler != null) {
            handler.removeCallbacks(null);
            handler = null;
        }
        stopStatusPolling( );
    }
    
    @Override
    protected void onResume() {
        super.onResume( );
        // Restarts the status poll after a pause, with the same 5000 ms delay and period as the
        // first start in parseTransactionDetails. The null check stops a second timer from being
        // added when one is already running, as on the first resume right after parsing from the
        // intent.
        if (transaction != null && transaction.isInProcess( ) && !pollingExpired) {
            if (statusTimer == null) {
                statusTimer = new Timer( );
                statusTimer.scheduleAtFixedRate(new TimerTask( ) {
                    @Override
                    public void run() {
                        pollTransactionStatus(transaction.getId( ));
                    }
                }, 5000, 5000);
            }
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop( );
        // Repeats the onPause cleanup. Running both in a row does no harm because each step checks
        // for null before acting.
        if (productChoicesDialog != null) {
            if (productChoicesDialog.isShowing( )) {
                productChoicesDialog.dismiss( );
            }
        }
        if (handler != null) {
            handler.removeCallbacks(null);
            handler = null;
        }
        stopStatusPolling( );
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 opens the share dialog when the first permission in the answer was
        // granted. Other codes are left to the superclass call above.
        if (requestCode == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showShareDialog( );
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Any exception from the default back handling is swallowed, so the cleanup below still
        // runs.
        try {
            super.onBackPressed( );
        } catch (Exception ignored) {
        }
        // Clearing the transaction makes late poll replies return early; the printer is released
        // and polling stopped as in onDestroy.
        transaction = null;
        if (printer != null) {
            printer.disconnect( );
            printer.release( );
            printer = null;
        }
        stopStatusPolling( );
    }

    /**
     * Fills the screen from the parsed fields. parseTransactionDetails calls it only after
     * transaction, items, price and the stored payment list are set. The bottom button is decided
     * in order: the success footer, then a PPOB payment button, then product choices, and finally
     * the server's extra button and help button, each used only when the earlier steps left
     * everything hidden.
     */
    private void populateView() {
        String[] bank = new String[] {"bank_bca", "bank_bri", "bank_bri2", "bank_bris", "bank_bni", "bank_mandiri", "bank_bsm", "bank_permata", "bank_muamalat", "bank_danamon", "bank_cimb", "bank_jatim", "bank_bjb"};
        // A transaction still waiting for payment by a method outside this bank list is handled on
        // the web. Its history page is opened and this screen finishes without building any views.
        // For example, a payment id of bank_bni stays here, while any id missing from the array
        // leaves.
        if (transaction.isWaitingPayment( ) && !Arrays.asList(bank).contains(transaction.getPaymentId( ))) {
            configManager.handleUrl(configManager.buildUrl("akun/riwayat-transaksi/view/" + transaction.getId( )));
            finish( );
            return;
        }
        populateMenu( );

        MaterialButton productChoicesBtn = findViewById(R.id.productChoicesBtn);
        MaterialButton helpButton = findViewById(R.id.helpButton);
        RelativeLayout footer = findViewById(R.id.footerContent);
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator( ));
        // The adapter gets the detail rows and the cost price formatted as currency.
        // showShareDialog later swaps in the selling price through setPriceText.
        recyclerView.setAdapter(detailsAdapter = new TransactionDetailsAdapter(items, configManager.formatCurrency(price)));

        // Shipping fields are filled only when the response had a shipping object, so a non-null
        // origin marks an order with delivery. Without it the details container is hidden.
        if (transaction.getShippingFrom( ) != null) {
            showShippingDetails( );
        } else {
            findViewById(R.id.details).setVisibility(View.GONE);
        }
        // A successful transaction shows the footer with the second help button and the
        // testimonial action, and hides the top help button.
        if (transaction.isSuccess( )) {
            footer.setVisibility(View.VISIBLE);
            helpButton.setVisibility(View.GONE);
            View help2Button = findViewById(R.id.help2);
            help2Button.setOnClickListener(v -> {
                showHelpDialog( );
            });
            // With an existing testimonial the icon changes, and a tap shows that testimonial
            // instead of opening the empty form.
            if (testimonial != null) {
                ImageView testimonialIcon = findViewById(R.id.testimonialIcon);
                testimonialIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_comment_black_24dp));
            }
            findViewById(R.id.testimonial).setOnClickListener(v -> {
                if (testimonial != null) {
                    showTestimonialDialog( );
                } else {
                    showTestimonialForm( );
                }
            });
            // The hide_testimonial config flag, false by default, hides the testimonial action;
            // otherwise it is made visible.
            boolean hideTestimonial = (Boolean) configManager.getConfig("hide_testimonial", Boolean.FALSE);
            if (hideTestimonial) {
                findViewById(R.id.testimonial).setVisibility(View.GONE);
            } else {
                findViewById(R.id.testimonial).setVisibility(View.VISIBLE);
            }

            // When a successful transaction comes with a PPOB product, the screen offers to pay
            // for it. The button text puts the product's amount text in place of {AMOUNT}, the
            // footer and help button give way to this single button, and performClick opens the
            // checkout dialog at once. The dialog is prefilled with the phone, the customer id and
            // the billing details, falling back to the serial number when no billing details came.
            if (ppobProduct != null) {
                productChoicesBtn.setText(getString(R.string.pay_amount_btn).replace("{AMOUNT}", ppobProduct.getAmountText( )));
                productChoicesBtn.setOnClickListener(v -> {
                    CheckoutDialog dialog = new CheckoutDialog(TransactionDetailsActivity.this);
                    dialog.setProduct(ppobProduct);
                    dialog.setBillingDetails(transaction.getSerialNumber( ));
                    dialog.setPhoneNumber(transaction.getPhone( ));
                    dialog.setCustomerId(transaction.getCustomerId( ));
                    dialog.setBillingDetails(transaction.getBillingDetails( ) != null ? transaction.getBillingDetails( ) : transaction.getSerialNumber( ));
                    dialog.setCallback(new TransactionFormCallback(TransactionDetailsActivity.this));
                    dialog.refreshState( );
                });
                helpButton.setVisibility(View.GONE);
                footer.setVisibility(View.GONE);
                productChoicesBtn.setVisibility(View.VISIBLE);
                productChoicesBtn.performClick( );
            }
        } else {
            // Only unfinished transactions wire the top help button here; successful ones use
            // help2 in the footer instead.
            helpButton.setOnClickListener(v -> {
                showHelpDialog( );
            });
        }
        // The transfer box and the confirm button are shown independently. The box needs bank
        // account data from the response; the button needs the payment method to be confirmable in
        // the stored payment list.
        if (transaction.isWaitingPayment( )) {
            if (bankAccount != null) {
                TextView paymentName = findViewById(R.id.paymentName);
                paymentName.setText(transaction.getPaymentName( ));
                // The logo replaces the payment name only after Picasso has loaded it. If loading
                // fails, the text name stays visible and the logo stays hidden.
                if (!transaction.getPaymentLogo( ).isEmpty( )) {
                    ImageView paymentLogo = findViewById(R.id.paymentLogo);
                    Picasso.get( ).load(configManager.appendThemeParam(transaction.getPaymentLogo( ))).into(paymentLogo, new Callback( ) {

                        @Override
                        public void onSuccess() {
                            paymentLogo.setVisibility(View.VISIBLE);
                            paymentName.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
                }
                TextView paymentAccount = findViewById(R.id.account);
                paymentAccount.setText(bankAccount.get("account"));
                // Tapping the account number copies it to the clipboard and confirms with a toast.
                // Nothing happens if the clipboard service is unavailable.
                paymentAccount.setOnClickListener(v -> {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(getString(R.string.account_number), bankAccount.get("account"));
                        clipboard.setPrimaryClip(clip);
                        AppToast.makeToast(context, getString(R.string.account_number_copied), Toast.LENGTH_SHORT, AppToast.TYPE_SUCCESS).show( );
                    }
                });
                TextView paymentAccountName = findViewById(R.id.accountName);
                paymentAccountName.setText(bankAccount.get("name"));
                TextView paymentAmount = findViewById(R.id.paymentAmount);
                paymentAmount.setText(transaction.getPriceText( ));
                // The amount is copied with every non-digit removed, so a price text of Rp 12.500
                // becomes 12500, ready to paste into a transfer form.
                paymentAmount.setOnClickListener(v -> {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(getString(R.string.transfer_amount), transaction.getPriceText( ).replaceAll("\\D", ""));
                        clipboard.setPrimaryClip(clip);
                        AppToast.makeToast(context, getString(R.string.transfer_amount_copied), Toast.LENGTH_SHORT, AppToast.TYPE_SUCCESS).show( );
                    }
                });
                TextView transHelp = findViewById(R.id.transfer_help);
                // The transaction's expiry time replaces {DATE} in the transfer instructions.
                transHelp.setText(getResources( ).getString(R.string.transfer_help).replace("{DATE}", transaction.getExpiredTime( )));
                findViewById(R.id.bankAccount).setVisibility(View.VISIBLE);
            }
            if (hasPaymentMethod(transaction.getPaymentId( ))) {
                arrow = findViewById(R.id.arrow);
                // Posting waits until the arrow has been laid out, so getHeight returns its
                // measured height rather than 0.
                arrow.post(() -> animateArrowDown(arrow.getHeight( )));
                paymentConfirmButton = findViewById(R.id.confirm_button);
                paymentConfirmButton.setOnClickListener(v -> {
                    // These bank ids are confirmed directly with no captcha. Every other
                    // confirmable method goes through reCAPTCHA and a server captcha before
                    // confirmPayment runs.
                    switch (transaction.getPaymentId( )) {
                        case "bank_bca":
                        case "bank_mandiri":
                        case "bank_bni":
                        case "bank_bri":
                        case "bank_jatim":
                        case "bank_danamon":
                        case "bank_muamalat":
                            confirmPayment(null, null, null);
                            break;
                        default:
                            requestRecaptcha( );
                            break;
                    }
                });
                // Confirmation is allowed once per 30 seconds, and a reopened screen resumes the
                // remaining wait. For example, with the last confirm at 1000 and now at 1010, 1000
                // is greater than 980, so the countdown runs 1000 - 980 = 20 seconds.
                long nowTimestamp = System.currentTimeMillis( ) / 1000L;
                if (configManager.getLastConfirmPayment( ) > nowTimestamp - 30) {
                    startPaymentCountdown((int) (configManager.getLastConfirmPayment( ) - (nowTimestamp - 30)));
                }
                findViewById(R.id.confirm_layout).setVisibility(View.VISIBLE);
            }
        }
        // Product choices take the button only for a successful transaction without a PPOB
        // product. performClick opens the list immediately; a JSONException from show is dropped,
        // leaving only the button.
        if (productChoicesDialog != null) {
            if (transaction.isSuccess( ) && ppobProduct == null) {
                productChoicesBtn.setText(productChoicesDialog.getShowListText( ));
                productChoicesBtn.setOnClickListener(v -> {
                    try {
                        productChoicesDialog.show();
                    } catch (JSONException e) {
                    }
                });
                productChoicesBtn.performClick( );
                helpButton.setVisibility(View.GONE);
                footer.setVisibility(View.GONE);
                productChoicesBtn.setVisibility(View.VISIBLE);
            }
        }

        // Fallback when neither the product button nor the footer is visible: the server's extra
        // button takes the slot. An empty url makes a tap do nothing.
        if (productChoicesBtn.getVisibility() == View.GONE && footer.getVisibility() == View.GONE) {
            if (extraButton != null) {
                productChoicesBtn.setText(extraButton.label);
                productChoicesBtn.setOnClickListener(v -> {
                    if (!extraButton.url.isEmpty( )) {
                        configManager.handleUrl(extraButton.url);
                    }
                });
                productChoicesBtn.setVisibility(View.VISIBLE);
            }
        }
        // Last fallback, used when all three buttons are hidden: the server's help button. Its url
        // gets the transaction id as a query parameter, so help becomes help?id=42 and help?lang=x
        // becomes help?lang=x&id=42. The result goes through resolveUrl and opens in a HelpDialog.
        if (productChoicesBtn.getVisibility() == View.GONE && helpButton.getVisibility() == View.GONE && footer.getVisibility() == View.GONE) {
            if (this.helpButton != null) {
                helpButton.setText(this.helpButton.label);
                helpButton.setOnClickListener(v -> {
                    if (!this.helpButton.url.isEmpty( )) {
                        String url = this.helpButton.url;
                        // append the id as another query parameter when the url already has a query
                        if (url.contains("?")) {
                            url += "&id=" + transaction.getId( );
                        } else {
                            url += "?id=" + transaction.getId( );
                        }
                        new HelpDialog(TransactionDetailsActivity.this).showHelpPage(configManager.resolveUrl(url));
                    }
                });
                helpButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds the transaction's toolbar items once both the menu and the transaction exist: from
     * populateView or from onCreateOptionsMenu, whichever runs last.
     */
    private void populateMenu() {
        if (menu == null || transaction == null) {
            return;
        }
        // On a MenuBuilder, icons are also shown for items kept in the overflow, so the PDF entry
        // shows its download icon there.
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        // A null or empty pdf_url adds no PDF item; a tap hands the url to the config's URL
        // handler.
        if (transaction.getPdfUrl( ) != null && !transaction.getPdfUrl( ).isEmpty( )) {
            MenuItem pdf = menu.add(getString(R.string.download_pdf));
            pdf.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            pdf.setIcon(R.drawable.ic_baseline_download_24);
            pdf.setOnMenuItemClickListener(menuItem -> {
                configManager.handleUrl(transaction.getPdfUrl( ));
                return true;
            });
        }
        // Re-ordering fetches the voucher by its id and passes the reply, with the loading dialog
        // to close, to VouchersResponseCallback. isReOrder is true unless the server sent re_order
        // as false.
        if (transaction.isSuccess( ) && transaction.isReOrder( )) {
            MenuItem reOrder = menu.add(getString(R.string.re_order));
            reOrder.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            reOrder.setIcon(R.drawable.ic_trx_re_order);
            reOrder.setOnMenuItemClickListener(menuItem -> {
                LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(context)
                        .setMessage(getString(R.string.please_wait_))
                        .setCancelable(false)
                        .build( );
                dialog.show( );
                Map<String, String> requests = configManager.buildRequestParams( );
                requests.put("requests[vouchers_by_id][id]", String.valueOf(transaction.getVoucherId( )));
                apiClient.request(configManager.buildApiUrl("get"), requests, new VouchersResponseCallback(TransactionDetailsActivity.this, dialog));
                return true;
            });
        }
        // Unpaid transactions offer cancelling. Successful ones get share and print, except PPOB
        // payments and vouchers whose name starts with cek in any letter case. Transactions in any
        // other state get neither.
        if (transaction.isWaitingPayment( )) {
            MenuItem cancel = menu.add(getString(R.string.cancel_transaction));
            cancel.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            cancel.setOnMenuItemClickListener(menuItem -> {
                confirmCancelTransaction( );
                return true;
            });
        } else if (transaction.isSuccess( ) && ppobProduct == null && !transaction.getVoucherName( ).toLowerCase( ).startsWith("cek")) {
            MenuItem share = menu.add(getString(R.string.share));
            share.setIcon(R.drawable.ic_share_white_24dp);
            share.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setOnMenuItemClickListener(menuItem -> {
                // permissionAction 2 routes the launcher's answer to showShareDialog.
                permissionAction = 2;
                permissionLauncher.launch(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE});
                return true;
            });
            MenuItem print = menu.add(getString(R.string.print));
            print.setIcon(R.drawable.ic_print_white_24dp);
            print.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            print.setOnMenuItemClickListener(menuItem -> {
                showPrinterDialog( );
                return true;
            });
        }
    }

    /**
     * Inflates the shipping card and appends it to the details container. It needs the origin,
     * destination and courier, which parseTransactionDetails always sets together from the
     * shipping object.
     */
    private void showShippingDetails() {
        View details = View.inflate(context, R.layout.transaction_details_with_shipping, null);
        String shippingFrom = transaction.getShippingFrom( ).getCity( ) + " - " + transaction.getShippingFrom( ).getProvince( );
        TextView sFrom = details.findViewById(R.id.shippingFrom);
        sFrom.setText(shippingFrom);
        TextView courier = details.findViewById(R.id.courierName);
        courier.setText(transaction.getCourier( ).getName( ));
        TextView shippingAmount = details.findViewById(R.id.shippingAmount);
        shippingAmount.setText(transaction.getCourier( ).getCost( ));
        TextView etd = details.findViewById(R.id.etd);
        etd.setText(getString(R.string.estimation_).replace("{EST}", transaction.getCourier( ).getEtd( )));
        TextView awb = details.findViewById(R.id.awbNumber);
        awb.setText(transaction.getAwbNumber( ));
        TextView status = details.findViewById(R.id.status);
        // The delivery status is shown with underscores turned into spaces and in upper case, so
        // in_transit reads IN TRANSIT.
        status.setText(transaction.getDeliveryStatus( ).replace("_", " ").toUpperCase( ));
        details.findViewById(R.id.viewStatus).setOnClickListener(v -> {
            showDeliveryStatus( );
        });
        TextView receiver = details.findViewById(R.id.shippingReceiver);
        receiver.setText(transaction.getShippingTo( ).getName( ));
        TextView phone = details.findViewById(R.id.shippingPhone);
        phone.setText(transaction.getShippingTo( ).getPhone( ));
        TextView address = details.findViewById(R.id.shippingAddress);
        String addressText = transaction.getShippingTo( ).getAddress( ) + " " + transaction.getShippingTo( ).getCity( ) + " - " + transaction.getShippingTo( ).getProvince( ) + " " + transaction.getShippingTo( ).getPostalCode( );
        address.setText(addressText);
        detailsLayout.addView(details);
    }

    private void showDeliveryStatus() {
        final View view = View.inflate(context, R.layout.delivery_status_dialog, null);
        WebView webView = view.findViewById(R.id.webView);
        // Returning true stops the WebView from navigating: a link tapped inside the status page
        // loads nothing.
        webView.setWebViewClient(new WebViewClient( ) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        configManager.configureWebView(this, webView);
        // The tracking path is built from the transaction id and the awb number, then turned into
        // a full url by the config.
        String url = configManager.buildUrl("status-pengiriman" + "/trx" + "/" + transaction.getId( ) + "/" + transaction.getAwbNumber( ));

        webView.loadUrl(url);

        createBottomSheet(view).show();
    }

    /**
     * Posts the confirmation to this method's payment url for this transaction, asking for JSON.
     * code is the typed captcha, and field and value are the pair decoded from the server's
     * captcha token. All three are null for the banks confirmed without a captcha, and then none
     * of them is added to the request.
     */
    private void confirmPayment(String code, String field, String value) {
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build( );
        dialog.show( );
        Map<String, String> requests = configManager.buildRequestParams( );
        if (code != null) {
            requests.put("captcha", code);
        }
        if (field != null && value != null) {
            requests.put(field, value);
        }
        apiClient.request(configManager.buildUrl("/payment/" + transaction.getPaymentId( ) + "/trx/" + transaction.getId( ) + "?format=json"), requests, new ApiRequester.ApiCallback( ) {
            public void onSuccess(String response) {
                dialog.dismiss( );
                try {
                    JSONObject res = new JSONObject(response);
                    boolean success = res.getBoolean("success");
                    // A confirmed payment restarts the screen without the data extra, so fresh
                    // details are loaded by id and the new status shows.
                    if (success) {
                        startActivity(getIntent( ).putExtra("data", (String) null));
                        finish( );
                        return;
                    }
                } catch (JSONException e) {
                }
                // Any other outcome, including success false or a reply that is not valid JSON,
                // records the attempt time and locks the button for 30 seconds. populateView
                // resumes that same window when the screen is reopened.
                configManager.setLastConfirmPayment(System.currentTimeMillis( ) / 1000L);
                startPaymentCountdown(30);
                AppToast.makeToast(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, AppToast.TYPE_INFO).show( );
            }

            // A failed request is treated like an unconfirmed payment: same timestamp, same
            // 30-second lock, same info toast.
            public void onError(String response) {
                dialog.dismiss( );
                configManager.setLastConfirmPayment(System.currentTimeMillis( ) / 1000L);
                startPaymentCountdown(30);
                AppToast.makeToast(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, AppToast.TYPE_INFO).show( );
            }
        });
    }

    /**
     * Formats the first argument minus the second. setupPriceInput passes the typed value first
     * and the cost second, so the result is the margin above cost: 12500 and 10000 give a
     * formatted 2500.
     */
    private String formatDifference(long price, long sellingPrice) {
        return configManager.formatCurrency(price - sellingPrice);
    }
    
    /**
     * Turns a price field into a live-formatted amount checked against the cost. The
     * TextInputLayout is two parents up, the standard nesting around a TextInputEditText, so the
     * cast depends on the layout keeping that structure. After each edit, the digits are
     * reformatted, the cursor moves to the end, and the field shows either an error for a value
     * below cost or a helper line of cost plus margin equals total.
     */
    private void setupPriceInput(TextInputEditText field) {
        TextInputLayout layout = (TextInputLayout) field.getParent( ).getParent( );
        layout.setHelperTextEnabled(true);
        field.addTextChangedListener(new TextWatcher( ) {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The input type is reset to numeric before and during each change, and again
                // after reformatting, so the keyboard stays numeric.
                field.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                field.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // to prevent infinite loop
                field.removeTextChangedListener(this);

                // Digits are extracted before parsing, so formatted text such as 12.500 reads back
                // as 12500. Text with no digits, or too long to fit a long, throws
                // NumberFormatException and is left as typed without a helper or error update.
                if (s.length( ) > 0) {
                    try {
                        long value = Long.parseLong(s.toString( ).replaceAll("\\D", ""));
                        field.setText(configManager.formatCurrency(value).replaceFirst("Rp", ""));
                        // to place the cursor at the end of text
                        field.setSelection(Objects.requireNonNull(field.getText( )).length( ));
                        // With a cost of 10000, typing 9000 shows the minimum-price error and
                        // hides the helper. Typing 12500 shows the helper with cost 10000, margin
                        // 2500 and total 12500, each formatted by formatCurrency with its Rp
                        // removed. A value equal to the cost passes, with a zero margin.
                        if (value < price) {
                            // hide helper text
                            layout.setHelperTextEnabled(false);
                            layout.setError("Harga jual harus lebih besar dari " + configManager.formatCurrency(price));
                            layout.setErrorEnabled(true);
                        } else {
                            // enable helper text
                            layout.setHelperTextEnabled(true);
                            layout.setErrorEnabled(false);
                            String priceStr = configManager.formatCurrency(price).replaceFirst("Rp", "");
                            String res = "Harga jual: " + priceStr + " + ";
                            
                            String diff = formatDifference(value, price).replaceFirst("Rp", "");
                            res += diff;
                            
                            String totalPriceStr = configManager.formatCurrency(value).replaceFirst("Rp", "");
                            res += " = " + totalPriceStr;
                            layout.setHelperText(res);
                        }
                    } catch (NumberFormatException nfe) {
                    }
                }

                field.addTextChangedListener(this);
                field.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        });
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The layout draws the Rp prefix, which is why every amount written into the field has Rp
        // stripped.
        layout.setPrefixText("Rp");
        // This runs after the watcher is attached, so the initial selling price is reformatted by
        // it and loses its Rp like any typed value.
        field.setText(configManager.formatCurrency(sellingPrice));
    }

    /**
     * Builds a checkout dialog for the given PPOB product without showing it. The dialog is
     * prefilled with the transaction's phone; an empty customer id is passed as null rather than
     * as an empty string.
     */
    final CheckoutDialog createPpobPaymentDialog(Voucher ppobProduct) {
        CheckoutDialog dialog = new CheckoutDialog(TransactionDetailsActivity.this);
        dialog.setProduct(ppobProduct);
        dialog.setPrefillPhone(transaction.getPhone( ));
        dialog.setPrefillCustomerId(!transaction.getCustomerId( ).isEmpty( ) ? transaction.getCustomerId( ) : null);
        dialog.setCallback(new ContactPickerCheckoutCallback(TransactionDetailsActivity.this));
        return dialog;
    }
    
    private void showHelpDialog() {
        // For the host compared here, help always opens the contact screen with the transaction
        // attached, and no dialog is built.
        if (configManager.getHost( ).equals("shop-beta.example")) {
            Intent intent = new Intent(context, ContactUsActivity.class);
            intent.putExtra("transaction", transaction);
            startActivity(intent);
            return;
        }

        View view = View.inflate(context, R.layout.transaction_help_dialog, null);
        LinearLayout layout = view.findViewById(R.id.content);

        // A non-empty help_trx_messages config array replaces the four fixed options with one row
        // per message; a row whose entry cannot be read as a string is skipped.
        JSONArray names = (JSONArray) configManager.getAppConfig("help_trx_messages", new JSONArray( ));
        AlertBuilder builder = new AlertBuilder(context);
        builder.setView(view);
        final AlertDialog dialog = builder.create( );
        if (names.length( ) > 0) {
            layout.removeAllViews( );
            for (int i = 0; i < names.length( ); i++) {
                View itemView = View.inflate(context, R.layout.transaction_help_dialog_custom_list, null);
                try {
                    String str = names.getString(i);
                    TextView textView = itemView.findViewById(R.id.text);
                    textView.setText(str);
                    // With a wa_cs number configured, tapping a message opens a wa.me chat. The
                    // text is prefilled with the transaction's id, voucher, customer id, phone,
                    // status, date and the chosen message, URL-encoded as UTF-8. Without a number,
                    // the message is sent as a complaint through the API instead.
                    itemView.findViewById(R.id.layout).setOnClickListener(v -> {
                        String waCs = (String) configManager.getAppConfig("wa_cs", "");
                        if (!waCs.isEmpty( )) {
                            try {
                                String message = "Komplain Transaksi" +
                                        "\n\n" +
                                        "ID TRX: " + transaction.getId( ) + "\n" +
                                        "Nominal Voucher: " + transaction.getVoucherName( ) + "\n" +
                                        "Nominal/ID Plgn: " + transaction.getCustomerId( ) + "\n" +
                                        "Nomor HP: " + transaction.getPhone( ) + "\n" +
                                        "Status: " + transaction.getStatus( ) + "\n" +
                                        "Tanggal: " + transaction.getDate( ) + "\n" +
                                        "\n" +
                                        str;
                                // UTF-8 is a charset every Java platform must support, so the
                                // encoding catch below is not expected to run.
                                configManager.handleUrl("https://wa.me/" + waCs + "?text=" + URLEncoder.encode(message, StandardCharsets.UTF_8.name( )));
                            } catch (UnsupportedEncodingException encodingException) {
                            }
                        } else {
                            dialog.dismiss( );
                            sendComplaint(str);
                        }
                        dialog.dismiss( );
                    });
                    layout.addView(itemView);
                } catch (JSONException e) {
                }
            }
        } else {
            // Fixed options: the first two open the payment help form with different messages, the
            // third files a complaint and is enabled only for successful transactions, and the
            // fourth opens the contact screen with the transaction.
            view.findViewById(R.id.help1).setOnClickListener(v -> {
                dialog.dismiss( );
                showPaymentHelpDialog(getString(R.string.transaction_help1));
            });
            view.findViewById(R.id.help2).setOnClickListener(v -> {
                dialog.dismiss( );
                showPaymentHelpDialog(getString(R.string.transaction_help2));
            });
            View complaintOption = view.findViewById(R.id.help3);
            if (transaction.isSuccess( )) {
                complaintOption.setOnClickListener(v -> {
                    dialog.dismiss( );
                    sendComplaint(getResources( ).getString(R.string.transaction_help3));
                });
            } else {
                complaintOption.setEnabled(false);
            }
            view.findViewById(R.id.help4).setOnClickListener(v -> {
                dialog.dismiss( );
                Intent intent = new Intent(context, ContactUsActivity.class);
                intent.putExtra("transaction", transaction);
                startActivity(intent);
            });
        }
        // button
        dialog.setOnShowListener(dialogInterface -> {
            view.findViewById(R.id.close).setOnClickListener(v -> dialog.dismiss( ));
        });

        dialog.show( );
    }

    /**
     * Lets the user report a transfer. Bank, account name, account number, amount and date are
     * collected and sent as one feedback message. At most one feedback is accepted per 120
     * seconds: if the last one was sent less than two minutes ago, only a warning toast shows.
     */
    private void showPaymentHelpDialog(String message) {
        if (configManager.getLastSendFeedback( ) > System.currentTimeMillis( ) / 1000L - 120) {
            AppToast.makeToast(context, getString(R.string.send_feedback_notice), Toast.LENGTH_LONG, AppToast.TYPE_WARNING).show( );
            return;
        }

        View view = View.inflate(context, R.layout.payment_help_dialog, null);

        TextView paymentHelpMessage = view.findViewById(R.id.message);
        paymentHelpMessage.setText(message);

        AutoCompleteTextView bank = view.findViewById(R.id.bankName);
        TextInputEditText name = view.findViewById(R.id.accountName);
        TextInputEditText account = view.findViewById(R.id.accountNumber);
        TextInputEditText amount = view.findViewById(R.id.amount);
        TextInputEditText date = view.findViewById(R.id.date);
        MaterialButton button = view.findViewById(R.id.button);

        ArrayAdapter<String> adapter;
        String[] banks = new String[] {"BANK BRI", "BANK MANDIRI", "BANK BCA", "BANK BNI", "BANK BTN", "BANK CIMB NIAGA", "BANK OCBC NISP", "BANK MAYBANK", "BANK DANAMON", "BANK PERMATA", "BANK BJB", "BANK HSBC", "BANK DBS", "BANK BUKOPIN", "BANK MAYAPADA", "BANK MEGA"};
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, banks);
        bank.setAdapter(adapter);
        // TYPE_NULL keeps the keyboard from opening. Focusing the field opens a calendar instead,
        // with today as its latest selectable day.
        date.setInputType(InputType.TYPE_NULL);

        date.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                CalendarView calendarView = new CalendarView(context);
                calendarView.setMaxDate(Calendar.getInstance( ).getTimeInMillis( ));
                AlertBuilder alertBuilder = new AlertBuilder(context);
                alertBuilder.setTitle(R.string.transfer_date);
                alertBuilder.setView(calendarView);
                // Dismissing the calendar clears the field's focus, so focusing it again reopens
                // the calendar.
                alertBuilder.setOnDismissListener(dialog -> {
                    date.clearFocus( );
                });
                final AlertDialog dialog = alertBuilder.create( );
                dialog.setOnShowListener(dateDialog -> {
                    // when date is changed
                    calendarView.setOnDateChangeListener((calendar, year, month, dayOfMonth) -> {
                        // CalendarView months are zero-based, hence the + 1. Day and month get a
                        // leading zero when they have one digit, so day 5 of month index 2 becomes
                        // 05-03 followed by a dash and the year.
                        String d = String.valueOf(dayOfMonth);
                        String m = String.valueOf(month + 1);
                        String y = String.valueOf(year);
                        if (d.length( ) == 1) {
                            d = "0" + d;
                        }
                        if (m.length( ) == 1) {
                            m = "0" + m;
                        }
                        date.setText(d + "-" + m + "-" + y);
                        dateDialog.dismiss( );
                    });
                });
                dialog.show( );
            }
        });
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(view);
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                // The peek height is set to the form's own height, so the whole form shows without
                // dragging the sheet up.
                behavior.setPeekHeight(view.getHeight( ));
            }
            view.findViewById(R.id.close).setOnClickListener(v -> {
                bottomSheetDialog.dismiss( );
            });
            button.setOnClickListener(v -> {
                // The message joins the transaction id, the help text and every field with |
                // separators. invoice_id is sent as 0, as in sendComplaint, and the reply is
                // handled by SaveTimestampCallback together with the loading dialog and this
                // sheet.
                String msg = "Komplain Transaksi ID: " + transaction.getId( ) + " > " + message +
                        " | BANK: " + bank.getText( ).toString( ) +
                        " | NAMA: " + Objects.requireNonNull(name.getText( )) +
                        " | NO. REK: " + Objects.requireNonNull(account.getText( )) +
                        " | JUMLAH: " + Objects.requireNonNull(amount.getText( )) +
                        " | TANGGAL: " + Objects.requireNonNull(date.getText( ));
                LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                        .setMessage(getString(R.string.processing))
                        .setCancelable(false)
                        .build( );
                loadingDialog.show( );
                Map<String, String> requests = configManager.buildRequestParams( );
                requests.put("message", msg);
                requests.put("invoice_id", "0");
                apiClient.request(configManager.buildApiUrl("send-feedback"), requests, new SaveTimestampCallback(this, loadingDialog, dialogInterface));
            });
        });
        dialog.show( );
    }


    /**
     * Wraps a view in a bottom sheet whose peek height equals the view's height and whose close
     * button dismisses it. The view must contain an element with id close; the show listener looks
     * it up without a null check.
     */
    private BottomSheetDialog createBottomSheet(final View view) {
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(view);
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setPeekHeight(view.getHeight( ));
            }
            view.findViewById(R.id.close).setOnClickListener(v -> {
                bottomSheetDialog.dismiss( );
            });
        });
        return dialog;
    }

    /**
     * Sends a complaint about this transaction as feedback, with invoice_id 0. Only a successful
     * reply records the send time, which starts the 120-second wait checked by
     * showPaymentHelpDialog. A failed or unreadable reply shows an error dialog instead.
     */
    private void sendComplaint(String message) {
        String msg = "Komplain Transaksi ID: " + transaction.getId( ) + " > " + message;
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build( );
        dialog.show( );
        Map<String, String> requests = configManager.buildRequestParams( );
        requests.put("message", msg);
        requests.put("invoice_id", "0");
        apiClient.request(configManager.buildApiUrl("send-feedback"), requests, new ApiRequester.ApiCallback( ) {
            public void onSuccess(String response) {
                dialog.dismiss( );
                try {
                    JSONObject res = new JSONObject(response);
                    boolean success = res.getBoolean("success");
                    if (success) {
                        configManager.setLastSendFeedback(System.currentTimeMillis( ) / 1000L);
                        AppToast.makeToast(context, res.getString("message"), Toast.LENGTH_LONG, AppToast.TYPE_SUCCESS).show( );
                        return;
                    }
                    ErrorDialogs.showError(context, res.getString("message"), false);
                } catch (JSONException e) {
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage( )), false);
                }
            }

            public void onError(String response) {
                dialog.dismiss( );
                ErrorDialogs.showError(context, response, false);
            }
        });
    }

    /**
     * Matches by hardware address, not by name; an empty list gives false.
     */
    final boolean containsDevice(ArrayList<BluetoothDevice> list, String address) {
        for (BluetoothDevice device : list) {
            if (device.getAddress( ).equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the stored payment list has an entry with this id that is also confirmable.
     * The list is the one parseTransactionDetails saves just before populateView runs, and an
     * empty list gives false.
     */
    private boolean hasPaymentMethod(String method) {
        ArrayList paymentMethods = configManager.getPayments( );
        for (int i = 0; i < paymentMethods.size( ); i++) {
            if (((PaymentMethod) paymentMethods.get(i)).getId( ).equals(method) && ((PaymentMethod) paymentMethods.get(i)).isConfirmable( )) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a readable product name without repeating parts, comparing case-insensitively.
     * Voucher Pack 5 with provider Net becomes Net Pack 5, and a product named Data that is not
     * already in that text makes it Data Net Pack 5. A voucher name that already contains the
     * provider name is used alone before the product check.
     */
    private String buildProductName() {
        String productName;
        if (!transaction.getVoucherName( ).toLowerCase( ).contains(transaction.getProviderName( ).toLowerCase( ))) {
            productName = transaction.getProviderName( ) + " " + transaction.getVoucherName( );
        } else {
            productName = transaction.getVoucherName( );
        }
        if (!productName.toLowerCase( ).contains(transaction.getProductName( ).toLowerCase( ))) {
            productName = transaction.getProductName( ) + " " + productName;
        }
        return productName;
    }

    /**
     * Default rows for orders without shipping and without content_details. The customer id row
     * appears only when the id is non-empty and is labelled by the product. Success adds the
     * serial number if there is one; any other status adds status info if there is any. The last
     * row's value {HARGA} is a placeholder, not a price.
     */
    private ArrayList buildSummaryRows() {
        ArrayList list = new ArrayList( );
        list.add(new DetailItem( ).setLabel(getString(R.string.date)).setValue(transaction.getDate( )));
        list.add(new DetailItem( ).setLabel(getString(R.string.transaction_id)).setValue(String.valueOf(transaction.getId( ))));
        String productName = buildProductName( );
        list.add(new DetailItem( ).setLabel(getString(R.string.product)).setValue(productName));
        if (!transaction.getCustomerId( ).isEmpty( )) {
            list.add(new DetailItem( ).setLabel(product.getCustomerIdLabel( )).setValue(transaction.getCustomerId( )));
        }
        list.add(new DetailItem( ).setLabel(getString(R.string.phone_number)).setValue(transaction.getPhone( )));
        list.add(new DetailItem( ).setLabel(getString(R.string.payment)).setValue(transaction.getPaymentName( )));
        list.add(new DetailItem( ).setLabel(getString(R.string.status)).setValue(transaction.getStatus( )));
        if (transaction.isSuccess( )) {
            if (!transaction.getSerialNumber( ).isEmpty( )) {
                list.add(new DetailItem( ).setLabel(getString(R.string.sn_ref)).setValue(transaction.getSerialNumber( )));
            }
        } else {
            if (transaction.getStatusInfo( ) != null && !transaction.getStatusInfo( ).isEmpty( )) {
                list.add(new DetailItem( ).setLabel(getString(R.string.status_info)).setValue(transaction.getStatusInfo( )));
            }
        }
        list.add(new DetailItem( ).setLabel(getString(R.string.price)).setValue("{HARGA}"));
        return list;
    }

    /**
     * Default rows for shipping orders: date, id, voucher, weight, unit price from
     * original_amount, quantity, payment, and the total from price_str.
     */
    private ArrayList buildProductRows() {
        ArrayList list = new ArrayList( );
        list.add(new DetailItem( ).setLabel(getString(R.string.date)).setValue(transaction.getDate( )));
        list.add(new DetailItem( ).setLabel(getString(R.string.transaction_id)).setValue(String.valueOf(transaction.getId( ))));
        list.add(new DetailItem( ).setLabel(getString(R.string.product)).setValue(transaction.getVoucherName( )));
        list.add(new DetailItem( ).setLabel(getString(R.string.weight)).setValue(transaction.getWeight( )));
        list.add(new DetailItem( ).setLabel(getString(R.string.price)).setValue(transaction.getOriginalAmount( )));
        list.add(new DetailItem( ).setLabel(getString(R.string.quantity)).setValue(String.valueOf(transaction.getQuantity( ))));
        list.add(new DetailItem( ).setLabel(getString(R.string.payment)).setValue(transaction.getPaymentName( )));
        list.add(new DetailItem( ).setLabel(getString(R.string.total_amount)).setValue(transaction.getPriceText( )));
        return list;
    }

    /**
     * Clears any PPOB product left from earlier data, so only the fresh response can set it. The
     * fetched text goes through parseTransactionDetails; an error shows its message and leaves the
     * screen.
     */
    private void loadTransaction(int id) {
        ppobProduct = null;
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build( );
        dialog.show( );
        configManager.fetchRequests(apiClient, id, new ApiRequester.ApiCallback( ) {
            public void onSuccess(String response) {
                dialog.dismiss( );
                parseTransactionDetails(response);
            }

            public void onError(String response) {
                dialog.dismiss( );
                AppToast.makeToast(context, response, Toast.LENGTH_LONG, AppToast.TYPE_ERROR).show( );
                onBackPressed( );
            }
        });
    }

    /**
     * Runs from the Timer's background thread every five seconds. Only the is_in_process flag is
     * read from the reply; a JSON error or failed request is ignored and the next tick tries
     * again.
     */
    private void pollTransactionStatus(int trxId) {
        if (fetching) {
            return;
        }
        fetching = true;
        Map<String, String> requests = configManager.buildRequestParams( );
        requests.put("requests[transaction_details][id]", String.valueOf(trxId));
        apiClient.request(configManager.buildApiUrl("get"), requests, new ApiRequester.ApiCallback( ) {
            @Override
            public void onSuccess(String response) {
                // Cleared before any early return, so every reply, including one that arrives
                // after back, lets the next tick send again.
                fetching = false;
                // Back clears the transaction, so a reply that lands after it has nothing to update.
                if (transaction == null) return;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        jsonObject = jsonObject.getJSONObject("transaction_details");
                        if (jsonObject.getBoolean("success")) {
                            jsonObject = jsonObject.getJSONObject("results");
                            boolean inProcess = jsonObject.getBoolean("is_in_process");
                            transaction.setInProcess(inProcess);
                            // When processing ends, the screen is reopened by id so the final
                            // state is loaded. The statusTimer check makes this happen once: the
                            // first reply that sees the end clears the timer. After
                            // stopStatusPolling has already cleared it, a late reply only updates
                            // the flag.
                            if (!transaction.isInProcess( )) {
                                if (statusTimer != null) {
                                    statusTimer.cancel( );
                                    statusTimer = null;
                                    Intent intent = new Intent(context, TransactionDetailsActivity.class);
                                    intent.putExtra("id", transaction.getId( ));
                                    startActivity(intent);
                                    finish( );
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(String response) {
                // Clearing the flag on failure too keeps a single failed request from blocking
                // every later tick.
                fetching = false;
            }
        });
    }
    
    /**
     * Reads the combined response: account, transaction details, testimonial, payments and
     * optional extras. Required keys are read with get methods that throw JSONException when
     * missing, and any such error shows its message and leaves the screen. Optional keys are
     * checked with has first. On success it ends by building the view and, for an in-process
     * transaction, starting the status poll.
     */
    private void parseTransactionDetails(String response) {
        try {
            JSONObject root = new JSONObject(response);
            if (root.getBoolean("success")) {
                // recaptcha_key and account are required at the root even when the transaction
                // part later reports failure.
                recaptchaKey = root.getJSONObject("recaptcha_key").getString("result");
                JSONObject accountJson = root.getJSONObject("account").getJSONObject("results");
                account = new Account( );
                account.setId(accountJson.getInt("id"));
                account.setUsername(accountJson.getString("username"));
                account.setName(accountJson.getString("name"));
                account.setEmail(accountJson.getString("email"));
                account.setPhone(accountJson.getString("phone"));
                account.setBalance(accountJson.getInt("balance"));
                account.setBalanceText(accountJson.getString("balance_str"));

                JSONObject details = root.getJSONObject("transaction_details");
                if (details.getBoolean("success")) {
                    // print_logo is read only after the transaction part succeeded; without it,
                    // printLogo keeps its default of true.
                    if (root.has("print_logo")) {
                        printLogo = root.getJSONObject("print_logo").getBoolean("result");
                    }
                    JSONObject jsonObject = details.getJSONObject("results");
                    JSONObject payment = jsonObject.getJSONObject("payment");
                    JSONObject product = jsonObject.getJSONObject("product");
                    JSONObject provider = jsonObject.getJSONObject("provider");
                    JSONObject voucher = jsonObject.getJSONObject("voucher");
                    // A non-empty redirect_url is handed to the config's URL handler and this
                    // screen is finished.
                    if (jsonObject.has("redirect_url") && !jsonObject.getString("redirect_url").isEmpty( )) {
                        configManager.handleUrl(jsonObject.getString("redirect_url"));
                        finish( );
                    }
                    if (jsonObject.has("help_button")) {
                        helpButton = new ButtonInfo( );
                        helpButton.label = jsonObject.getJSONObject("help_button").getString("text");
                        helpButton.url = jsonObject.getJSONObject("help_button").getString("url");
                    }
                    if (jsonObject.has("button")) {
                        extraButton = new ButtonInfo( );
                        // button is an array read as the label at index 0 and the url at index 1.
                        extraButton.label = jsonObject.getJSONArray("button").getString(0);
                        extraButton.url = jsonObject.getJSONArray("button").getString(1);
                    }
                    if (jsonObject.has("product_choices")) {
                        // A product choices object with an empty items array creates no dialog, so
                        // populateView leaves that button alone.
                        if (jsonObject.getJSONObject("product_choices").getJSONArray("items").length( ) > 0) {
                            productChoicesDialog = new ProductChoicesDialog(this, jsonObject.getInt("id"), jsonObject.getJSONObject("product_choices"));
                        }
                    }
                    JSONObject testimonialJson = root.getJSONObject("testimonial");
                    // The testimonial is kept only when results is a JSON object. Any other value
                    // leaves the field null, so the success footer offers the form to write one.
                    if (testimonialJson.getBoolean("success") && root.getJSONObject("testimonial").get("results") instanceof JSONObject) {
                        testimonialJson = root.getJSONObject("testimonial").getJSONObject("results");
                        testimonial = new Testimonial( );
                        testimonial.setId(testimonialJson.getInt("id"));
                        testimonial.setName(testimonialJson.getString("name"));
                        testimonial.setPhone(testimonialJson.getString("phone"));
                        testimonial.setPublished(testimonialJson.getBoolean("is_published"));
                        testimonial.setMessage(testimonialJson.getString("message"));
                        testimonial.setTimestamp(testimonialJson.getInt("timestamp"));
                        testimonial.setDate(testimonialJson.getString("date"));
                    }
                    // The product id must match a product the config knows. Otherwise the screen
                    // closes, since customer id labels in the rows and the receipt come from that
                    // product.
                    this.product = configManager.getProduct(product.getString("id"));
                    if (this.product == null) {
                        AppToast.makeToast(context, getString(R.string.error), Toast.LENGTH_LONG, AppToast.TYPE_ERROR).show( );
                        onBackPressed( );
                        return;
                    }
                    long income = 0;
                    // Numeric price and income are used when both keys exist. Otherwise the cost
                    // is parsed from the digits of price_str and income stays 0, so Rp 12.500
                    // gives 12500.
                    if (jsonObject.has("price") && jsonObject.has("income")) {
                        price = jsonObject.getLong("price");
                        income = jsonObject.getLong("income");
                    } else {
                        price = Long.parseLong(jsonObject.getString("price_str").replaceAll("\\D", ""));
                    }
                    transaction = new Transaction( );
                    transaction.setId(jsonObject.getInt("id"));
                    // re_order defaults to true when the key is absent.
                    transaction.setReOrder(!jsonObject.has("re_order") || jsonObject.getBoolean("re_order"));
                    if (jsonObject.has("pdf_url")) {
                        transaction.setPdfUrl(jsonObject.getString("pdf_url"));
                    }

                    // The selling price is harga_jual when given, else cost plus income: price
                    // 12000 and income 500 give 12500.
                    if (jsonObject.has("harga_jual")) {
                        sellingPrice = jsonObject.getLong("harga_jual");
                    } else {
                        sellingPrice = price + income;
                    }
                    if (jsonObject.has("harga_jual_helper")) {
                        sellingPriceHelper = jsonObject.getString("harga_jual_helper");
                    }
                    if (jsonObject.has("harga_jual_status")) {
                        sellingPriceStatus = jsonObject.getString("harga_jual_status");
                    }
                    if (jsonObject.has("help_url")) {
                        transaction.setHelpUrl(jsonObject.getString("help_url"));
                    }

                    String imageFile = jsonObject.getString("image");
                    // An empty image falls back to an asset named after the product id with a png
                    // extension, built by the config.
                    if (imageFile.isEmpty( )) {
                        String url = configManager.buildUrl("/assets/" + product.getString("id") + ".png");
                        transaction.setImage(url);
                    } else {
                        transaction.setImage(imageFile);
                    }
                    transaction.setProductId(product.getString("id"));
                    transaction.setProductName(product.getString("name"));
                    transaction.setProviderId(provider.getInt("id"));
                    transaction.setProviderName(provider.getString("name"));
                    transaction.setVoucherId(voucher.getInt("id"));
                    transaction.setVoucherName(voucher.getString("name"));
                    transaction.setWeight(jsonObject.getString("weight"));
                    transaction.setPaymentId(payment.getString("id"));
                    transaction.setPaymentLogo(payment.getString("logo"));
                    transaction.setPaymentName(payment.getString("name"));
                    transaction.setCustomerId(jsonObject.getString("customer_id"));
                    transaction.setPhone(jsonObject.getString("phone"));
                    transaction.setQuantity(jsonObject.getInt("quantity"));
                    transaction.setWeight(jsonObject.getString("weight"));
                    transaction.setOriginalAmount(jsonObject.getString("original_amount"));
                    transaction.setPriceText(jsonObject.getString("price_str"));
                    transaction.setDate(jsonObject.getString("date"));
                    transaction.setStatus(jsonObject.getString("status"));
                    transaction.setSerialNumber(jsonObject.getString("sn"));
                    if (jsonObject.has("billing_details")) {
                        transaction.setBillingDetails(jsonObject.getJSONArray("billing_details"));
                    }
                    // status_info takes precedence over gg, and gg over error; with none of them
                    // the status info stays unset.
                    if (jsonObject.has("status_info")) {
                        transaction.setStatusInfo(jsonObject.getString("status_info"));
                    } else if (jsonObject.has("gg")) {
                        transaction.setStatusInfo(jsonObject.getString("gg"));
                    } else if (jsonObject.has("error")) {
                        transaction.setStatusInfo(jsonObject.getString("error"));
                    }
                    transaction.setExpiredTime(jsonObject.getString("expired_time"));
                    transaction.setSuccess(jsonObject.getBoolean("is_success"));
                    transaction.setInProcess(jsonObject.getBoolean("is_in_process"));
                    transaction.setWaitingPayment(jsonObject.getBoolean("is_waiting_payment"));
                    transaction.setRefund(jsonObject.getBoolean("is_refund"));
                    transaction.setExpired(jsonObject.getBoolean("is_expired"));

                    // bank_account feeds the transfer box in populateView; both account and name
                    // are required inside it.
                    if (jsonObject.has("bank_account")) {
                        bankAccount = new androidx.collection.ArrayMap<>( );
                        bankAccount.put("account", jsonObject.getJSONObject("bank_account").getString("account"));
                        bankAccount.put("name", jsonObject.getJSONObject("bank_account").getString("name"));
                    }
                    // The shipping key must be present. Only an object value fills origin,
                    // destination, courier, awb number and delivery status, which mark the order
                    // as shipped for the rows, the receipt and the shipping card.
                    if (jsonObject.get("shipping") instanceof JSONObject) {
                        JSONObject shipping = jsonObject.getJSONObject("shipping");
                        JSONObject from = shipping.getJSONObject("from");
                        Address origin = new Address( );
                        origin.setProvinceId(from.getInt("province_id"));
                        origin.setProvince(from.getString("province"));
                        origin.setCityId(from.getInt("city_id"));
                        origin.setCity(from.getString("city"));
                        transaction.setShippingFrom(origin);
                        JSONObject to = shipping.getJSONObject("to");
                        Address destination = new Address( );
                        destination.setName(to.getString("name"));
                        destination.setPhone(to.getString("phone"));
                        destination.setProvinceId(to.getInt("province_id"));
                        destination.setProvince(to.getString("province"));
                        destination.setCityId(to.getInt("city_id"));
                        destination.setCity(to.getString("city"));
                        destination.setPostalCode(to.getString("postal_code"));
                        destination.setAddress(to.getString("address"));
                        transaction.setShippingTo(destination);
                        JSONObject courierJson = shipping.getJSONObject("courier");
                        Courier courier = new Courier( );
                        courier.setId(courierJson.getString("id"));
                        courier.setName(courierJson.getString("name"));
                        courier.setCost(courierJson.getString("cost"));
                        courier.setEtd(courierJson.getString("etd"));
                        transaction.setCourier(courier);
                        transaction.setAwbNumber(shipping.getString("awb_number"));
                        transaction.setDeliveryStatus(shipping.getString("delivery_status"));
                    }
                    // The PPOB product's description is cached under its id before the Voucher is
                    // built from the same JSON.
                    if (jsonObject.has("ppob_product")) {
                        JSONObject ppobProduct = jsonObject.getJSONObject("ppob_product");
                        Map<String, String> map = new HashMap<String, String>( );
                        map.put(String.valueOf(ppobProduct.getInt("id")), ppobProduct.getString("description"));
                        configManager.saveVoucherDescriptions(map);
                        this.ppobProduct = Voucher.fromJson(context, ppobProduct);
                    }
                    // A server receipt is used as given: each body row is an array whose first two
                    // items are copied into a label and value pair.
                    if (jsonObject.has("receipt")) {
                        JSONObject receiptJson = jsonObject.getJSONObject("receipt");
                        ArrayList items = new ArrayList( );
                        JSONArray itemArray = receiptJson.getJSONArray("body");
                        for (int j = 0; j < itemArray.length( ); j++) {
                            String[] strings = new String[2];
                            JSONArray itemRow = itemArray.getJSONArray(j);
                            strings[0] = itemRow.getString(0);
                            strings[1] = itemRow.getString(1);
                            items.add(strings);
                        }
                        receipt = new Receipt( );
                        receipt.setDate(receiptJson.getString("date"));
                        receipt.setTitle(receiptJson.getString("title"));
                        receipt.setSubtitle(receiptJson.getString("subtitle"));
                        receipt.setItems(items);
                        // An sn array of at least two items supplies the label and the number, and
                        // a third item the print style; otherwise the style is normal. Without
                        // such an array, the label is the token one for token_pln and the serial
                        // one for other products, and the number is the transaction's serial
                        // number.
                        if (receiptJson.has("sn") && receiptJson.get("sn") instanceof JSONArray && receiptJson.getJSONArray("sn").length( ) >= 2) {
                            receipt.setSerialLabel(receiptJson.getJSONArray("sn").getString(0));
                            receipt.setSerialNumber(receiptJson.getJSONArray("sn").getString(1));
                            if (receiptJson.getJSONArray("sn").length( ) == 3) {
                                receipt.setSerialStyle(receiptJson.getJSONArray("sn").getString(2));
                            } else {
                                receipt.setSerialStyle("normal");
                            }
                        } else {
                            String label = transaction.getProductId( ).equals("token_pln") ? getString(R.string._token_) : getString(R.string._serial_number_);
                            receipt.setSerialLabel(label);
                            receipt.setSerialNumber(transaction.getSerialNumber( ));
                            receipt.setSerialStyle("normal");
                        }
                        receipt.setFooter(receiptJson.getString("footer"));
                    } else {
                        // With no server receipt, rows are built here. Receipts without shipping
                        // list id, product, the customer id when it is non-empty and the product
                        // has a label, phone and the {HARGA} price. Shipping receipts list the
                        // unit price, recipient, address, weight, quantity, courier and cost,
                        // ending with a {HARGA} total.
                        ArrayList items = new ArrayList( );
                        items.add(new String[] {getString(R.string.id), String.valueOf(transaction.getId( ))});
                        items.add(new String[] {getString(R.string.product), String.valueOf(transaction.getVoucherName( ))});
                        if (transaction.getShippingFrom( ) == null) {
                            if (!transaction.getCustomerId( ).isEmpty( ) && this.product.getCustomerIdLabel( ) != null) {
                                items.add(new String[] {this.product.getCustomerIdLabel( ), String.valueOf(transaction.getCustomerId( ))});
                            }
                            items.add(new String[] {getString(R.string.phone_number), transaction.getPhone( )});
                            items.add(new String[] {getString(R.string.price), "{HARGA}"});
                        } else {
                            items.add(new String[] {getString(R.string.price), transaction.getOriginalAmount( )});
                            items.add(new String[] {getString(R.string.recipient), transaction.getShippingTo( ).getName( )});
                            items.add(new String[] {getString(R.string.phone_number), transaction.getShippingTo( ).getPhone( )});
                            String address = transaction.getShippingTo( ).getAddress( ) + " " + transaction.getShippingTo( ).getCity( ) + " - " + transaction.getShippingTo( ).getProvince( ) + " " + transaction.getShippingTo( ).getPostalCode( );
                            items.add(new String[] {getString(R.string.address), address});
                            items.add(new String[] {getString(R.string.weight), transaction.getWeight( )});
                            items.add(new String[] {getString(R.string.quantity), String.valueOf(transaction.getQuantity( ))});
                            items.add(new String[] {getString(R.string.delivery_service), transaction.getCourier( ).getName( )});
                            items.add(new String[] {getString(R.string.shipping_amount), transaction.getCourier( ).getCost( )});
                            items.add(new String[] {"Total Pembayaran", "{HARGA}"});
                        }
                        receipt = new Receipt( );
                        receipt.setDate(transaction.getDate( ));
                        receipt.setTitle(getString(R.string.print_header));
                        receipt.setSubtitle("");
                        receipt.setItems(items);
                        // Receipts with shipping get an empty serial number, which makes both
                        // receipt builders skip the serial section.
                        if (transaction.getShippingFrom( ) == null) {
                            if (transaction.isSuccess( ) && !transaction.getSerialNumber( ).isEmpty( )) {
                                receipt.setSerialLabel(getString(R.string._serial_number_));
                            } else {
                                String label = transaction.getProductId( ).equals("token_pln") ? getString(R.string._token_) : getString(R.string._serial_number_);
                                receipt.setSerialLabel(label);
                            }
                            receipt.setSerialNumber(transaction.getSerialNumber( ));
                        } else {
                            receipt.setSerialLabel("");
                            receipt.setSerialNumber("");
                        }
                        receipt.setSerialStyle("normal");
                        receipt.setFooter(getString(R.string.print_footer));
                    }
                    // content_details rows are [label, value] or [label, value, options]. Rows
                    // with only two items get a copy flag map from buildCopyMap. The local
                    // JSONArray named items hides the field inside this block, hence this.items.
                    if (jsonObject.has("content_details") && jsonObject.getJSONArray("content_details").length( ) > 0) {
                        this.items = new ArrayList( );
                        final JSONArray items = jsonObject.getJSONArray("content_details");
                        for (int k = 0; k < items.length( ); k++) {
                            JSONArray item = items.getJSONArray(k);
                            String content = item.getString(1);
                            DetailItem detailItem = new DetailItem( ).setLabel(item.getString(0)).setValue(content);
                            if (item.length( ) > 2) {
                                detailItem.setOptions(item.getJSONObject(2));
                            } else {
                                detailItem.setExtra(buildCopyMap(content.trim( )));
                            }
                            this.items.add(detailItem);
                        }
                    } else if (transaction.getShippingFrom( ) != null) {
                        items = buildProductRows( );
                    } else {
                        items = buildSummaryRows( );
                    }
                    // The payment list is stored before populateView because hasPaymentMethod
                    // reads it there.
                    JSONObject payments = root.getJSONObject("payments");
                    configManager.setPayments(payments.getJSONArray("results"));
                    populateView( );
                    // Polling starts only after the view is built, every 5000 ms after an initial
                    // 5000 ms delay, and is cut off after 3 * 60 * 1000 = 180000 ms.
                    // pollingExpired then stops onResume from restarting it.
                    if (transaction.isInProcess( )) {
                        statusTimer = new Timer( );
                        statusTimer.scheduleAtFixedRate(new TimerTask( ) {
                            @Override
                            public void run() {
                                pollTransactionStatus(transaction.getId( ));
                            }
                        }, 5000, 5000);
                        pollingExpired = false;
                        // The cutoff is a separate delayed task, not the handler field that
                        // onPause clears, so pausing does not cancel it. It stops whichever timer
                        // is current, including one that onResume started.
                        new Handler( ).postDelayed(new Runnable( ) {
                            @Override
                            public void run() {
                                pollingExpired = true;
                                if (statusTimer != null) {
                                    statusTimer.cancel( );
                                    statusTimer.purge( );
                                    statusTimer = null;
                                }
                            }
                        }, 3 * 60 * 1000);
                    }
                    return;
                }
                // Reached when the transaction part reports failure.
                AppToast.makeToast(context, getString(R.string.transaction_not_found), Toast.LENGTH_LONG, AppToast.TYPE_ERROR).show( );
                onBackPressed( );
                return;
            }
            // Reached when the root reports failure; the server's message is shown before going
            // back.
            AppToast.makeToast(context, root.getString("message"), Toast.LENGTH_LONG, AppToast.TYPE_ERROR).show( );
            onBackPressed( );
        } catch (JSONException e) {
            AppToast.makeToast(context, e.getMessage( ), Toast.LENGTH_LONG, AppToast.TYPE_ERROR).show( );
            onBackPressed( );
            return;
        }
    }

    /**
     * Marks a row as copyable only for the host compared here, and only when its value equals the
     * transaction id, phone or customer id; otherwise the map is empty.
     */
    private HashMap buildCopyMap(String content) {
        HashMap extra = new HashMap( );
        if (configManager.getHost( ).equals("shop-alpha.example") && (
                content.equals(String.valueOf(transaction.getId( ))) ||
                content.equals(transaction.getPhone( )) ||
                content.equals(transaction.getCustomerId( )))
        ) {
            extra.put("copy", Boolean.TRUE);
        }
        return extra;
    }

    /**
     * Asks for confirmation first. Only Yes sends the cancel request with the transaction id; the
     * reply and the loading dialog go to NavigateToTransactionsCallback. No does nothing.
     */
    private void confirmCancelTransaction() {
        new AlertBuilder(context)
                .setTitle(getString(R.string.cancel_transaction))
                .setMessage(getString(R.string.cancel_transaction_message))
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                            .setMessage(getString(R.string.processing))
                            .setCancelable(false)
                            .build( );
                    loadingDialog.show( );
                    Map<String, String> requests = configManager.buildRequestParams( );
                    requests.put("id", String.valueOf(transaction.getId( )));
                    apiClient.request(configManager.buildApiUrl("cancel_transaction"), requests, new NavigateToTransactionsCallback(this, loadingDialog));
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                })
                .show( );
    }
    
    /**
     * pendingAction 1 makes the shared launcher start the printer if the user turns Bluetooth on.
     */
    private void requestBluetoothEnable() {
        pendingAction = 1;
        enableBluetoothLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }
    
    /**
     * From Android 12 (API S), connecting and scanning need runtime permissions. If either is
     * missing, both are requested, and the permission launcher calls back here once both are
     * granted. Older versions go straight to the enable prompt.
     */
    final void checkBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissionAction = 1;
                permissionLauncher.launch(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN});
                return;
            }
            requestBluetoothEnable();
        } else {
            requestBluetoothEnable();
        }
    }
    
    /**
     * The printer is created once and reused until the activity releases it; its listener is bound
     * to this activity.
     */
    private void showPrinterDialog() {
        if (printer == null) {
            printer = new BluetoothPrinter( );
            printer.setListener(new PrinterConnectionListener(this));
        }
        printer.start(context);
    }
    
    /**
     * Shows print settings for the given devices. The print_show_form preference, true by default,
     * reveals the paper size, header and footer fields. The price field starts at sellingPrice,
     * and the saved print_device, print_size (default 58mm), print_header and print_footer fill
     * the rest.
     */
    final void showPrinterSelection(ArrayList<BluetoothDevice> devices) {
        View view = View.inflate(context, R.layout.print_share_dialog, null);
        TextInputEditText price = view.findViewById(R.id.price);
        AutoCompleteTextView size = view.findViewById(R.id.paperSize);
        TextInputEditText header = view.findViewById(R.id.header);
        TextInputEditText footer = view.findViewById(R.id.footer);
        if (configManager.getPreferences( ).getBoolean("print_show_form", true)) {
            TextInputLayout sizeLayout = (TextInputLayout) size.getParent( ).getParent( );
            sizeLayout.setVisibility(View.VISIBLE);
            TextInputLayout headerLayout = (TextInputLayout) header.getParent( ).getParent( );
            headerLayout.setVisibility(View.VISIBLE);
            TextInputLayout footerLayout = (TextInputLayout) footer.getParent( ).getParent( );
            footerLayout.setVisibility(View.VISIBLE);
            View scrollView = view.findViewById(R.id.nestedScrollView);
            scrollView.setScrollbarFadingEnabled(false);
        }
        setupPriceInput(price);
        price.setText(String.valueOf(sellingPrice));
        AutoCompleteTextView dropDown = view.findViewById(R.id.devices);
        deviceLayout = (TextInputLayout) dropDown.getParent( ).getParent( );
        deviceLayout.setVisibility(View.VISIBLE);
        deviceProgress = view.findViewById(R.id.progressBar);
        String address = configManager.getPreferences( ).getString("print_device", "");
        String paper = configManager.getPreferences( ).getString("print_size", "58mm");
        String printHeader = configManager.getPreferences( ).getString("print_header", "");
        String printFooter = configManager.getPreferences( ).getString("print_footer", "");
        size.setText(paper);
        size.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, configManager.getPaperSizes( )));
        header.setText(printHeader);
        footer.setText(printFooter);
        final ArrayList<String> items = new ArrayList<String>( );
        // Each device is labelled by its name, or by its address when it has no name. A device
        // already on the open socket is just selected. The saved device is selected and connected,
        // after dropping any other open connection and cancelling a running discovery.
        for (int i = 0; i < devices.size( ); i++) {
            items.add(devices.get(i).getName( ) != null ? devices.get(i).getName( ) : devices.get(i).getAddress( ));
            if (socket != null && socket.isConnected( ) && socket.getRemoteDevice( ).getAddress( ).equals(devices.get(i).getAddress( ))) {
                dropDown.setText(items.get(i));
            } else if (devices.get(i).getAddress( ).equals(address)) {
                dropDown.setText(items.get(i));
                if (socket != null && socket.isConnected( )) {
                    printer.disconnect( );
                }
                if (printer.getAdapter( ).isDiscovering( )) {
                    printer.getAdapter( ).cancelDiscovery( );
                }
                printer.connect(devices.get(i));
            }
        }
        // With no devices the device picker is disabled.
        if (items.isEmpty( )) {
            deviceLayout.setEnabled(false);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, items);
        dropDown.setAdapter(adapter);
        // Picking a device shows the progress bar, resets the adapter with the full list, stops
        // discovery and connects to the device at that position; items and devices share indexes.
        dropDown.setOnItemClickListener((parent, itemView, position, id) -> {
            deviceProgress.setVisibility(View.VISIBLE);
            dropDown.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, items));
            if (printer.getAdapter( ).isDiscovering( )) {
                printer.getAdapter( ).cancelDiscovery( );
            }
            printer.connect(devices.get(position));
        });
        AlertBuilder builder = new AlertBuilder(context);
        builder.setCancelable(false);
        builder.setView(view);
        // Search and Print are added with no click handler here. The dialog and its fields are
        // handed to PrintSettingsDialogListener when the dialog shows.
        builder.setNeutralButton(R.string.search2, null);
        // Cancelling drops deviceLayout and stops any running discovery.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            this.deviceLayout = null;
            if (printer.getAdapter( ).isDiscovering( )) {
                printer.getAdapter( ).cancelDiscovery( );
            }
        });
        builder.setPositiveButton(R.string.print, null);
        final AlertDialog dialog = builder.create( );
        dialog.setOnShowListener(new PrintSettingsDialogListener(this, items, dropDown, view, dialog, devices, price, size, header, footer));
        dialog.show( );
    }
    
    /**
     * Does nothing without a socket. Writes to a Bluetooth socket can block, so the receipt is
     * built and sent on a new thread. The paper-size preference picks the layout: 58mm for that
     * exact value, the 80mm layout for anything else.
     */
    final void printReceipt() {
        // check connection
        if (socket != null) {
            new Thread( ) {
                public void run() {
                    String paper = configManager.getPreferences( ).getString("print_size", "58mm");
                    if (paper.equals("58mm")) {
                        printThermal58(configManager.getPreferences( ).getString("print_header", ""), configManager.getPreferences( ).getString("print_footer", ""));
                    } else {
                        printThermal80(configManager.getPreferences( ).getString("print_header", ""), configManager.getPreferences( ).getString("print_footer", ""));
                    }
                }
            }.start( );
        }
    }
    
    /**
     * Sends an optional logo, then the receipt text, two blank lines and a left-align command. It
     * runs off the UI thread, so toasts, preference edits and printer restarts go through
     * runOnUiThread.
     */
    private void printThermal58(String header, String footer) {
        try {
            OutputStream os = socket.getOutputStream( );
            if (configManager.getPreferences( ).getBoolean("print_use_logo", false)) {
                Bitmap bmp = configManager.getLogo(1);
                if (bmp != null) {
                    bmp = ImageEncoder.resize(bmp, 66);
                    bmp = ImageEncoder.adjust(bmp, 20);
                    // A logo that cannot be encoded or written is removed from preferences along
                    // with print_use_logo, so later prints go without it; the text below still
                    // prints.
                    try {
                        os.write(ImageEncoder.toBytes(bmp));
                    } catch (Exception ex) {
                        runOnUiThread(( ) -> {
                            // delete the logo
                            configManager.getPreferences( ).edit( ).remove("logo").remove("print_use_logo").apply( );
                            AppToast.makeToast(context, "Logo tidak dapat dicetak!", Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show( );
                        });
                    }
                }
            }
            os.write(buildReceipt58Text(header, footer).getBytes( ));
            os.write("\n\n".getBytes( ));
            os.write(PrinterCommands.ALIGN_LEFT);
        } catch (final IOException e) {
            runOnUiThread(( ) -> {
                printer.disconnect( );
                printer.release( );
                printer.start(context);
                AppToast.makeToast(context, e.getMessage( ), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show( );
            });
        }
    }

    /**
     * Lays out the 58mm receipt as PrinterCommands mixed with text. The order is: the header or
     * the upper-case username, the date, a double-height title and optional subtitle, the rows,
     * the optional serial section, the receipt footer, the user's footer if any, and a closing
     * dash line.
     */
    private String buildReceipt58Text(String header, String footer) {
        StringBuilder bill = new StringBuilder( );
        bill.append(new String(PrinterCommands.ALIGN_CENTER));
        bill.append("\n");
        bill.append(new String(PrinterCommands.ALIGN_LEFT));
        if (header.isEmpty( )) {
            bill.append(BluetoothPrinter.formatLine(account.getUsername( ).toUpperCase( )));
        } else {
            bill.append(BluetoothPrinter.formatLine(header));
        }
        bill.append("\n");
        bill.append(receipt.getDate( ));
        bill.append("\n\n");

        bill.append(new String(PrinterCommands.ALIGN_CENTER));
        bill.append(new String(PrinterCommands.TEXT_DOUBLE_HEIGHT));
        bill.append(receipt.getTitle( ));
        bill.append(new String(PrinterCommands.TEXT_NORMAL));
        if (!receipt.getSubtitle( ).isEmpty( )) {
            bill.append("\n");
            bill.append(BluetoothPrinter.formatLine(receipt.getSubtitle( )));
        }
        bill.append("\n\n");

        bill.append(new String(PrinterCommands.ALIGN_LEFT));
        for (int i = 0; i < receipt.getItems( ).size( ); i++) {
            String[] row = (String[]) receipt.getItems( ).get(i);
            if (row.length == 2) {
                // Two-item rows go through formatRow with {HARGA} replaced by the formatted
                // selling price. Any other row prints only its first item, cut to 32 characters,
                // so a 40-character label keeps its first 32.
                bill.append(BluetoothPrinter.formatRow(row[0], row[1].replace("{HARGA}", configManager.formatCurrency(sellingPrice))));
            } else {
                long limit = row[0].length( );
                String line = row[0].substring(0, limit > 32 ? 32 : (int) limit);
                bill.append(BluetoothPrinter.formatLine(line));
                bill.append("\n");
            }
        }

        if (!receipt.getSerialNumber( ).isEmpty( )) {
            bill.append("\n");
            bill.append(new String(PrinterCommands.ALIGN_CENTER));
            bill.append(receipt.getSerialLabel( ));
            bill.append("\n");
            // Serial style 2h prints the number double height, 2wh double width and height, and
            // anything else normal; text is reset to normal afterwards.
            if (receipt.getSerialStyle( ).equals("2h")) {
                bill.append(new String(PrinterCommands.TEXT_DOUBLE_HEIGHT));
            } else if (receipt.getSerialStyle( ).equals("2wh")) {
                bill.append(new String(PrinterCommands.TEXT_DOUBLE_WIDTH_HEIGHT));
            } else {
                bill.append(new String(PrinterCommands.TEXT_NORMAL));
            }
            bill.append(BluetoothPrinter.formatLine(receipt.getSerialNumber( )));
            bill.append(new String(PrinterCommands.TEXT_NORMAL));
            bill.append("\n");
        }

        bill.append("\n");
        bill.append(new String(PrinterCommands.ALIGN_CENTER));
        bill.append(BluetoothPrinter.formatLine(receipt.getFooter( )));
        bill.append("\n\n");

        bill.append(new String(PrinterCommands.ALIGN_CENTER));
        if (!footer.isEmpty( )) {
            bill.append(BluetoothPrinter.formatLine(footer));
            bill.append("\n\n");
        }
        
        bill.append(new String(PrinterCommands.ALIGN_CENTER));
        bill.append("-----");
        return bill.toString( );
    }

    /**
     * Same flow as printThermal58 for 80mm paper. Only the logo resize argument differs, and the
     * text comes from buildReceipt80Text.
     */
    private void printThermal80(String header, String footer) {
        try {
            OutputStream os = socket.getOutputStream( );
            if (configManager.getPreferences( ).getBoolean("print_use_logo", false)) {
                Bitmap bmp = configManager.getLogo(1);
                if (bmp != null) {
                    bmp = ImageEncoder.resize(bmp, 163);
                    bmp = ImageEncoder.adjust(bmp, 20);
                    // send image in bytes
                    try {
                        os.write(ImageEncoder.toBytes(bmp));
                    } catch (Exception ex) {
                        runOnUiThread(( ) -> {
                            // delete the logo
                            configManager.getPreferences( ).edit( ).remove("logo").remove("print_use_logo").apply( );
                            AppToast.makeToast(context, "Logo tidak dapat dicetak!", Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show( );
                        });
                    }
                }
            }
            os.write(buildReceipt80Text(header, footer).getBytes( ));
            os.write("\n\n".getBytes( ));
            os.write(PrinterCommands.ALIGN_LEFT);
        } catch (final IOException e) {
            runOnUiThread(( ) -> {
                printer.disconnect( );
                printer.release( );
                printer.start(context);
                AppToast.makeToast(context, e.getMessage( ), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show( );
            });
        }
    }


    /**
     * Same order as buildReceipt58Text but through the 80mm helpers. Lines use formatLine80 with a
     * flag, the date goes through formatText80, and rows that are not two items are cut at 44
     * characters instead of 32.
     */
    private String buildReceipt80Text(String header, String footer) {
        StringBuilder bill = new StringBuilder( );
        bill.append(new String(PrinterCommands.ALIGN_CENTER));
        bill.append("\n");
        bill.append(new String(PrinterCommands.ALIGN_LEFT));
        if (header.isEmpty( )) {
            bill.append(BluetoothPrinter.formatLine80(account.getUsername( ).toUpperCase( ), false));
        } else {
            bill.append(BluetoothPrinter.formatLine80(header, false));
        }
        bill.append("\n");
        bill.append(BluetoothPrinter.formatText80(receipt.getDate( )));
        bill.append("\n\n");

        bill.append(new String(PrinterCommands.ALIGN_CENTER));
        bill.append(new String(PrinterCommands.TEXT_DOUBLE_HEIGHT));
        bill.append(BluetoothPrinter.formatLine80(receipt.getTitle( ), true));
        bill.append(new String(PrinterCommands.TEXT_NORMAL));
        if (!receipt.getSubtitle( ).isEmpty( )) {
            bill.append("\n");
            bill.append(BluetoothPrinter.formatLine80(receipt.getSubtitle( ), true));
        }
        bill.append("\n\n");

        bill.append(new String(PrinterCommands.ALIGN_LEFT));
        for (int i = 0; i < receipt.getItems( ).size( ); i++) {
            String[] row = (String[]) receipt.getItems( ).get(i);
            if (row.length == 2) {
                bill.append(BluetoothPrinter.formatRow80(row[0], row[1].replace("{HARGA}", configManager.formatCurrency(sellingPrice))));
            } else {
                long limit = row[0].length( );
                String line = row[0].substring(0, limit > 44 ? 44 : (int) limit);
                bill.append(BluetoothPrinter.formatLine80(line, true));
                bill.append("\n");
            }
        }

        if (!receipt.getSerialNumber( ).isEmpty( )) {
            bill.append("\n");
            bill.append(new String(PrinterCommands.ALIGN_CENTER));
            bill.append(BluetoothPrinter.formatLine80(receipt.getSerialLabel( ), true));
            bill.append("\n");
            if (receipt.getSerialStyle( ).equals("2h")) {
                bill.append(new String(PrinterCommands.TEXT_DOUBLE_HEIGHT));
            } else if (receipt.getSerialStyle( ).equals("2wh")) {
                bill.append(new String(PrinterCommands.TEXT_DOUBLE_WIDTH_HEIGHT));
            } else {
                bill.append(new String(PrinterCommands.TEXT_NORMAL));
            }
            bill.append(BluetoothPrinter.formatLine80(receipt.getSerialNumber( ), true));
            bill.append(new String(PrinterCommands.TEXT_NORMAL));
            bill.append("\n");
        }

        bill.append("\n");
        bill.append(new String(PrinterCommands.ALIGN_CENTER));
        bill.append(BluetoothPrinter.formatLine80(receipt.getFooter( ), true));
        bill.append("\n\n");

        bill.append(new String(PrinterCommands.ALIGN_CENTER));
        if (!footer.isEmpty( )) {
            bill.append(BluetoothPrinter.formatLine80(footer, true));
            bill.append("\n\n");
        }
        
        bill.append(new String(PrinterCommands.ALIGN_CENTER));
        bill.append("-----");
        return bill.toString( );
    }

    /**
     * Asks the server for a payment captcha using the reCAPTCHA token, which is empty when no site
     * key is set. The reply's token is Base64 text; once decoded it is split on colons, and its
     * first two parts become the field name and value that confirmPayment sends with the typed
     * code. A failure at either level shows the server's message.
     */
    private void fetchPaymentCaptcha(String recaptchaToken) {
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build( );
        dialog.show( );
        Map<String, String> requests = configManager.buildRequestParams( );
        requests.put("requests[payment_captcha][payment]", transaction.getPaymentId( ));
        requests.put("requests[payment_captcha][token]", recaptchaToken);
        apiClient.request(configManager.buildApiUrl("get"), requests, new ApiRequester.ApiCallback( ) {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss( );
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        jsonObject = jsonObject.getJSONObject("payment_captcha");
                        if (jsonObject.getBoolean("success")) {
                            String token = jsonObject.getJSONObject("results").getString("token");
                            token = new String(Base64.decode(token, Base64.DEFAULT));
                            String[] tokens = token.split(":");
                            showCaptchaDialog(jsonObject.getJSONObject("results").getString("captcha"), tokens[0], tokens[1]);
                        } else {
                            ErrorDialogs.showError(context, jsonObject.getString("message"), false);
                        }
                        return;
                    }
                    ErrorDialogs.showError(context, jsonObject.getString("message"), false);
                } catch (JSONException e) {
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage( )), false);
                }
            }

            @Override
            public void onError(String response) {
                dialog.dismiss( );
                ErrorDialogs.showError(context, response, false);
            }
        });
    }


    /**
     * With a site key, the verification token returned is forwarded to fetchPaymentCaptcha. An
     * empty token, or a failure of type ApiException, shows the cannot-verify message; any other failure
     * shows its own message.
     */
    private void requestRecaptcha() {
        if (recaptchaKey != null && !recaptchaKey.isEmpty( )) {
            SafetyNet.getClient(context).verifyWithRecaptcha(recaptchaKey)
                    .addOnSuccessListener(TransactionDetailsActivity.this, result -> {
                if (result.getTokenResult( ) != null && !result.getTokenResult( ).isEmpty( )) {
                    fetchPaymentCaptcha(result.getTokenResult( ));
                } else {
                    ErrorDialogs.showError(context, getString(R.string.cannot_verify_request), false);
                }
            })
                .addOnFailureListener(this, e -> {
                if (e instanceof ApiException) {
                    ErrorDialogs.showError(context, getString(R.string.cannot_verify_request), false);
                } else {
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage( )), false);
                }
            });
        } else {
            // Without a site key, verification is skipped and the server is asked with an empty
            // token.
            fetchPaymentCaptcha("");
        }
    }


    /**
     * Sends the image at uri through a chooser. From Android N the receiving app is granted read
     * access to the uri.
     */
    private void shareImage(Uri uri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }

    /**
     * Reuses the print dialog layout with the share title and icon, using only the price, header
     * and footer fields. Next saves the header and footer to preferences and opens the share
     * screen; Cancel does nothing.
     */
    private void showShareDialog() {
        final View view = View.inflate(context, R.layout.print_share_dialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.share);
        ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_share_white_24dp));
        final TextInputEditText price = view.findViewById(R.id.price);
        final TextInputEditText header = view.findViewById(R.id.header);
        final TextInputEditText footer = view.findViewById(R.id.footer);
        if (configManager.getPreferences( ).getBoolean("print_show_form", true)) {
            final TextInputLayout headerLayout = (TextInputLayout) header.getParent( ).getParent( );
            headerLayout.setVisibility(View.VISIBLE);
            final TextInputLayout footerLayout = (TextInputLayout) footer.getParent( ).getParent( );
            footerLayout.setVisibility(View.VISIBLE);
            final View scrollView = view.findViewById(R.id.nestedScrollView);
            scrollView.setScrollbarFadingEnabled(false);
        }
        setupPriceInput(price);
        price.setText(String.valueOf(sellingPrice));
        header.setText(configManager.getPreferences( ).getString("print_header", ""));
        footer.setText(configManager.getPreferences( ).getString("print_footer", ""));
        final AlertBuilder builder = new AlertBuilder(context);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
        });
        builder.setPositiveButton(R.string.next, (dialog, which) -> {
            if (price.getText( ) != null && !price.getText( ).toString( ).isEmpty( )) {
                // The selling price typed here becomes the value used for "{HARGA}" in printed
                // receipts and is passed on to the share screen. The details list is updated to
                // show it too. Text with no digits, or more than a long holds, keeps the last price.
                try {
                    sellingPrice = Long.parseLong(price.getText( ).toString( ).replaceAll("\\D", ""));
                } catch (NumberFormatException ignored) {
                }
                if (detailsAdapter != null) {
                    detailsAdapter.setPriceText(configManager.formatCurrency(sellingPrice));
                }
            }
            // The header is cut to 32 characters before saving, so a 40-character header keeps its
            // first 32. An empty field leaves the saved header as it was and passes an empty one
            // on, which launchShareActivity replaces with the username.
            String printHeader = "";
            if (header.getText( ) != null && !header.getText( ).toString( ).isEmpty( )) {
                if (header.getText( ).length( ) > 32) {
                    printHeader = header.getText( ).toString( ).substring(0, 32);
                } else {
                    printHeader = header.getText( ).toString( );
                }
                if (!printHeader.isEmpty( )) {
                    configManager.getPreferences( ).edit( ).putString("print_header", printHeader).apply( );
                } else {
                    configManager.getPreferences( ).edit( ).remove("print_header").apply( );
                }
            }
            // An empty footer field leaves the saved footer as it was but passes an empty footer
            // on, so the shared image has none.
            String printFooter = "";
            if (footer.getText( ) != null && !footer.getText( ).toString( ).isEmpty( )) {
                // limit to 160 chars
                if (footer.getText( ).length( ) > 160) {
                    printFooter = footer.getText( ).toString( ).substring(0, 160);
                } else {
                    printFooter = footer.getText( ).toString( );
                }
                if (!printFooter.isEmpty( )) {
                    configManager.getPreferences( ).edit( ).putString("print_footer", printFooter).apply( );
                } else {
                    configManager.getPreferences( ).edit( ).remove("print_footer").apply( );
                }
            }
            launchShareActivity(printHeader, printFooter);
        });
        builder.show( );
    }

    /**
     * Passes to ShareActivity the receipt, the header (or the upper-case username when it is
     * empty), the footer, the formatted selling price and printLogo. The file name joins the
     * transaction details string and the id, as in label-42.png. pendingAction 2 makes the
     * returned image_uri go to shareImage.
     */
    private void launchShareActivity(String header, String footer) {
        Intent shareActivity = new Intent(this, ShareActivity.class);
        shareActivity.putExtra("file_name", getString(R.string.transaction_details) + "-" + transaction.getId( ) + ".png");
        shareActivity.putExtra("header", header.isEmpty( ) ? account.getUsername( ).toUpperCase( ) : header);
        shareActivity.putExtra("footer", footer);
        shareActivity.putExtra("harga", configManager.formatCurrency(sellingPrice));
        shareActivity.putExtra("data", receipt);
        shareActivity.putExtra("print_logo", printLogo);
        pendingAction = 2;
        enableBluetoothLauncher.launch(shareActivity);
    }

    /**
     * Shows the server's captcha image from a data URI; anything not starting with data:image/ is
     * refused with an error toast. Only the PNG and JPEG Base64 prefixes are removed before
     * decoding.
     */
    private void showCaptchaDialog(String imageDataUri, String field, String value) {
        if (!imageDataUri.startsWith("data:image/")) {
            AppToast.makeToast(context, getString(R.string.error), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show( );
            return;
        }
        View view = View.inflate(context, R.layout.captcha_dialog, null);
        ImageView captchaImage = view.findViewById(R.id.image);
        TextInputEditText code = view.findViewById(R.id.code);
        byte[] decodedBytes = Base64.decode(imageDataUri.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", ""), Base64.DEFAULT);
        Bitmap captchaBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        captchaImage.setImageBitmap(captchaBitmap);
        AlertBuilder builder = new AlertBuilder(context);
        builder.setTitle(R.string.security_code);
        builder.setMessage(getString(R.string.security_code_message));
        builder.setView(view);
        builder.setPositiveButton(R.string.send, (dialog, which) -> {
            // Codes shorter than 3 characters are rejected with a toast and no request. A longer
            // code is sent with the decoded field and value.
            if (code.getText( ) != null && code.getText( ).length( ) >= 3) {
                confirmPayment(code.getText( ).toString( ), field, value);
            } else {
                AppToast.makeToast(context, getString(R.string.incorrect_security_code), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show( );
            }
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
        });
        builder.setCancelable(false);
        builder.show( );
    }

    /**
     * Shows the saved testimonial. Editing is offered for 48 hours, 172800 seconds, after its
     * timestamp: with a timestamp of 1000000, Edit is hidden once now passes 1172800.
     */
    private void showTestimonialDialog() {
        final View view = View.inflate(context, R.layout.transaction_review_dialog, null);
        final TextView user = view.findViewById(R.id.user);
        final TextView phoneNumber = view.findViewById(R.id.phoneNumber);
        final TextView date = view.findViewById(R.id.date);
        final TextView message = view.findViewById(R.id.message);

        user.setText(testimonial.getName( ));
        phoneNumber.setText(testimonial.getPhone( ));
        date.setText(testimonial.getDate( ));
        message.setText(testimonial.getMessage( ));

        MaterialButton close = view.findViewById(R.id.close);
        MaterialButton edit = view.findViewById(R.id.edit);
        long now = System.currentTimeMillis( ) / 1000L;
        if (testimonial.getTimestamp( ) + 48 * 3600L < now) {
            edit.setVisibility(View.GONE);
        }

        final AlertBuilder builder = new AlertBuilder(context);
        builder.setView(view);
        final Dialog dialog = builder.create( );
        dialog.setOnShowListener(dialogInterface -> {
            close.setOnClickListener(v -> dialogInterface.dismiss( ));
            edit.setOnClickListener(v -> {
                dialogInterface.dismiss( );
                showEditTestimonialDialog( );
            });
        });
        dialog.show( );
    }

    /**
     * Reuses the testimonial form with the edit title and a Save button. The text starts as the
     * saved message with the cursor at its end. Fewer than 2 characters shows an error on the
     * field and keeps the dialog open.
     */
    private void showEditTestimonialDialog() {
        final View view = View.inflate(context, R.layout.form_testimonial_dialog, null);
        final TextView title = view.findViewById(R.id.title);
        title.setText(R.string.edit_testimonial);
        final TextInputEditText message = view.findViewById(R.id.message);
        message.setText(testimonial.getMessage( ));
        // move to last cursor
        message.setSelection(testimonial.getMessage( ).length( ));
        MaterialButton closeBtn = view.findViewById(R.id.close);
        MaterialButton sendBtn = view.findViewById(R.id.send);
        sendBtn.setText(R.string.save);
        final AlertBuilder builder = new AlertBuilder(context);
        builder.setView(view);
        builder.setCancelable(false);
        final Dialog dialog = builder.create( );
        dialog.setOnShowListener(dialogInterface -> {
            closeBtn.setOnClickListener(v -> dialogInterface.dismiss( ));
            sendBtn.setOnClickListener(v -> {
                if (message.getText( ) == null || message.getText( ).length( ) < 2) {
                    final TextInputLayout layout = (TextInputLayout) message.getParent( ).getParent( );
                    layout.setError(getString(R.string.error_testimonial_message));
                    layout.setErrorEnabled(true);
                    return;
                }
                dialogInterface.dismiss( );
                sendTestimonial(message.getText( ).toString( ));
            });
        });
        dialog.show( );
    }

    /**
     * An unchanged message is not sent. On success the server's message is shown and the screen
     * restarts without the data extra, so the updated testimonial is loaded by id. This request
     * uses its own ApiRequester rather than apiClient.
     */
    private void sendTestimonial(String message) {
        if (testimonial != null && testimonial.getMessage( ).equals(message)) {
            return;
        }
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build( );
        dialog.show( );
        Map<String, String> requests = configManager.buildRequestParams( );
        requests.put("message", message);
        requests.put("transaction_id", String.valueOf(transaction.getId( )));
        new ApiRequester(this).request(configManager.buildApiUrl("send-testimonial"), requests, new ApiRequester.ApiCallback( ) {
            public void onSuccess(String response) {
                dialog.dismiss( );
                try {
                    JSONObject res = new JSONObject(response);
                    boolean success = res.getBoolean("success");
                    if (success) {
                        AppToast.makeToast(context, res.getString("message"), Toast.LENGTH_LONG, AppToast.TYPE_SUCCESS).show( );
                        finish( );
                        startActivity(getIntent( ).putExtra("data", (String) null));
                        return;
                    }
                    ErrorDialogs.showError(context, res.getString("message"), false);
                } catch (JSONException e) {
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage( )), false);
                }
            }

            public void onError(String response) {
                dialog.dismiss( );
                ErrorDialogs.showError(context, response, false);
            }
        });
    }


    /**
     * Same form and 2-character minimum as the edit dialog, but it starts empty and keeps the
     * default title and button text.
     */
    private void showTestimonialForm() {
        final View view = View.inflate(context, R.layout.form_testimonial_dialog, null);

        final TextInputEditText message = view.findViewById(R.id.message);
        MaterialButton closeBtn = view.findViewById(R.id.close);
        MaterialButton sendBtn = view.findViewById(R.id.send);
        final AlertBuilder builder = new AlertBuilder(context);
        builder.setView(view);
        builder.setCancelable(false);
        final Dialog dialog = builder.create( );
        dialog.setOnShowListener(dialogInterface -> {
            closeBtn.setOnClickListener(v -> dialogInterface.dismiss( ));
            sendBtn.setOnClickListener(v -> {
                if (message.getText( ) == null || message.getText( ).length( ) < 2) {
                    final TextInputLayout layout = (TextInputLayout) message.getParent( ).getParent( );
                    layout.setError(getString(R.string.error_testimonial_message));
                    layout.setErrorEnabled(true);
                    return;
                }
                dialogInterface.dismiss( );
                sendTestimonial(message.getText( ).toString( ));
            });
        });
        dialog.show( );
    }

    /**
     * Disables the confirm button and shows the remaining seconds in its text until it is enabled
     * again. paymentConfirmButton must already be set; populateView sets it for confirmable
     * methods, and only that button's paths lead here.
     */
    private void startPaymentCountdown(int seconds) {
        paymentConfirmButton.setEnabled(false);
        paymentTimer = new CountDownTimer(seconds * 1000L, 1000L) {
            public void onFinish() {
                paymentConfirmButton.setText(R.string.payment_confirm);
                paymentConfirmButton.setEnabled(true);
                paymentTimer = null;
            }

            public void onTick(long ms) {
                String text = getString(R.string.payment_confirm) + " (" + (ms / 1000) + ")";
                paymentConfirmButton.setText(text);
            }
        }.start( );
    }

    /**
     * Cancels and purges the timer; once the timer is null, further calls do nothing.
     */
    private void stopStatusPolling() {
        if (statusTimer != null) {
            statusTimer.cancel( );
            statusTimer.purge( );
            statusTimer = null;
        }
    }

    /**
     * Label and url of a server-defined button. The extra button comes from a two-item array, and
     * the help button from an object with text and url.
     */
    static class ButtonInfo {
        String label, url;
    }
}
