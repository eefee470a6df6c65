/*
 * Shows the paged send-money history and a details dialog for each transaction. From that dialog a
 * transaction can be printed on a Bluetooth printer, when its status is done, or shared as a
 * receipt image. History pages come from loadHistory, which shares page, totalPages and loading
 * with the scroll listeners that ask for the next page. Printing runs fetchPrintDetails and then
 * connectPrinter; BluetoothPrinter events reach PrinterCallback, which opens showPrinterDialog and
 * stores the socket. Sharing runs loadReceipt, prepareShare, showShareDialog and shareReceipt, and
 * shareImage sends on the image returned by the share screen.
 */
package app.history;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.ShareActivity;

import app.adapter.HistoryAdapter;

import app.dialog.AlertBuilder;
import app.dialog.ErrorDialogs;

import app.widget.LoadingDialog;

import app.config.ConfigManager;
import app.config.Receipt;
import app.config.Transaction;

import app.network.ApiRequester;
import app.network.AppToast;
import app.network.BluetoothPrinter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

public class HistoryFragment extends Fragment {

    /**
     * Inflated once. It holds the list, info and progress layouts that loadHistory, reload and
     * swipe refresh toggle.
     */
    private View rootView;
    /**
     * Set from the constructor and then replaced in onAttach. It is the context for every dialog,
     * request, toast and preference access here.
     */
    Activity activity;
    ConfigManager helper;
    private ApiRequester apiClient;
    private final HistoryAdapter adapter;
    private final LinearLayoutManager layoutManager;
    NestedScrollView scrollView;
    /**
     * At first this is the history list's bar. showPrinterDialog later points it at the printer
     * dialog's bar, and the details dialog's Download and Close buttons set it to null, which is
     * why the paging code checks it for null.
     */
    ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    ActivityResultLauncher<Intent> intentLauncher;
    ActivityResultLauncher<String[]> permissionLauncher;

    /**
     * page counts from 1 and totalPages comes from the latest response. loading stays true while a
     * page request is in flight and blocks further page loads, reload and swipe refresh.
     */
    int page;
    int totalPages;
    boolean loading;

    /**
     * The next page is requested when the last visible item is within this many items of the end.
     * With 20 items and a threshold of 1, the load starts once position 19 is visible.
     */
    private int prefetchThreshold;
    private int itemCount;
    private int lastVisibleItem;

    /**
     * The transaction last opened in the details dialog. The print, share and receipt code all
     * read it.
     */
    Transaction transaction;

    /**
     * resetPaging leaves loading true until the first loadHistory response, so until then reload
     * does nothing and swipe refresh only stops its indicator.
     */
    public HistoryFragment (Activity activity){
        this.activity = activity;
        adapter = new HistoryAdapter();
        layoutManager = new LinearLayoutManager(getContext());
        resetPaging();
    }

    /** The system recreates the fragment (rotation, process restore) with this one; onAttach gives it its activity. */
    public HistoryFragment (){
        this(null);
    }

    @Override
    public void onAttach (@NonNull Context context){
        super.onAttach(context);
        activity = requireActivity();
    }
    // Tells the shared result callbacks which request is pending: 1 storage permission, 1001 Bluetooth enable, 543 share
    int requestCode = 0;
    private BalanceListener balanceListener;
    /**
     * Created by connectPrinter on the first print and released in onDestroy.
     */
    BluetoothPrinter printer;
    /**
     * Set by PrinterCallback on connect and cleared on disconnect. The print dialog enables
     * printing only while it is set.
     */
    BluetoothSocket socket;
    /**
     * Null outside the printer dialog. Cancelling that dialog clears it, and the callbacks check
     * it for null before use.
     */
    TextInputLayout deviceLayout;
    Button printButton;

    /**
     * The server receipt layout stored by fetchPrintDetails and read by PrintJobThread.
     */
    JSONObject printDetails;
    /**
     * Built by loadReceipt; shareReceipt fills in its placeholders.
     */
    Receipt receipt;
    /**
     * Set by the share dialog's share button and read by shareReceipt. The fee field holds the
     * user's fee plus the transaction fee.
     */
    String header, footer;
    String price;
    long fee;

