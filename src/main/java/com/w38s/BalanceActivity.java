/*
 * Shows the account balance and a three-tab transaction history (all, debit, credit), filtered by
 * a date range carried in the launching intent's extras, and lets the user send balance to another
 * user. onCreate sends the user to login when no username or token is stored, sets up the toolbar,
 * bottom menu and tabs, and seeds dateRange from the extras. The filter dialog edits that same
 * dateRange through DateTextWatcher and DateFieldClickListener, then relaunches the activity with
 * the chosen dates. Sending validates a bottom-sheet form, posts it to the send-balance endpoint
 * and relaunches on success.
 */
package com.w38s;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Objects;

import app.adapter.PagerAdapter;
import model.DateRange;
import app.dialog.AlertBuilder;
import app.dialog.ErrorDialogs;
import app.widget.LoadingDialog;
import fragment.PostListFragment;
import app.network.ApiRequester;
import app.network.AppToast;
import app.network.BottomMenuHelper;
import app.network.MenuActions;

import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

public class BalanceActivity extends BaseActivity {

    /**
     * These are constant variables, which lets DateTextWatcher use them as switch labels. The
     * filter buttons write the same two keys as literals.
     */
    final String fromDateKey = "s_from_date";
    final String toDateKey = "s_to_date";

    /**
     * Shared by the filter dialog, both date listeners and the three PostListFragment tabs. It is
     * created in onCreate before any of them read it.
     */
    DateRange dateRange;

    /**
     * Built on the first send and reused for later ones.
     */
    LoadingDialog progressDialog;

    /**
     * Returns epoch millis for a dd-MM-yyyy string. An empty or unparseable string gives 0, which
     * every caller treats as no date and ignores.
     */
    private long parseDate(String dateStr){
        DateFormat df = new SimpleDateFormat("dd-MM-yyyy", getResources().getConfiguration().locale);
        try {
            return Objects.requireNonNull(df.parse(dateStr)).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    private void sendBalance(String receiver, String amount, String note, String password){
        if(progressDialog == null){
            progressDialog = new LoadingDialog.LoadingDialogBuilder(baseContext)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }
        // A second tap while a request is pending finds the dialog already showing and does not
        // show it again.
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }
        // Starts from the common request parameters and adds the transfer fields. The amount
        // arrives here as plain digits.
        Map<String,String> params = appConfig.buildRequestParams();
        params.put("receiver",receiver);
        params.put("amount",amount);
        params.put("note",note);
        params.put("user_password",password);
        params.put("submit","send");

        // Both callbacks dismiss the loading dialog first, so it does not stay up after a reply or
        // an error.
        new ApiRequester(BalanceActivity.this).request(appConfig.buildApiUrl("send-balance"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                progressDialog.dismiss();
                ErrorDialogs.showError(baseContext, errorMessage,false);
            }

            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject resObj = new JSONObject(response);
                    // When success is false, the server's message is shown and the send sheet
                    // stays open for another try.
                    if(resObj.getBoolean("success")){
                        AppToast.makeToast(baseContext, resObj.getString("message"), Toast.LENGTH_LONG, AppToast.TYPE_SUCCESS).show();

                        // The relaunch reuses the current intent, so its date filter extras
                        // carry over. finish() replaces this instance instead of stacking a
                        // second one.
                        startActivity(getIntent().putExtra("animation",""));
                        finish();
                    }else{
                        ErrorDialogs.showError(baseContext, resObj.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON reports the parser's message instead.
                    ErrorDialogs.showError(baseContext, Objects.requireNonNull(e.getMessage()),false);
                }
            }
        } );
    }

    /**
     * The sheet's widgets are wired in the show listener, after layout, so view.getHeight() gives
     * the content height. That height is used as the peek height, which shows the whole form at
     * once.
     */
    private void showSendDialog(){
        View view = View.inflate(baseContext,R.layout.send_balance_dialog,null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.send_balance);
        BottomSheetDialog dialog = new BottomSheetDialog(baseContext);
        dialog.setContentView(view);
        dialog.setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
            }

            EditText amount = view.findViewById(R.id.amount);
            // Groups the digits while typing, so the field holds text like 1.000 rather than 1000.
            amount.addTextChangedListener(new AmountTextWatcher(BalanceActivity.this,amount));

