/*
 * Shows the signed-in user's transactions in five status tabs and lets the user narrow them with a
 * search sheet. One TransactionFilter is seeded from the launching intent's extras in onCreate,
 * handed to every TransactionsFragment, and edited in place by the sheet's text watchers and
 * product picker. Applying or resetting a search does not touch the fragments directly. It writes
 * the filter back into the same intent as extras, starts this activity again and finishes the
 * current instance, so onCreate rebuilds everything from those extras. The "all" tab's result also
 * refreshes a cached custom bottom menu that the next onCreate applies.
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.PagerAdapter;
import app.config.Product;
import app.config.TransactionFilter;
import app.dialog.AlertBuilder;
import app.fragments.TransactionsFragment;
import app.network.AppToast;
import app.network.BottomMenuHelper;
import app.network.MenuActions;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

public class TransactionsActivity extends ContactPicker {

  /**
   * Intent extra names for the filter fields, which also serve as FilterTextWatcher keys; being
   * final String fields set from literals makes them constants, which is what lets them act as
   * switch case labels there.
   */
  final String keyExtra = "s_key";
  final String nameExtra = "s_name";
  final String sidExtra = "s_sid";
  final String fromDateExtra = "s_from_date";
  final String toDateExtra = "s_to_date";

  /**
   * Products from appConfig offered in the search sheet; each element is cast to Product when
   * read.
   */
  ArrayList filters;
  /**
   * The single filter object shared by every tab fragment and the search sheet, which edits it in
   * place.
   */
  TransactionFilter filterState;

  /**
   * Turns a dd-MM-yyyy string into epoch milliseconds using the device locale; an empty or
   * malformed string throws ParseException and yields 0, which callers treat as no date.
   */
  private long parseDate(String date) {
    DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", getResources().getConfiguration().locale);
    try {
      Date dt = dateFormat.parse(date);
      Objects.requireNonNull(dt);
      return dt.getTime();
    } catch (ParseException e) {
      return 0;
    }
  }

  private void showSearchDialog() {
    View searchDialogView = View.inflate(baseContext, R.layout.transactions_search_dialog, null);
    TextView dialogTitle = searchDialogView.findViewById(R.id.title);
    dialogTitle.setText(R.string.search);

    BottomSheetDialog modalBottomSheet =
      new BottomSheetDialog(baseContext);
    modalBottomSheet.setContentView(searchDialogView);
    // All wiring happens once the sheet is showing, and the peek height is set to the content's
    // height so the sheet opens at its full size rather than partly collapsed.
    modalBottomSheet.setOnShowListener(dialogInterface -> {
      FrameLayout bottomSheet =
        ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
      if (bottomSheet != null) {
        BottomSheetBehavior.from(bottomSheet)
          .setPeekHeight(searchDialogView.getHeight());
      }

      AutoCompleteTextView sProduk = searchDialogView.findViewById(R.id.sProduk);
      TextInputEditText sNomor = searchDialogView.findViewById(R.id.sNomor);
      TextInputEditText sDate1 = searchDialogView.findViewById(R.id.sDate1);
      TextInputEditText sDate2 = searchDialogView.findViewById(R.id.sDate2);

      // The edit text sits inside the TextInputLayout's inner frame, hence two parent hops to
      // reach the layout that owns the end icon; the contact picker writes the chosen number into
      // the field.
      TextInputLayout endIconLayout = (TextInputLayout) sNomor.getParent().getParent();
      endIconLayout.setEndIconOnClickListener(view -> {
        showContactPicker(sNomor, (number, name, photoUri) -> setTextAndSelect(sNomor, number));
      });

      // The fields are prefilled from the current filter before the text watchers are attached at
      // the end, so this initial text does not pass through them.
      sProduk.setText(filterState.getName());
      sNomor.setText(filterState.getSid());
      sDate1.setText(filterState.getFromDate());
      sDate2.setText(filterState.getToDate());

      // Index 0 of the dropdown is the "all" label, so dropdown position p maps to filters index p
      // - 1, for example position 3 reads filters.get(2). Only the key is set on a pick; the name
      // follows through the field's text watcher.
      if (!filters.isEmpty()) {
        String[] productNames = new String[filters.size() + 1];
        productNames[0] = getString(R.string.__all__);
        for (int i = 0; i < filters.size(); i++) {
          productNames[i+1] = ((Product) filters.get(i)).getName();
        }
        ArrayAdapter<String> produkAdapter = new ArrayAdapter<>(baseContext,
          android.R.layout.simple_spinner_dropdown_item, productNames);
        sProduk.setAdapter(produkAdapter);
        sProduk.setOnItemClickListener((parent, view, position, id) -> {
          // The "all" entry clears the key, and its label in the field makes the name watcher
          // store an empty name.
          if (position == 0) {
            filterState.setKey("");
            return;
          }
          filterState.setKey(((Product) filters.get(position - 1)).getKey());
        });
      } else {
        ((LinearLayout) sProduk.getParent().getParent().getParent()).setVisibility(View.GONE);
      }

      // The label also tells the listener which date it edits, since it is compared against the
      // from-date string.
      sDate1.setOnClickListener(new DatePickerClickListener(sDate1, getResources().getString(R.string.from_date)));
      sDate2.setOnClickListener(new DatePickerClickListener(sDate2, getResources().getString(R.string.to_date)));

      View searchBtn = searchDialogView.findViewById(R.id.sButton1);
      View resetBtn = searchDialogView.findViewById(R.id.sButton2);

      // Writes the filter into the current intent and starts this activity again with it,
      // finishing this instance so onCreate reloads every tab with the new filter.
      searchBtn.setOnClickListener(view -> {
        dialogInterface.dismiss();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        intent.putExtra(keyExtra, filterState.getKey());
        intent.putExtra(nameExtra, filterState.getName());
        intent.putExtra(sidExtra, filterState.getSid());
        intent.putExtra(fromDateExtra, filterState.getFromDate());
        intent.putExtra(toDateExtra, filterState.getToDate());
        startActivity(intent);
        finish();
      });
      // Same relaunch as search, but with every filter extra blank, which clears the filter.
      resetBtn.setOnClickListener(view -> {
        dialogInterface.dismiss();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        intent.putExtra(keyExtra, "");
        intent.putExtra(nameExtra, "");
        intent.putExtra(sidExtra, "");
        intent.putExtra(fromDateExtra, "");
        intent.putExtra(toDateExtra, "");
        startActivity(intent);
        finish();
      });

      // Watchers keep filterState in step with whatever the user types or picks in each field.
      sProduk.addTextChangedListener(new FilterTextWatcher(nameExtra));
      sNomor.addTextChangedListener(new FilterTextWatcher(sidExtra));
      sDate1.addTextChangedListener(new FilterTextWatcher(fromDateExtra));
      sDate2.addTextChangedListener(new FilterTextWatcher(toDateExtra));
    });

    modalBottomSheet.show();
  }

  /**
   * Hands the clicked menu item to MenuActions along with this activity.
   */
  public void menuClickListener(MenuItem item) {
    MenuActions.handleMenuItem(this, item);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Turns off the exit transition.
    overridePendingTransition(0, 0);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.transactions_activity);

    // Without stored credentials, the activity moves to login and returns before any view or
    // filterState is set up.
    if (appConfig.getUsername().isEmpty() || appConfig.getToken().isEmpty()) {
      finish();
      startActivity(new Intent(this, LoginActivity.class));
      return;
    }

    // No enter animation, matching back, so a relaunch for a search shows no transition.
    overridePendingTransition(0, 0);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // getStringExtra gives null for any missing extra; the filter is rebuilt this way from the
    // intent on every relaunch.
    filters = appConfig.getProducts();
    filterState = new TransactionFilter();
    filterState.setKey(getIntent().getStringExtra(keyExtra));
    filterState.setName(getIntent().getStringExtra(nameExtra));
    filterState.setSid(getIntent().getStringExtra(sidExtra));
    filterState.setFromDate(getIntent().getStringExtra(fromDateExtra));
    filterState.setToDate(getIntent().getStringExtra(toDateExtra));

    BottomNavigationView bottomNavigation = findViewById(R.id.navigation_bottom);
    // The hide_bottom_menu setting defaults to false, so the bottom bar shows unless it is
    // configured off.
    Boolean isBottomNavHidden = (Boolean) appConfig.getConfig("hide_bottom_menu", Boolean.FALSE);
    if (!isBottomNavHidden) {
      Menu bottomNavMenu = bottomNavigation.getMenu();
      bottomNavMenu.findItem(R.id.navb_transaksi).setChecked(true);

      // A menu cached from an earlier "all" tab response is applied right away, before any network
      // result arrives; a malformed cache is only logged.
      String customMenuJson = appConfig.getPreferences().getString("custom_bottom_menu", null);
      if (customMenuJson != null) {
        try {
          JSONObject customMenu = new JSONObject(appConfig.getPreferences().getString("custom_bottom_menu", "{}"));
          BottomMenuHelper.setupMenu(baseContext, bottomNavigation, customMenu);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      // Fonts are applied after the cached menu has been set up.
      for (int i = 0; i < bottomNavMenu.size(); i++) {
        applyMenuFont(bottomNavMenu.getItem(i));
      }
    } else {
      // Without the bottom bar, the toolbar's up arrow acts as back and the container's padding is
      // zeroed.
      toolbar.setNavigationOnClickListener(view -> onBackPressed());
      if (getSupportActionBar() != null) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }
      findViewById(R.id.constraint).setPadding(0, 0, 0, 0);
      bottomNavigation.setVisibility(View.GONE);
    }

    ViewPager2 viewPager = findViewById(R.id.pager);
    TabLayout tabLayout = findViewById(R.id.tabs);

    PagerAdapter pagerAdapter = new PagerAdapter(this);
    TransactionsFragment allTrxFragment = new TransactionsFragment("all", filterState);
    // Only the "all" tab reports its response. A successful response without a successful
    // bottom_menu drops the cached menu; otherwise its results are cached and applied at once.
    // Unsuccessful or unparsable responses leave the cache as it is.
    allTrxFragment.setResultListener(result -> {
      try {
        JSONObject json = new JSONObject(result);
        if (json.getBoolean("success")) {
          if (!json.has("bottom_menu") || !json.getJSONObject("bottom_menu").getBoolean("success")) {
            appConfig.getPreferences().edit().remove("custom_bottom_menu").apply();
            return;
          }
          JSONObject bottomMenu = json.getJSONObject("bottom_menu").getJSONObject("results");
          appConfig.getPreferences().edit().putString("custom_bottom_menu", bottomMenu.toString()).apply();
          BottomMenuHelper.setupMenu(baseContext, bottomNavigation, bottomMenu);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    });
    // Tab order is fixed here: position 0 is all, then the ok, ip, wp and cl statuses. Every
    // fragment receives the same filterState.
    pagerAdapter.addFragment(allTrxFragment, null, getString(R.string.all));
    pagerAdapter.addFragment(new TransactionsFragment("ok", filterState), null, getString(R.string.status_ok));
    pagerAdapter.addFragment(new TransactionsFragment("ip", filterState), null, getString(R.string.status_ip));
    pagerAdapter.addFragment(new TransactionsFragment("wp", filterState), null, getString(R.string.status_wp));
    pagerAdapter.addFragment(new TransactionsFragment("cl", filterState), null, getString(R.string.status_cl));
    viewPager.setAdapter(pagerAdapter);
    // The mediator creates one tab per fragment, titled from the adapter, which is why the bold
    // pass below must run after attach.
    new TabLayoutMediator(tabLayout, viewPager,
      (tab, position) -> tab.setText(pagerAdapter.getTitle(position))).attach();

    // Apply bold font for tab titles.
    ViewGroup tabs = (ViewGroup) tabLayout.getChildAt(0);
    // Walks the tab strip, which is the TabLayout's first child, and bolds each TextView inside
    // each tab view.
    int tabCount = tabs.getChildCount();
    for (int i = 0; i < tabCount; i++) {
      ViewGroup tab = (ViewGroup) tabs.getChildAt(i);
      int tabChildCount = tab.getChildCount();
      for (int t = 0; t < tabChildCount; t++) {
        View v = tab.getChildAt(t);
        if (v instanceof TextView) {
          ((TextView) v).setTypeface(getBoldTypeface(), Typeface.BOLD);
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuItem searchItem = menu.add(R.string.search);
    searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    View searchChild = View.inflate(baseContext, R.layout.search_menu_item, null);
    // The badge is kept only when a name, number or date filter is set; the product key is not
    // checked on its own.
    if (filterState.getName().isEmpty() && filterState.getSid().isEmpty()
    && filterState.getFromDate().isEmpty() && filterState.getToDate().isEmpty()) {
      searchChild.findViewById(R.id.badge).setVisibility(View.GONE);
    }
    searchItem.setActionView(searchChild);
    // The custom action view takes the item's clicks, so the listener goes on the view.
    searchChild.setOnClickListener(view -> showSearchDialog());

    // Only one of hide or show images is offered, matching the current setting. Either one flips
    // the setting and then relaunches with the current intent, so the active filter extras carry
    // over.
    if (appConfig.shouldShowProductImageButton()) {
      if (appConfig.shouldShowProductImage()) {
        MenuItem hideImage = menu.add(getString(R.string.hide_images));
        hideImage.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        hideImage.setOnMenuItemClickListener(item -> {
          appConfig.setShowProductImage(false);
          AppToast.makeToast(baseContext, getString(R.string.image_hidden), Toast.LENGTH_SHORT, AppToast.TYPE_INFO).show();
          Intent intent = getIntent();
          intent.putExtra("animation", "");
          startActivity(intent);
          finish();
          return true;
        });
      } else {
        MenuItem showImage = menu.add(getString(R.string.show_images));
        showImage.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        showImage.setOnMenuItemClickListener(item -> {
          appConfig.setShowProductImage(true);
          AppToast.makeToast(baseContext, getString(R.string.image_showing), Toast.LENGTH_SHORT, AppToast.TYPE_INFO).show();
          Intent intent = getIntent();
          intent.putExtra("animation", "");
          startActivity(intent);
          finish();
          return true;
        });
      }
    }

    return true;
  }

  /**
   * Opens a calendar dialog for one date field and writes the picked day back as dd-MM-yyyy text;
   * which filter date it edits follows from its label.
   */
  class DatePickerClickListener implements View.OnClickListener {

    TextInputEditText dateField;
    String label;

    DatePickerClickListener(TextInputEditText dateField, String label) {
      this.dateField = dateField;
      this.label = label;
    }

    @Override
    public void onClick(View view) {
      CalendarView datePicker = new CalendarView(baseContext);
      // Days after today cannot be picked.
      datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
      if (label.equals(getResources().getString(R.string.from_date))) {
        if (!filterState.getFromDate().isEmpty()) {
          long selectedDate = parseDate(filterState.getFromDate());
          if (selectedDate != 0) {
            datePicker.setDate(selectedDate);
          }
        }
      } else {
        // The to-date may not precede the from-date; an empty or unreadable from-date parses to 0
        // and leaves no lower bound.
        long minDate = parseDate(filterState.getFromDate());
        if (minDate != 0) {
          datePicker.setMinDate(minDate);
        }
        if (!filterState.getToDate().isEmpty()) {
          long selectedDate = parseDate(filterState.getToDate());
          if (selectedDate != 0) {
            datePicker.setDate(selectedDate);
          }
        }
      }
      // Clearing the field, once the picker shows its date, also clears the matching filterState
      // date through its FilterTextWatcher; closing the picker without picking puts it back.
      String oldDate = dateField.getText().toString();
      dateField.setText("");

      Dialog datePickerDialog = new AlertBuilder(baseContext).setTitle(label)
        .setView(datePicker).create();
      // Cancelling restores the old text. Picking a day calls dismiss, which does not fire the
      // cancel listener, so the new text stays.
      datePickerDialog.setOnCancelListener(dialog -> dateField.setText(oldDate));
      datePickerDialog.setOnShowListener(dialog -> {
        datePicker.setOnDateChangeListener((calendarView, year, month, dayOfMonth) -> {
          String day = String.valueOf(dayOfMonth);
          String monthText = String.valueOf(month + 1);
          String yearText = String.valueOf(year);
          // The callback's month is zero-based, and day and month are padded to two digits, so day
          // 7 with month 2 becomes 07-03 ahead of the year.
          if (day.length() == 1) {
            day = "0" + day;
          }
          if (monthText.length() == 1) {
            monthText = "0" + monthText;
          }
          dateField.setText(day + "-" + monthText + "-" + yearText);
          dialog.dismiss();
        });
      });
      datePickerDialog.show();
    }
  }

  /**
   * Copies each edit of one search field into filterState; the key names which filter field it
   * feeds, and only afterTextChanged does any work.
   */
  class FilterTextWatcher implements TextWatcher {

    String key;

    FilterTextWatcher(String key) {
      this.key = key;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s) {
      switch (key) {
        case nameExtra:
          // The dropdown's "all" label stands for no product name and is stored as empty.
          if (s.toString().equals(getResources().getString(R.string.__all__))) {
            filterState.setName("");
          } else {
            filterState.setName(s.toString());
          }
          break;
        case sidExtra:
          filterState.setSid(s.toString());
          break;
        case fromDateExtra:
          filterState.setFromDate(s.toString());
          break;
        case toDateExtra:
          filterState.setToDate(s.toString());
          break;
      }
    }
  }
}