    /**
     * Clears the list and reloads from page 1, but only once the view exists and no page is
     * loading. Unlike swipe refresh, it shows the full progress layout while loading.
     */
    public void reload(){
        if (rootView != null)
        if (!loading) {
            resetPaging();
            adapter.clear();
            rootView.findViewById(R.id.layoutInfo).setVisibility(View.GONE);
            rootView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
            loadHistory();
        } else swipeRefresh.setRefreshing(false);
    }

    /**
     * From API 23 to 28, writing to storage needs a runtime grant; later versions need none for the
     * shared image. requestCode 1 routes the permission result to showShareDialog instead of the
     * Bluetooth path.
     */
    public void prepareShare() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestCode = 1;
                permissionLauncher.launch(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            } else showShareDialog();
        } else showShareDialog();
    }

    /**
     * Receives the formatted balance from each successful history response.
     */
    public interface BalanceListener {
        void onBalanceUpdated(String newBalance);
    }

    public void setBalanceListener(BalanceListener listener) {
        this.balanceListener = listener;
    }

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Both launchers are registered in onCreate because the result API rejects registration
        // once the fragment has started.
        intentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (requestCode == 1001) {
                int resultCode = result.getResultCode();
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now on, so printer setup starts again with initialize.
                    printer.initialize(activity);
                } else {
                    AppToast.makeToast(activity, getString(R.string.bluetooth_disabled), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
                }
            } else if (requestCode == 543) {
                int resultCode = result.getResultCode();
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    // ShareActivity returns the saved image's location as the string extra
                    // "image_uri", which is passed to the share chooser.
                    if (intent != null && intent.getStringExtra("image_uri") != null){
                        shareImage(Uri.parse(intent.getStringExtra("image_uri")));
                    }
                }
            }
        });
        // One denied permission is enough to cancel sharing. Every request code other than 1 is
        // treated as the Bluetooth permission result: once granted, checkBluetoothPermission goes
        // on; a denial stops there, as asking again would be denied at once.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            if (requestCode == 1){
                boolean granted = true;
                for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                    if (!entry.getValue()) {
                        granted = false;
                    }
                }
                if (granted) {
                    showShareDialog();
                }
            } else if (!result.containsValue(false)) checkBluetoothPermission();
        });
    }
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Later calls reuse the first view, so listeners are not attached twice and the first page
        // is not loaded again.
        if (rootView != null) return rootView;
        rootView = inflater.inflate(R.layout.sm_fragment_history, container, false);
        helper = ConfigManager.getInstance(activity);
        apiClient = new ApiRequester(activity);
        scrollView = rootView.findViewById(R.id.nestedScrollView);
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        progressBar = rootView.findViewById(R.id.progressBar);
        // Set up the RecyclerView
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Each tap stores the row as the current transaction and builds a new details dialog for
        // it.
        adapter.setOnItemClickListener((view, position) -> {
            // Get the clicked item's data using the position
            transaction = adapter.getItem(position);

            View detailsView = View.inflate(activity, R.layout.sm_details, null);

            detailsView.findViewById(R.id.layoutInfo).setVisibility(View.GONE);
            detailsView.findViewById(R.id.footer).setVisibility(View.GONE);

            ImageButton shareButton = detailsView.findViewById(R.id.share);
            shareButton.setVisibility(View.VISIBLE);

            TextView transDate = detailsView.findViewById(R.id.date);
            transDate.setText(transaction.getDate());
            detailsView.findViewById(R.id.sDate1).setVisibility(View.VISIBLE);
            detailsView.findViewById(R.id.sDate2).setVisibility(View.VISIBLE);

            TextView transAmount = detailsView.findViewById(R.id.amount);
            transAmount.setText(transaction.getAmountStr());

            TextView transBank = detailsView.findViewById(R.id.bank);
            transBank.setText(transaction.getBankName());

            if (transaction.getBranchCity() != null && !transaction.getBranchCity().isEmpty()) {
                TextView transBranch = detailsView.findViewById(R.id.branch);
                transBranch.setText(transaction.getBranchCity());
            } else {
                detailsView.findViewById(R.id.divider).setVisibility(View.GONE);
                detailsView.findViewById(R.id.branchLayout).setVisibility(View.GONE);
            }

            String account = transaction.getAccountNumber() + " - " + transaction.getAccountName();
            TextView accountText = detailsView.findViewById(R.id.accountNumber);
            accountText.setText(account);

            TextView transFee = detailsView.findViewById(R.id.fee);
            transFee.setText(transaction.getFeeStr());
            detailsView.findViewById(R.id.button).setVisibility(View.GONE);

            TextView transStatus = detailsView.findViewById(R.id.status);
            transStatus.setText(transaction.getStatus());

            detailsView.findViewById(R.id.keteranganDivider).setVisibility(View.VISIBLE);
            detailsView.findViewById(R.id.keteranganLayout).setVisibility(View.VISIBLE);

            AlertBuilder alertBuilder = new AlertBuilder(activity);
            alertBuilder.setView(detailsView);
            // The download button appears only when the transaction has a receipt link, and
            // handleUrl receives that link.
            if (!transaction.getReceipt().isEmpty()){
                alertBuilder.setNeutralButton("Download", (dialog, which) -> {
                    progressBar = null;
                    helper.handleUrl(transaction.getReceipt());
                });
            }
            alertBuilder.setNegativeButton(R.string.close, (dialog, which) -> progressBar = null);

            // Printing is offered only for the mapped SUKSES status or a raw DONE, compared
            // without regard to case.
            if (transaction.getStatus().equalsIgnoreCase("SUKSES") || transaction.getStatus().equalsIgnoreCase("DONE")) {
                alertBuilder.setPositiveButton(R.string.print, (dialog, which) -> fetchPrintDetails());
            }
            AlertDialog dialog = alertBuilder.create();
            // The share handler is attached in the show listener because it needs the created
            // dialog, which it dismisses before loadReceipt runs.
            dialog.setOnShowListener(dialogInterface -> {
                shareButton.setOnClickListener(v -> {
                    dialog.dismiss();
                    loadReceipt();
                });
            });
            dialog.show();
        });

        // Fires only at the scroll view's exact bottom, where the child's height equals the scroll
        // offset plus the viewport height. For example, a 3000 px child in a 1000 px view triggers
        // at scrollY 2000.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (scrollView, scrollX, scrollY, scrollOldX, scrollOldY) -> {
            if (scrollView.getChildAt(0).getMeasuredHeight() == (scrollY + scrollView.getMeasuredHeight())) {
                itemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                if (page < totalPages && !loading && itemCount <= (lastVisibleItem + prefetchThreshold)) {
                    // loading is set before the post, so later scroll events cannot start a second
                    // request for the same page.
                    loading = true;
                    if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
                    // The scroll and the request are posted so that they run after the progress
                    // bar's visibility change.
                    this.scrollView.post(()-> {
                        this.scrollView.fullScroll(View.FOCUS_DOWN);
                        page += 1;
                        loadHistory();
                    });
                }
            }
        });
        // A second trigger for lists too short to make the scroll view scroll; see
        // PaginationScrollListener.
        recyclerView.addOnScrollListener(new PaginationScrollListener(this));

        // Does the same reset as reload, but the pull indicator replaces the progress layout. A
        // pull while a page is loading only stops the indicator.
        swipeRefresh.setOnRefreshListener(() -> {
            if (!loading) {
                resetPaging();
                adapter.clear();
                rootView.findViewById(R.id.layoutInfo).setVisibility(View.GONE);
                loadHistory();
            } else swipeRefresh.setRefreshing(false);
        });
        loadHistory();
        return rootView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The printer exists only after a print was attempted; it is disconnected and released
        // together with the fragment.
        if (printer != null){
            printer.disconnect();
            printer.release();
            printer = null;
        }
    }

    // Loads one page of the send-money history together with the account balance
    final void loadHistory() {
        Map<String, String> params = helper.buildRequestParams();
        params.put("requests[send_money][action]", "history");
        // page is sent as it stands, so callers set or increment it before calling. A failed
        // response undoes the increment.
        params.put("requests[send_money][page]", String.valueOf(page));
        params.put("requests[0]", "account");

        apiClient.request(helper.buildApiUrl("get"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onError(String result) {
                if (swipeRefresh != null && swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
                // A failed first page just hides its progress layout. A failed later page steps
                // page back, so the next trigger asks for the same page again.
                if (page == 1) rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                else page -= 1;
                ErrorDialogs.showError(activity, result, false);
                loading = false;
                if (progressBar != null) progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String result) {
                if (swipeRefresh != null && swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
                if (page == 1) rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                // An unsuccessful or unreadable later page is rolled back as in onError.
                boolean failed = true;
                try {
                    JSONObject json = new JSONObject(result);
                    // Both the top-level success flag and the send_money success flag must be
                    // true. If either is false, its message is shown.
                    if (json.getBoolean("success")){
                        JSONObject sendMoney = json.getJSONObject("send_money");
                        if (sendMoney.getBoolean("success")){
                            JSONObject account = json.getJSONObject("account").getJSONObject("results");
                            if (balanceListener != null) balanceListener.onBalanceUpdated(account.getString("balance_str"));

                            // totalPages is refreshed on each response, so the paging checks
                            // compare against the latest count.
                            totalPages = json.getJSONObject("send_money").getInt("pages");
                            JSONArray results = json.getJSONObject("send_money").getJSONArray("results");

                            // Rows are appended, so each page extends the list. The list is
                            // cleared only by reload and swipe refresh.
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject object = results.getJSONObject(i);
                                // Build a Transaction from each result and add it to the adapter
                                Transaction tx = new Transaction();
                                tx.setId(object.getInt("id"));
                                tx.setAmount(object.getLong("amount"));
                                tx.setAmountStr(object.getString("amount_str"));
                                tx.setBankCode(object.getString("bank_code"));
                                tx.setBankName(object.getString("bank_name"));
                                tx.setBranchCode(object.getString("branch_code"));
                                tx.setBranchCity(object.getString("branch_city"));
                                tx.setAccountNumber(object.getString("account_number"));
                                tx.setAccountName(object.getString("account_name"));
                                tx.setFee(object.getLong("fee"));
                                tx.setFeeStr(object.getString("fee_str"));
                                tx.setReceipt(object.getString("receipt"));

                                String status;
                                // The server codes DONE, PENDING and CANCELED are mapped to
                                // display labels, and any other code is shown unchanged. The print
                                // button later tests for the mapped value of DONE.
                                switch (object.getString("status")){
                                    case "DONE":
                                        status = "SUKSES";
                                        break;
                                    case "PENDING":
                                        status = "PROSES";
                                        break;
                                    case "CANCELED":
                                        status = "GAGAL";
                                        break;
                                    default:
                                        status = object.getString("status");
                                }
                                tx.setStatus(status);
                                tx.setDate(object.getString("date"));
                                tx.setShortTime(object.getString("short_time"));
                                adapter.add(tx);
                            }
                            // An empty first page shows the info layout instead of a list.
                            if (page == 1 && results.length() == 0){
                                rootView.findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
                            }
                            failed = false;
                        } else ErrorDialogs.showError(activity, sendMoney.getString("message"), false);
                    } else ErrorDialogs.showError(activity, json.getString("message"), false);
                } catch (JSONException e) {
                    // Parse errors, including missing keys, are shown with the exception's
                    // message.
                    ErrorDialogs.showError(activity, Objects.requireNonNull(e.getMessage()), false);
                }
                if (failed && page > 1) page -= 1;
                // loading is cleared on every outcome, which allows paging and refresh again.
                loading = false;
                if (progressBar != null) progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fetches the server's receipt layout for the selected transaction, then continues to
     * connectPrinter. On an error or an unsuccessful response the server message is shown and
     * nothing is printed.
     */
    private void fetchPrintDetails(){
        // The loading dialog cannot be cancelled, so it blocks the screen until one of the two
        // callbacks dismisses it.
        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        loading.show();
        Map<String, String> params = helper.buildRequestParams();
        params.put("requests[send_money][action]", "print");
        params.put("requests[send_money][id]", String.valueOf(transaction.getId()));

        apiClient.request(helper.buildApiUrl("get"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onError(String result) {
                loading.dismiss();
                ErrorDialogs.showError(activity, result, false);
            }

            @Override
            public void onSuccess(String result) {
                loading.dismiss();
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("success")) {
                        JSONObject sendMoney = json.getJSONObject("send_money");
                        if (sendMoney.getBoolean("success")) {
                            // printDetails must be set before connectPrinter, because
                            // PrintJobThread reads it once the user prints.
                            printDetails = json.getJSONObject("send_money").getJSONObject("results");
                            connectPrinter();
                        } else ErrorDialogs.showError(activity, sendMoney.getString("message"), false);
                    } else ErrorDialogs.showError(activity, json.getString("message"), false);
                } catch (JSONException e) {
                    ErrorDialogs.showError(activity, Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
    }
    /**
     * Fetches the same print layout as fetchPrintDetails but turns it into a Receipt for the share
     * image, then continues to prepareShare. On a network error, an unsuccessful response or a
     * parse failure, the loading dialog is dismissed and the flow ends with no message.
     */
    private void loadReceipt(){
        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        loading.show();
        Map<String, String> params = helper.buildRequestParams();
        params.put("requests[send_money][action]", "print");
        params.put("requests[send_money][id]", String.valueOf(transaction.getId()));

        apiClient.request(helper.buildApiUrl("get"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onError(String result) {
                loading.dismiss();
            }

            @Override
            public void onSuccess(String result) {
                loading.dismiss();
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("success")) {
                        JSONObject sendMoney = json.getJSONObject("send_money");
                        if (sendMoney.getBoolean("success")) {
                            JSONObject jsonBody = json.getJSONObject("send_money").getJSONObject("results");

                            ArrayList<String[]> body = new ArrayList<>();
                            JSONArray array = jsonBody.getJSONArray("body");
                            for (int i = 0; i < array.length(); i++){
                                JSONArray jsonArray = array.getJSONArray(i);
                                // Only the first two elements of each row are kept. A row with
                                // fewer than two throws JSONException, which ends the share.
                                String[] line = {jsonArray.getString(0), jsonArray.getString(1)};
                                body.add(line);
                            }

                            receipt = new Receipt();
                            receipt.setDate(transaction.getDate());
                            receipt.setHeader(jsonBody.getString("header"));
                            receipt.setBody(body);
                            receipt.setSubtitle("");
                            receipt.setFooter(jsonBody.getString("footer"));

                            prepareShare();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * From Android 12 (API 31), connecting and scanning need runtime grants. Once both are held,
     * or on older versions, the user is asked to turn Bluetooth on. If all requested permissions
     * are granted, the permission callback calls this method again.
     */
    final void checkBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                requestBluetoothEnable();
            } else permissionLauncher.launch(
                new String[] {
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
                });
        } else requestBluetoothEnable();
    }
    /**
     * One BluetoothPrinter with one PrinterCallback is kept for the fragment's life, and each
     * print calls initialize again. The callback's onAdapterReady opens the printer dialog.
     */
    private void connectPrinter() {
        if (printer == null) {
            printer = new BluetoothPrinter();
            printer.setListener(new PrinterCallback(this));
        }
        printer.initialize(activity);
    }

    /**
     * Builds the print settings dialog from the given devices, fills it from preferences, and
     * connects to the saved printer without asking. DeviceDiscoveryReceiver extends this same
     * devices list, and dropdown positions index into it.
     */
    final void showPrinterDialog(ArrayList<BluetoothDevice> devices) {
        View view = View.inflate(activity, R.layout.print_share_dialog, null);

        TextInputEditText price = view.findViewById(R.id.price);
        // In this layout the TextInputLayout is the field's grandparent, so the hint and helper
        // text are set on it.
        TextInputLayout priceLayout = (TextInputLayout) price.getParent().getParent();
        priceLayout.setHint(activity.getString(R.string.fee));
        priceLayout.setHelperText("Biaya layanan anda akan ditambahkan biaya layanan kami sebesar "+ helper.formatCurrency(transaction.getFee()) +".");
        priceLayout.setHelperTextEnabled(true);
        price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The watcher is attached before the stored fee is set, so the stored value is shown
        // grouped: 25000 appears as 25.000.
        price.addTextChangedListener(createAmountWatcher(price));
        price.setText(String.valueOf(helper.getPreferences().getLong("send_money_fee", 0L)));

        AutoCompleteTextView paperSizeEdit = view.findViewById(R.id.paperSize);
        TextInputEditText headerEdit = view.findViewById(R.id.header);
        TextInputEditText footerEdit = view.findViewById(R.id.footer);
        AutoCompleteTextView devicesEdit = view.findViewById(R.id.devices);
        deviceLayout = (TextInputLayout) devicesEdit.getParent().getParent();
        deviceLayout.setVisibility(View.VISIBLE);
        // The paper size, header and footer fields are shown unless the print_show_form preference
        // is false.
        if (helper.getPreferences().getBoolean("print_show_form", true)) {
            ((TextInputLayout) paperSizeEdit.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) headerEdit.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) footerEdit.getParent().getParent()).setVisibility(View.VISIBLE);
        }
        // Points the shared progressBar at this dialog's bar, which the connect callbacks and the
        // discovery receiver then toggle.
        progressBar = view.findViewById(R.id.progressBar);

        String devicePref = helper.getPreferences().getString("print_device", "");
        String sizePref = helper.getPreferences().getString("print_size", "58mm");
        String headerPref = helper.getPreferences().getString("print_header", "");
        String footerPref = helper.getPreferences().getString("print_footer", "");

        paperSizeEdit.setText(sizePref);
        paperSizeEdit.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, helper.getPaperSizes()));
        headerEdit.setText(headerPref);
        footerEdit.setText(footerPref);

        ArrayList<String> deviceNames = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++){
            String deviceName = devices.get(i).getName() != null? devices.get(i).getName() : devices.get(i).getAddress();
            deviceNames.add(deviceName);
            // A device the open socket is already connected to is only selected. Otherwise, the
            // device with the saved address is selected and connected to, after any other open
            // connection is dropped and discovery is cancelled.
            if (socket != null && socket.isConnected() &&
                    socket.getRemoteDevice().getAddress().equals(devices.get(i).getAddress())){
                devicesEdit.setText(deviceNames.get(i));
            } else {
                if (devices.get(i).getAddress().equals(devicePref)){
                    devicesEdit.setText(deviceNames.get(i));
                     if (socket != null && socket.isConnected()) printer.disconnect();
                     if (printer.getBluetoothAdapter().isDiscovering()) printer.getBluetoothAdapter().cancelDiscovery();
                     printer.connectTo(devices.get(i));
                }
            }
        }
        // With no paired devices the dropdown starts disabled; DeviceDiscoveryReceiver enables it
        // when a device is found.
        if (deviceNames.size() == 0) deviceLayout.setEnabled(false);
        devicesEdit.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, deviceNames));
        devicesEdit.setOnItemClickListener((parent, itemView, position, id) -> {
            progressBar.setVisibility(View.VISIBLE);
            // Setting the adapter again after each pick undoes the filtering that the selected
            // text applied, so the full list shows next time.
            devicesEdit.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, deviceNames));
            // Discovery is cancelled before each connect attempt, as in the automatic connect
            // above.
            if (printer.getBluetoothAdapter().isDiscovering()) printer.getBluetoothAdapter().cancelDiscovery();
            printer.connectTo(devices.get(position));
        });

        AlertBuilder builder = new AlertBuilder(activity);
        builder.setCancelable(false);
        builder.setView(view);
        // Search and Print get null handlers here. PrintDialogShowListener installs its own
        // listeners on them, and a click on Search therefore does not close the dialog.
        builder.setNeutralButton(R.string.search2, null);
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
            // deviceLayout is cleared so that later printer callbacks no longer touch the closed
            // dialog's field.
            deviceLayout = null;
            if (printer.getBluetoothAdapter().isDiscovering()) printer.getBluetoothAdapter().cancelDiscovery();
        });
        builder.setPositiveButton(R.string.print, null);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new PrintDialogShowListener(this, deviceNames, devicesEdit, view, dialog, devices, paperSizeEdit, headerEdit, footerEdit, price));
        dialog.show();
    }

    /**
     * A linear search by hardware address; DeviceDiscoveryReceiver uses it to skip duplicates.
     */
    final boolean containsDevice(ArrayList<BluetoothDevice> devices, String address) {
        for (BluetoothDevice device : devices) {
            if (device.getAddress().equals(address))
                return true;
        }
        return false;
    }
    /**
     * The enable result returns to intentLauncher, where RESULT_OK calls printer.initialize again.
     */
    private void requestBluetoothEnable(){
        requestCode = 1001;
        intentLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }
    /**
     * Returns to the first page with no known page count. loading starts true, and only a
     * loadHistory response clears it.
     */
    private void resetPaging() {
        page = 1;
        totalPages = 0;
        loading = true;
        prefetchThreshold = 1;
        itemCount = 0;
        lastVisibleItem = 0;
    }
    /**
     * Reformats the field after every edit as grouped digits in the Indonesian locale. It removes
     * itself while it sets the text, so setText does not call it again. For example, typing
     * "25000x" strips to 25000 and shows "25.000". An edit that leaves no digits, or more digits
     * than a long holds, throws NumberFormatException and the text stays as typed.
     */
    private TextWatcher createAmountWatcher(TextInputEditText textInput) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Remove the TextWatcher to avoid a loop
                textInput.removeTextChangedListener(this);

                try {
                    String cleanString = editable.toString().replaceAll("[^\\d]", "");
                    DecimalFormat currencyFormat = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                    currencyFormat.applyPattern("#,##0.###");
                    String formatted = currencyFormat.format(Long.parseLong(cleanString));

                    // Set the formatted text to the TextInputEditText
                    textInput.setText(formatted);
                    if (textInput.getText() != null) {
                        // The cursor is moved to the end because setText would otherwise leave it
                        // at the start.
                        textInput.setSelection(textInput.getText().length());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Reattach the TextWatcher
                textInput.addTextChangedListener(this);
            }
        };
    }
    /**
     * Replaces placeholder values in the receipt body with formatted amounts, then opens
     * ShareActivity to render the image; the result returns to intentLauncher. Only rows whose
     * whole value equals a placeholder are replaced, whereas printing replaces placeholders inside
     * the text. For example, an amount of 100000 with a fee of 9000 gives {TOTAL_AMOUNT} the
     * formatted value of 109000.
     */
    private void shareReceipt() {
        ArrayList<String[]> body = receipt.getBody();
        for(int i = 0; i < receipt.getBody().size(); i++) {
            String[] item = receipt.getBody().get(i);
            // item[1] is the row's value; the label in item[0] is kept as it is.
            switch(item[1]) {
                case "{TOTAL_AMOUNT}":
                    body.set(i, new String[]{item[0], helper.formatCurrency(transaction.getAmount() + fee)});
                    break;
                case "{AMOUNT}":
                    body.set(i, new String[]{item[0], helper.formatCurrency(transaction.getAmount())});
                    break;
                case "{FEE}":
                    body.set(i, new String[]{item[0], helper.formatCurrency(fee)});
                    break;
            }
        }
        receipt.setBody(body);
        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra("file_name", getString(R.string.transaction_details) +"-"+ transaction.getId() +".png");
        // An empty header falls back to the stored user name.
        intent.putExtra("header", header.isEmpty() ? helper.getPreferences().getString("user_name", "") : header);
        intent.putExtra("footer", footer);
        // The "harga" extra carries the formatted total, the amount plus the fee.
        intent.putExtra("harga", price);
        intent.putExtra("data", receipt);
        intent.putExtra("print_logo", false);
        requestCode = 543;
        intentLauncher.launch(intent);
    }
    /**
     * Reuses the print dialog layout as a share form: the device and paper size fields are hidden,
     * and the title and icon are changed. On share, the header and footer are cut to 32 and 160
     * characters and saved, the fee is computed, and shareReceipt runs.
     */
    private void showShareDialog() {
        View view = View.inflate(activity, R.layout.print_share_dialog, null);

        ImageView icon = view.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.ic_share_white_24dp);
        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.share);

        TextInputEditText price = view.findViewById(R.id.price);
        TextInputLayout priceLayout = (TextInputLayout) price.getParent().getParent();
        priceLayout.setHint(activity.getString(R.string.fee));
        priceLayout.setHelperText("Biaya layanan anda akan ditambahkan biaya layanan kami sebesar "+ helper.formatCurrency(transaction.getFee()) +".");
        priceLayout.setHelperTextEnabled(true);
        price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        price.addTextChangedListener(createAmountWatcher(price));
        price.setText(String.valueOf(helper.getPreferences().getLong("send_money_fee", 0L)));

        TextInputEditText headerEdit = view.findViewById(R.id.header);
        ((TextInputLayout) headerEdit.getParent().getParent()).setVisibility(View.VISIBLE);
        TextInputEditText footerEdit = view.findViewById(R.id.footer);
        ((TextInputLayout) footerEdit.getParent().getParent()).setVisibility(View.VISIBLE);

        ((TextInputLayout) view.findViewById(R.id.devices).getParent().getParent()).setVisibility(View.GONE);
        ((TextInputLayout) view.findViewById(R.id.paperSize).getParent().getParent()).setVisibility(View.GONE);
        view.findViewById(R.id.progressBar).setVisibility(View.GONE);

        AlertBuilder builder = new AlertBuilder(activity);
        builder.setCancelable(false);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
        });
        builder.setPositiveButton(R.string.share, (dialogInterface, i) -> {
            if (headerEdit.getText() != null){
                int len = headerEdit.getText().length();
                String text = headerEdit.getText().toString();
                header = len > 32 ? text.substring(0, 32) : text;
                if (!header.isEmpty()) helper.getPreferences().edit().putString("print_header", header).apply();
                else helper.getPreferences().edit().remove("print_header").apply();
            } else header = "";

            if (footerEdit.getText() != null){
                footer = footerEdit.getText().length() > 160 ? footerEdit.getText().toString().substring(0, 160) : footerEdit.getText().toString();
                if (!footer.isEmpty()) helper.getPreferences().edit().putString("print_footer", footer).apply();
                else helper.getPreferences().edit().remove("print_footer").apply();
            } else footer = "";

            if (price.getText() != null && price.getText().toString().replaceAll("[^\\d]", "").matches("\\d{1,18}")){
                // The grouped text is stripped back to digits. Example: "2.500" becomes 2500, and
                // fee becomes 2500 plus the transaction fee. Text without digits, or with more than
                // a long holds, counts as no fee of the user's.
                long userFee = Long.parseLong(price.getText().toString().replaceAll("[^\\d]", ""));
                fee = userFee + transaction.getFee();
                // Only the user's part is saved, so the next form is filled in without the
                // transaction fee.
                helper.getPreferences().edit().putLong("send_money_fee", userFee).apply();
            } else fee = transaction.getFee();
            // this.price is the field that shareReceipt reads; the plain price here is the text
            // input.
            this.price = helper.formatCurrency(transaction.getAmount() + fee);

            shareReceipt();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    private void shareImage(Uri uri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }
}