            view.findViewById(R.id.button).setOnClickListener(v -> {
                TextInputEditText sUser = view.findViewById(R.id.user);
                TextInputEditText sNote = view.findViewById(R.id.note);
                TextInputEditText sPassword = view.findViewById(R.id.password);

                // All three checks run even after one fails, so every invalid field is flagged in
                // one tap.
                boolean error = false;

                // The edit text's grandparent is the enclosing TextInputLayout, which draws the
                // error under the field.
                if(sUser.getText() == null || sUser.getText().length() < 4){
                    ((TextInputLayout)sUser.getParent().getParent()).setError(getString(R.string.error_username_length));
                    error = true;
                }

                // The length includes grouping dots. So 99 (two characters) is rejected, while 100
                // and 1.000 pass, which makes 100 the smallest amount accepted.
                if(amount.getText() == null || amount.getText().length() < 3){
                    AppToast.makeToast(baseContext, getString(R.string.error_transfer_amount),Toast.LENGTH_SHORT,AppToast.TYPE_ERROR).show();
                    error = true;
                }

                if(sPassword.getText() == null || sPassword.getText().length() < 6){
                    ((TextInputLayout)sPassword.getParent().getParent()).setError(getString(R.string.password_length_helper));
                    error = true;
                }

                // The dots are stripped again, so 1.250.000 is sent as 1250000. A null note is
                // sent as an empty string.
                if(!error){
                    sendBalance(
                            Objects.requireNonNull(sUser.getText()).toString(),
                            Objects.requireNonNull(amount.getText()).toString().replaceAll("[^\\d]", ""),
                            sNote.getText() != null ? sNote.getText().toString() : "",
                            Objects.requireNonNull(sPassword.getText()).toString()
                    );
                }

            });
        });
        dialog.show();
    }

    /**
     * Lets the user pick both date bounds. Apply or Reset closes the sheet and restarts the
     * activity with new extras, so onCreate rebuilds dateRange and the tabs from them.
     */
    private void showFilterDialog(){
        View dialogView = View.inflate(baseContext,R.layout.balance_filter_dialog, null);
        ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.filter);
        BottomSheetDialog dialog = new BottomSheetDialog(baseContext);
        dialog.setContentView(dialogView);
        dialog.setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(dialogView.getHeight());
            }

            TextInputEditText sDate1 = dialogView.findViewById(R.id.sDate1);
            TextInputEditText sDate2 = dialogView.findViewById(R.id.sDate2);

            // The fields start from the current range. The watchers are added only at the end, so
            // these initial setText calls do not write into dateRange.
            sDate1.setText(dateRange.getFromDate());
            sDate2.setText(dateRange.getToDate());

            sDate1.setOnClickListener(new DateFieldClickListener(sDate1, getResources().getString(R.string.from_date)));
            sDate2.setOnClickListener(new DateFieldClickListener(sDate2, getResources().getString(R.string.to_date)));

            dialogView.findViewById(R.id.sButton1).setOnClickListener(view -> {
                dialogInterface.dismiss();

                // Reuses the launching intent, so other extras carry over; only the dates change.
                // The relaunch rereads them in onCreate.
                Intent i = getIntent();
                i.putExtra("animation","");
                i.putExtra("s_from_date",dateRange.getFromDate());
                i.putExtra("s_to_date",dateRange.getToDate());
                startActivity(i);
                finish();
            });

            dialogView.findViewById(R.id.sButton2).setOnClickListener(view -> {
                dialogInterface.dismiss();

                // Both extras become empty strings, the state onCreateOptionsMenu checks before
                // hiding the filter badge.
                Intent i = getIntent();
                i.putExtra("animation","");
                i.putExtra("s_from_date","");
                i.putExtra("s_to_date","");
                startActivity(i);
                finish();
            });

            // From here on, each change to a field is copied into dateRange, which is what Apply
            // reads, rather than the fields themselves.
            sDate1.addTextChangedListener(new DateTextWatcher(fromDateKey));
            sDate2.addTextChangedListener(new DateTextWatcher(toDateKey));
        });
        dialog.show();
    }


    public void menuClickListener(MenuItem item){
        MenuActions.handleMenuItem(this,item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the closing transition runs with no animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_activity);

        // With no stored username or token, this screen closes and login opens. The return skips
        // the rest of setup.
        if(appConfig.getUsername().isEmpty() || appConfig.getToken().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        overridePendingTransition(0,0);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView balanceView = findViewById(R.id.accountBalance);
        // Shows the last cached balance string, or the dot3 placeholder until one has been saved.
        balanceView.setText(appConfig.getPreferences().getString("balance_str",getString(R.string.dot3)));

        if(getIntent().getBooleanExtra("transfer",false)){
            // The extra is removed because later relaunches reuse this same intent. Without that,
            // a relaunch after a send or a filter change would open the send sheet again.
            getIntent().removeExtra("transfer");
            showSendDialog();
        }

        MaterialButton addBalance = findViewById(R.id.addBalance);
        MaterialButton send = findViewById(R.id.send);

        // The separate add-balance button is hidden, and the send button is relabelled and pointed
        // at DepositActivity. Sending itself is reached by tapping the balance view.
        addBalance.setVisibility(View.GONE);
        send.setText(R.string.add_balance);

        addBalance.setOnClickListener(view -> startActivity(new Intent(baseContext, DepositActivity.class)));
        findViewById(R.id.balance).setOnClickListener(view -> showSendDialog());

        send.setOnClickListener(view -> startActivity(new Intent(baseContext, DepositActivity.class)));

        dateRange = new DateRange();
        // Must be filled before the fragments and the options menu read dateRange.
        dateRange.setFromDate(getIntent().getStringExtra(fromDateKey));
        dateRange.setToDate(getIntent().getStringExtra(toDateKey));

        // Menu
        BottomNavigationView bottomNavView = findViewById(R.id.navigation_bottom);
        // Unless hide_bottom_menu is set, the menu marks this screen and applies any cached custom
        // layout. Otherwise the toolbar gets an up arrow, the scroll view's padding is cleared and
        // the menu is hidden.
        if(!(Boolean) appConfig.getConfig("hide_bottom_menu", false)) {
            Menu bottomNavMenu = bottomNavView.getMenu();
            MenuItem menuItem = bottomNavMenu.findItem(R.id.navb_saldo);
            menuItem.setChecked(true);

            // A cached menu is applied at once; the all tab's reply may replace it later. A cached
            // value that is not valid JSON is only logged.
            if(appConfig.getPreferences().getString("custom_bottom_menu",null) != null){
                try {
                    BottomMenuHelper.setupMenu(baseContext, bottomNavView, new JSONObject(appConfig.getPreferences().getString("custom_bottom_menu","{}")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            for (int i = 0; i < bottomNavMenu.size(); i++) {
                MenuItem item = bottomNavMenu.getItem(i);
                applyMenuFont(item);
            }
        }else{
            toolbar.setNavigationOnClickListener(view -> {
                onBackPressed();
            });

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            View nestedScrollView = findViewById(R.id.nestedScrollView);
            nestedScrollView.setPadding(0,0,0,0);

            bottomNavView.setVisibility(View.GONE);
        }
        // Menu end

        ViewPager2 pager = findViewById(R.id.pager);
        TabLayout tabs = findViewById(R.id.tabs);
        PagerAdapter pagerAdapter = new PagerAdapter(BalanceActivity.this);

        PostListFragment allPostsFragment = new PostListFragment("all", dateRange);
        // The all tab's reply also carries the bottom menu. A successful menu is cached and
        // applied at once. Any other successful reply removes the cache, so the next launch skips
        // setupMenu.
        allPostsFragment.setOnResponseListener((data) -> {
            try {
                JSONObject dResult = new JSONObject(data);
                if(dResult.getBoolean("success")){
                    if(dResult.has("bottom_menu") && dResult.getJSONObject("bottom_menu").getBoolean("success")){
                        JSONObject menuObj = dResult.getJSONObject("bottom_menu").getJSONObject("results");

                        appConfig.getPreferences().edit().putString("custom_bottom_menu", menuObj.toString()).apply();
                        BottomMenuHelper.setupMenu(baseContext, bottomNavView, menuObj);
                    }else{
                        appConfig.getPreferences().edit().remove("custom_bottom_menu").apply();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        // Tab order is all, debit, credit, and every fragment shares the same dateRange object.
        pagerAdapter.addFragment(allPostsFragment, null,getString(R.string.all));
        pagerAdapter.addFragment(new PostListFragment("debet", dateRange), null, getString(R.string.debit));
        pagerAdapter.addFragment(new PostListFragment("kredit", dateRange), null, getString(R.string.credit));
        pager.setAdapter(pagerAdapter);

        new TabLayoutMediator(tabs, pager, (tab, position) -> tab.setText(pagerAdapter.getTitle(position))).attach();

        // attach() has already created one tab view per page under the TabLayout's first child.
        // Each TextView inside those tab views gets the bold typeface.
        ViewGroup vg = (ViewGroup) tabs.getChildAt(0);
        int vgTabCnt = vg.getChildCount();
        for (int t = 0; t < vgTabCnt; t++) {
            ViewGroup vgCon = (ViewGroup) vg.getChildAt(t);
            int vgConCnt = vgCon.getChildCount();
            for (int c = 0; c < vgConCnt; c++) {
                View tabView = vgCon.getChildAt(c);
                if (tabView instanceof TextView) {
                    ((TextView) tabView).setTypeface(getBoldTypeface(), Typeface.BOLD);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single Filter action that is always shown. Its custom view carries a badge, which
        // stays visible while either bound is set.
        final MenuItem item = menu.add(getString(R.string.filter) );
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        View filterActionView = View.inflate(baseContext, R.layout.filter_menu_item, null);
        if(dateRange.getFromDate().isEmpty() && dateRange.getToDate().isEmpty()){
            filterActionView.findViewById(R.id.badge).setVisibility(View.GONE);
        }
        item.setActionView(filterActionView);

        // Taps land on the custom action view, so the listener is set on that view.
        filterActionView.setOnClickListener(v -> {
            showFilterDialog();
        });

        return true;
    }

    /**
     * Opens a calendar for one date field. label both titles the dialog and, compared with the
     * from_date string, decides which bound the field edits.
     */
    class DateFieldClickListener implements View.OnClickListener {

        TextInputEditText dateField;
        String label;

        DateFieldClickListener(TextInputEditText textDate, String label){
            this.dateField = textDate;
            this.label = label;
        }

        @Override
        public void onClick(View view) {
            CalendarView cv = new CalendarView(baseContext);
            // Days after today cannot be picked.
            cv.setMaxDate(Calendar.getInstance().getTimeInMillis());

            // The from field only preselects the stored from date. The to field also cannot go
            // before the from date.
            if(label.equals(getResources().getString(R.string.from_date))){
                if(!dateRange.getFromDate().isEmpty()){
                    long d = parseDate(dateRange.getFromDate());
                    if(d != 0L) cv.setDate(d);
                }
            }else{
                // An empty from date parses to 0, so no minimum is set.
                long f = parseDate(dateRange.getFromDate());
                if(f != 0L) cv.setMinDate(f);

                if(!dateRange.getToDate().isEmpty()){
                    long d = parseDate(dateRange.getToDate());
                    if(d != 0L) cv.setDate(d);
                }
            }
            // Clearing the field, once the calendar shows its date, fires DateTextWatcher, which
            // empties that bound until a day is picked; closing the calendar without a pick puts
            // the old date back.
            String oldDate = dateField.getText().toString();
            dateField.setText("");

            Dialog dialog = new AlertBuilder(baseContext)
                    .setTitle(label)
                    .setView(cv)
                    .create();
            dialog.setOnCancelListener(calendarDialog -> dateField.setText(oldDate));
            dialog.setOnShowListener(calendarDialog -> {
                cv.setOnDateChangeListener((calendar, year, month, dayOfMonth) -> {
                    String d = String.valueOf(dayOfMonth);
                    // The month is zero-based and both parts are padded. For example, month 2 and
                    // day 5 give 05-03- followed by the year.
                    String m = String.valueOf((month + 1));
                    String y = String.valueOf(year);

                    if(d.length() == 1){
                        d = "0" + d;
                    }
                    if(m.length() == 1){
                        m = "0" + m;
                    }

                    String date = d + "-" + m + "-" + y ;
                    // This setText fires DateTextWatcher, which stores the value in dateRange
                    // before the calendar closes.
                    dateField.setText(date);
                    calendarDialog.dismiss();
                });
            });
            dialog.show();
        }
    }

    /**
     * Copies a field's text into the matching bound of dateRange on every edit, including the
     * clearing done before a calendar opens.
     */
    class DateTextWatcher implements TextWatcher {
        String key;

        DateTextWatcher(String key){
            this.key = key;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A key matching neither constant is ignored.
            switch (key) {
                case fromDateKey -> dateRange.setFromDate(s.toString());
                case toDateKey -> dateRange.setToDate(s.toString());
            }
        }
    }


}
