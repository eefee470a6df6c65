/*
 * Ordering screen for one product: it finds the product from the intent, shows that product's
 * vouchers for a single chosen provider in a grid, and collects a customer ID and a phone number.
 * Vouchers and phone-prefix validators come first from appConfig's cache. loadData refreshes them
 * with one ApiRequester call. Provider chips are built from providers, and providerNames is the
 * id-to-name index that matchProvider relies on. Typing a phone number, through PhoneTextWatcher,
 * runs each validator's regex against it and selects the first matching provider. Other helpers
 * fill a chosen field from contacts, favorites, a barcode scanner in a bottom sheet, a date picker
 * or a voice result, and the location dialogs end by submitting sheetState to orderSheet or
 * closing it.
 */
package com.w38s;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import app.adapter.ProductAdapter;

import app.config.Contact;
import app.config.PermissionHelper;
import app.config.Product;
import app.config.Voucher;

import app.dialog.AlertBuilder;
import app.dialog.CheckoutDialog;
import app.dialog.ErrorDialogs;
import app.dialog.FavoriteContactsDialog;
import app.dialog.PrivacyBottomSheet;
import app.dialog.TosBottomSheet;

import app.network.ApiRequester;
import app.network.AppToast;

import app.widget.LoadingDialog;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.zxing.Result;

import web.id.isipulsa.appkita.R;

/**
 * startContactSelection, formatPhone, setTextAndSelect and appConfig are not declared here, so
 * they come from ContactPicker or above. As a ZXing ResultHandler, this class receives decoded
 * scans in handleResult.
 */
public class OrderActivityV2 extends ContactPicker implements ZXingScannerView.ResultHandler {

    /**
     * Both flags are set only in initInputs, from the product's customer ID label.
     */
    boolean barcodeMode, dateMode;
    final Context context = this;
    Product product;
    CheckoutDialog orderSheet;
    /**
     * Passed unchanged to orderSheet.submit whenever a location step ends or is skipped.
     */
    Map sheetState;
    /**
     * Owned by PhoneTextWatcher, which cancels it on every edit and replaces it after each one.
     */
    Timer debounceTimer;
    /**
     * The whole phone number from the last successful match. A null value forces the next
     * matchProvider call to run the validators again.
     */
    String lastPrefix;
    /**
     * Each element is read by matchProvider as an object with a "regex" string and a "providers"
     * array of integer provider ids.
     */
    JSONArray validators;
    /**
     * Maps a provider id, as a string, to its display name. refreshProviderChips fills it, and
     * matchProvider uses it to skip ids that have no vouchers under this product.
     */
    HashMap providerNames;
    /**
     * Parsed from the provider_ids extra. While it is non-null, filterByProviderIds keeps only
     * vouchers whose provider id is one of its keys.
     */
    LinkedHashMap providerMap;
    /**
     * Vouchers of the current product. sortAndFilter reorders this list in place.
     */
    ArrayList<Voucher> providers;
    /**
     * True when the intent carries a non-zero provider_id. It then locks the provider dropdown and
     * stops phone-based matching.
     */
    boolean hasPresetProvider = false;
    /**
     * Provider id whose vouchers the grid shows. 0 means none is chosen, and sortAndFilter then
     * does nothing.
     */
    int selectedProvider = 0;
    RecyclerView recyclerView;
    GridLayoutManager gridManager;
    ProductAdapter adapter;
    /**
     * Values of pendingState: the screen intentLauncher was last opened for.
     */
    final int STATE_LOCATION_SETTINGS = 1, STATE_APP_SETTINGS = 2, STATE_VOICE_INPUT = 3;
    /**
     * Stays 0 until intentLauncher is first launched for one of the states above.
     */
    int pendingState = 0;
    ChipGroup providerChips;
    MaterialCardView providerCard;
    TextInputEditText customerIdInput, phoneInput;
    /**
     * The field that the next scan result or voice result is written into.
     */
    EditText searchInput, targetInput;
    TextView providerLabel;
    ImageView chevron;
    BottomSheetDialog scannerSheet;
    PermissionHelper.LocationMessages locationMessages;
    PermissionHelper.PermissionMessageProvider permissionMessages;

    ZXingScannerView scanner;

    ActivityResultLauncher<Intent> intentLauncher;
    ActivityResultLauncher<String[]> locationPermissionLauncher;

    /**
     * Hands the current sheetState to the order sheet. Does nothing while no sheet is open.
     */
    final void notifySheet() {
        if (orderSheet != null) {
            orderSheet.submit(sheetState);
        }
    }

    /**
     * Decides which input rows show from the product, then prefills them from the phone and
     * customer_id extras.
     */
    private void initInputs() {
        LinearLayout customerIdLayout = findViewById(R.id.customerIdLayout);
        LinearLayout phoneLayout = findViewById(R.id.phoneLayout);

        if (product.getCustomerIdLabel() != null) {
            // The edit text sits two levels below its TextInputLayout, so the hint is set on that
            // ancestor and not on the field itself.
            TextInputLayout input = (TextInputLayout) customerIdInput.getParent().getParent();
            input.setHint(product.getCustomerIdLabel());

            customerIdLayout.setVisibility(View.VISIBLE);
            // The checks ignore case and are exclusive. A label mentioning barcode or qrcode sets
            // only barcodeMode, even if it also contains tanggal.
            if (product.getCustomerIdLabel().toLowerCase().contains("barcode") || product.getCustomerIdLabel().toLowerCase().contains("qrcode")) {
                barcodeMode = true;
            } else if (product.getCustomerIdLabel().toLowerCase().contains("tanggal")) {
                dateMode = true;
            }
        }

        phoneLayout.setVisibility(product.isPhoneRequired() ? View.VISIBLE : View.GONE);

        // With the phone row hidden, the customer ID row is the last row, so its bottom margin is
        // dropped.
        if (customerIdLayout.getVisibility() == View.VISIBLE && phoneLayout.getVisibility() == View.GONE) {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) customerIdLayout.getLayoutParams();
            p.bottomMargin = 0;
        }

        if (getIntent().getStringExtra("phone") != null) {
            phoneInput.setText(getIntent().getStringExtra("phone"));
            // A preset provider is kept as it is. Otherwise the prefilled number picks its
            // provider at once, not through the debounced watcher.
            if (!hasPresetProvider) {
                matchProvider(formatPhone(getIntent().getStringExtra("phone")));
            }
        }

        if (getIntent().getStringExtra("customer_id") != null) {
            customerIdInput.setText(getIntent().getStringExtra("customer_id"));
        }

        // The watcher is attached after the prefill above, so setting the intent's phone does not
        // also schedule a debounced match.
        phoneInput.addTextChangedListener(new PhoneTextWatcher(this));
    }

    /**
     * Uses two columns when the saved list_mode is "grid" (also the default when unset) and one
     * column otherwise. Row clicks go to ItemClickListener.
     */
    private void initRecycler() {
        recyclerView = findViewById(R.id.recyclerView);
        gridManager = new GridLayoutManager(context, appConfig.getPreferences().getString("list_mode", "grid").equals("grid") ? 2 : 1);
        recyclerView.setLayoutManager(gridManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ProductAdapter(context);
        adapter.setHideSecondaryText(true);
        adapter.setListener(new ItemClickListener(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Wires the search box and the clear, sort and layout buttons. gridManager must already exist,
     * because the layout icon reads its span count.
     */
    private void initSearchAndButtons() {
        final ImageButton clearButton = findViewById(R.id.close);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-runs the adapter filter. sortAndFilter clears this box, which runs
                // the filter again with an empty query.
                adapter.getFilter().filter(s.toString());
                if (s.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });

        clearButton.setOnClickListener(v -> searchInput.setText(""));

        final ImageButton sort = findViewById(R.id.sort);
        // Flips between price order and name order, then re-applies the order to the provider on
        // screen. With no provider chosen, sortAndFilter returns early and only the flag changes.
        sort.setOnClickListener(v -> {
            if (appConfig.isSortEnabled()) {
                appConfig.setSortEnabled(false);
                AppToast.makeToast(context, getString(R.string.sort_by_name), Toast.LENGTH_SHORT, AppToast.TYPE_INFO).show();
            } else {
                appConfig.setSortEnabled(true);
                AppToast.makeToast(context, getString(R.string.sort_by_low_price), Toast.LENGTH_SHORT, AppToast.TYPE_INFO).show();
            }
            sortAndFilter(selectedProvider);
        });

        final ImageButton layout = findViewById(R.id.layout);
        // The icon shows the mode a tap switches to: a list icon while in two columns, a grid icon
        // while in one.
        if (gridManager.getSpanCount() == 2) {
            layout.setImageResource(R.drawable.ic_baseline_view_list_24);
        } else {
            layout.setImageResource(R.drawable.ic_baseline_grid_view_24);
        }
        // Each tap toggles between 2 and 1 columns and saves the choice under list_mode, so
        // initRecycler restores it next time.
        layout.setOnClickListener(v -> {
            if (gridManager.getSpanCount() == 2) {
                gridManager.setSpanCount(1);
                appConfig.getPreferences().edit().putString("list_mode", "list").apply();
                layout.setImageResource(R.drawable.ic_baseline_grid_view_24);
            } else {
                gridManager.setSpanCount(2);
                appConfig.getPreferences().edit().putString("list_mode", "grid").apply();
                layout.setImageResource(R.drawable.ic_baseline_view_list_24);
            }
        });
    }

    /**
     * Runs once fine location is granted. If GPS is off, a non-cancelable dialog offers the
     * location settings. If GPS is on, a LoadingDialog requests a location and submits sheetState
     * when it is dismissed. If there is no LocationManager, sheetState is submitted at once.
     */
    private void checkLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                String locServices = locationMessages.getServiceDisabledMessage();
                View customMessage = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                TextView textMessage = customMessage.findViewById(R.id.message);
                // FROM_HTML_MODE_LEGACY is passed on Android N and later, where the one-argument
                // fromHtml is deprecated. The same pattern repeats for every configured message
                // below.
                textMessage.setText(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                Html.fromHtml(locServices, Html.FROM_HTML_MODE_LEGACY) :
                                Html.fromHtml(locServices)
                );
                textMessage.setOnTouchListener(createLinkClickListener(textMessage));
                new AlertBuilder(context)
                        .setCancelable(false)
                        .setTitle(R.string.location_service)
                        .setView(customMessage)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            if (orderSheet != null) {
                                if (locationMessages.getSettings().isRequired()) {
                                    orderSheet.dismissDialog();
                                    orderSheet = null;
                                } else {
                                    orderSheet.submit(sheetState);
                                }
                            }
                        })
                        .setPositiveButton(R.string.open_settings, (dialog, which) -> {
                            // The result callback ignores this state, so returning from location
                            // settings does nothing there.
                            pendingState = STATE_LOCATION_SETTINGS;
                            intentLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        })
                        .show();
            } else {
                LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(context)
                        .requestLocation(this, true)
                        .build();

                // The sheet is submitted whether or not a location was obtained, because this
                // listener runs on any dismissal of the loading dialog.
                loading.setOnDismissListener(dialog -> {
                    if (orderSheet != null) {
                        orderSheet.submit(sheetState);
                    }
                });
                loading.show();
            }
        } else {
            if (orderSheet != null) {
                orderSheet.submit(sheetState);
            }
        }
    }

    /**
     * Opens the favorite contacts dialog. Picking an entry writes its number into targetField, and
     * the dialog's add action fills the dialog's own name and phone fields from a device contact.
     */
    private void showPicker(final EditText targetField) {
        final FavoriteContactsDialog dialog = new FavoriteContactsDialog(this);
        dialog.setListener(new FavoriteContactsDialog.ContactListener() {
            @Override
            public void onContactSelected(int index, Contact item) {
                targetField.setText(item.getNumber());
                if (targetField.isFocused()) {
                    targetField.setSelection(item.getNumber().length());
                }
            }

            @Override
            public void onAddRequested(TextInputEditText nameInput, TextInputEditText phoneInput) {
                startContactSelection((number, name, photoUri) -> {
                    // Name and number are applied separately, so a contact that has only one of
                    // them fills just that field.
                    if (name != null) {
                        nameInput.setText(name);
                        if (nameInput.isFocused()) {
                            nameInput.setSelection(name.length());
                        }
                    }
                    if (number != null) {
                        phoneInput.setText(number);
                        if (phoneInput.isFocused()) {
                            phoneInput.setSelection(number.length());
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * With force false, it returns early when vouchers and validators are both already cached. A
     * fetch therefore happens only on first use or through pull-to-refresh. A non-cancelable
     * loading dialog stays up until the request ends.
     */
    private void loadData(boolean force) {
        if (!force) {
            if (!providers.isEmpty() && validators.length() != 0) {
                return;
            }
        }
        final LoadingDialog loading;

        loading = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();

        loading.show();

        // One request fetches the balance, the validators and this product's vouchers; the
        // vouchers entry carries the product id.
        Map params = appConfig.buildRequestParams();
        params.put("requests[0]", "balance");
        params.put("requests[2]", "validators");
        params.put("requests[vouchers][product]", product.getId());

        new ApiRequester(this).request(appConfig.buildApiUrl("get"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onError(String s) {
                loading.dismiss();
                ErrorDialogs.showError(context, s, false);
            }

            @Override
            public void onSuccess(String response) {
                loading.dismiss();
                try {
                    JSONObject res = new JSONObject(response);
                    if (res.getBoolean("success")) {
                        if (res.has("validators")) {
                            // Kept in memory for matchProvider and saved to appConfig, where
                            // onCreate reads it on the next visit.
                            validators = res.getJSONObject("validators").getJSONArray("results");
                            appConfig.setValidators(validators);
                        }

                        if (res.has("vouchers")) {
                            // Vouchers are saved first, then read back through
                            // appConfig.getVouchers and filtered by providerMap, the same way
                            // onCreate loads them.
                            appConfig.saveVouchers(product.getId(), res.getJSONObject("vouchers").getJSONArray("results"));
                            providers = filterByProviderIds(appConfig.getVouchers(product.getId()));

                            // Applies the intent's provider_id with the same rule that onCreate
                            // uses.
                            if (getIntent().getIntExtra("provider_id", 0) != 0) {
                                hasPresetProvider = true;
                                selectedProvider = getIntent().getIntExtra("provider_id", 0);
                            }
                            // Chip state is reset before the rebuild. A fresh providerNames lets
                            // refreshProviderChips add a chip for every provider. A null
                            // lastPrefix lets the next match run. The empty label hides the
                            // provider card and the filter row through the label watcher.
                            providerNames = new HashMap<>();
                            lastPrefix = null;

                            providerChips.removeAllViews();
                            providerLabel.setText("");

                            if (adapter != null) {
                                adapter.clear();
                            }
                            refreshProviderChips();
                            // A number already in the phone field is matched against the new
                            // chips at once.
                            if (adapter != null && !hasPresetProvider && phoneInput.getText() != null && phoneInput.getText().length() != 0) {
                                // The preset check comes first, so a preset provider is never
                                // replaced by a match from the phone number.
                                matchProvider(formatPhone(phoneInput.getText().toString()));
                            }
                        }
                    } else {
                        // A response whose success is false shows its message field as the error.
                        ErrorDialogs.showError(context, res.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
    }

    /**
     * Chooses providers from a phone number. Every validator whose regex is found in the number
     * adds those of its provider ids that appear in providerNames. The first such id becomes the
     * selection, and the chip row is cut down to the collected ids. With no match, the label and
     * grid are cleared and refreshProviderChips runs. Example: after a match on 123, typing 1234
     * skips all of this, while changing the number to 124 runs it again.
     */
    final void matchProvider(String phoneNumber) {
        // Re-match only when the number no longer extends the last matched prefix
        if (lastPrefix == null || !phoneNumber.startsWith(lastPrefix)) {
            try {
                int firstProviderId = 0;
                List addedProviderIds = new ArrayList();

                for (int i = 0; i < validators.length(); i++) {
                    JSONObject validator = validators.getJSONObject(i);
                    // find() needs the pattern only somewhere in the number, so any anchoring has
                    // to be written into each regex.
                    if (Pattern.compile(validator.getString("regex")).matcher(phoneNumber).find()) {
                        // The whole number, not just the matched part, becomes lastPrefix. Any
                        // longer number that starts with it then skips re-matching.
                        lastPrefix = phoneNumber;
                        JSONArray prefixProviders = validator.getJSONArray("providers");
                        for (int j = 0; j < prefixProviders.length(); j++) {
                            // Ids with no chip, meaning no vouchers for this product, are skipped.
                            // addedProviderIds keeps each id once, in the order of validators and
                            // then of their providers.
                            if (providerNames.containsKey(String.valueOf(prefixProviders.getInt(j)))) {
                                String id = String.valueOf(prefixProviders.getInt(j));
                                if (!addedProviderIds.contains(id)) {
                                    addedProviderIds.add(id);
                                }
                                if (firstProviderId == 0) {
                                    firstProviderId = prefixProviders.getInt(j);
                                }
                            }
                        }
                    }
                }
                if (firstProviderId != 0) {
                    // The chip row is collapsed and the chevron reset before the row is narrowed
                    // to the matched providers.
                    providerChips.setVisibility(View.GONE);
                    chevron.animate().rotation(0).setInterpolator(new AccelerateDecelerateInterpolator());
                    filterProviderChips(addedProviderIds);
                    selectedProvider = firstProviderId;
                    providerLabel.setText((CharSequence) providerNames.get(String.valueOf(selectedProvider)));
                    sortAndFilter(selectedProvider);
                } else {
                    // Resetting lastPrefix makes the next edit try the validators again.
                    lastPrefix = null;
                    refreshProviderChips();
                    providerLabel.setText("");
                    adapter.clear();
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * A tap on a link returns false so the TextView still handles the event; a tap elsewhere
     * returns true and consumes it. Only the first span at the tapped offset counts. "tos" and
     * "privacy-policy" open in-app sheets, and any other URL goes to appConfig.handleUrl.
     */
    private View.OnTouchListener createLinkClickListener(TextView textMessage) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                Spanned value = (Spanned) textMessage.getText();
                // Converts the touch point into a character offset in the text, so the spans under
                // the finger can be looked up.
                int offset = appConfig.getOffsetAtPoint(textMessage, event.getX(), event.getY());
                android.text.style.URLSpan[] spans = value.getSpans(offset, offset, android.text.style.URLSpan.class);

                if (spans.length > 0) {
                    if (spans[0].getURL().equals("tos")) {
                        new TosBottomSheet(OrderActivityV2.this, true).setListener(new TosBottomSheet.TosListener() {
                            @Override
                            public void onAgree() {
                            }

                            @Override
                            public void onDisagree() {
                            }
                        }).show();
                    } else if (spans[0].getURL().equals("privacy-policy")) {
                        new PrivacyBottomSheet(OrderActivityV2.this, true).setListener(new PrivacyBottomSheet.PrivacyListener() {
                            @Override
                            public void onAgree() {
                            }

                            @Override
                            public void onDisagree() {
                            }
                        }).show();
                    } else {
                        appConfig.handleUrl(spans[0].getURL());
                    }
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * Rebuilds the chip row from providers, one chip per provider id, in list order. The provider
     * card is made to toggle the row open and closed. A chip is added only for an id that is not
     * yet in providerNames, so every chip appears only when providerNames starts empty, as
     * onCreate and loadData leave it.
     */
    private void refreshProviderChips() {
        providerCard.setClickable(true);
        chevron.setVisibility(View.VISIBLE);
        providerCard.setOnClickListener(v -> {
            if (providerChips.getVisibility() == View.GONE) {
                // Opening rotates the chevron to 180 degrees and slides the row down. Closing
                // rotates the chevron back and hides the row without animation.
                chevron.animate().rotation(180).setInterpolator(new AccelerateDecelerateInterpolator());
                providerChips.setVisibility(View.VISIBLE);
                providerChips.startAnimation(android.view.animation.AnimationUtils.loadAnimation(context, R.anim.slide_down));
            } else {
                chevron.animate().rotation(0).setInterpolator(new AccelerateDecelerateInterpolator());
                providerChips.setVisibility(View.GONE);
            }
        });

        providerChips.removeAllViews();
        for (int i = 0; i < providers.size(); i++) {
            String id = String.valueOf(providers.get(i).getProviderId());
            if (!providerNames.containsKey(id)) {
                providerNames.put(id, providers.get(i).getProviderName());

                final int providerId = providers.get(i).getProviderId();
                final Chip chip = new Chip(context);
                chip.setText(providers.get(i).getProviderName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    chip.setTooltipText(providers.get(i).getProviderName());
                }

                chip.setTextColor(getResources().getColor(R.color.colorPrimary));
                chip.setBackgroundColor(Color.parseColor("#f9f9f9"));
                chip.setChipStrokeColorResource(R.color.colorPrimary);

                // Picking a chip shows its name, closes the row through the card's own click
                // handler, and loads that provider's vouchers.
                chip.setOnClickListener(v -> {
                    providerLabel.setText(chip.getText());
                    providerCard.performClick();
                    selectedProvider = providerId;
                    sortAndFilter(providerId);
                });
                providerChips.addView(chip);
            }
        }

        // A preset provider that has vouchers is shown and loaded right away. If it has no
        // vouchers, the label stays empty and the card stays hidden.
        if (hasPresetProvider && providerNames.containsKey(String.valueOf(selectedProvider))) {
            providerLabel.setText((CharSequence) providerNames.get(String.valueOf(selectedProvider)));
            sortAndFilter(selectedProvider);
        }

        //  Disable the dropdown when the provider is preset or there is at most one provider
        if (hasPresetProvider || providerNames.size() <= 1) {
            providerCard.setClickable(false);
            providerCard.setOnClickListener(null);
            chevron.setVisibility(View.GONE);
        }
    }

    /**
     * Builds chips the same way as refreshProviderChips, but only for ids in providerIds, which
     * holds strings. It keeps its own added list for de-duplication and leaves providerNames
     * unchanged.
     */
    private void filterProviderChips(List providerIds) {
        providerCard.setClickable(true);
        chevron.setVisibility(View.VISIBLE);
        providerCard.setOnClickListener(v -> {
            if (providerChips.getVisibility() == View.GONE) {
                chevron.animate().rotation(180).setInterpolator(new AccelerateDecelerateInterpolator());
                providerChips.setVisibility(View.VISIBLE);
                providerChips.startAnimation(android.view.animation.AnimationUtils.loadAnimation(context, R.anim.slide_down));
            } else {
                chevron.animate().rotation(0).setInterpolator(new AccelerateDecelerateInterpolator());
                providerChips.setVisibility(View.GONE);
            }
        });

        providerChips.removeAllViews();
        List added = new ArrayList();
        for (int i = 0; i < providers.size(); i++) {
            String id = String.valueOf(providers.get(i).getProviderId());
            if (providerIds.contains(id)) {
                if (!added.contains(id)) {
                    added.add(id);

                    final int providerId = providers.get(i).getProviderId();
                    final Chip chip = new Chip(context);
                    chip.setText(providers.get(i).getProviderName());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        chip.setTooltipText(providers.get(i).getProviderName());
                    }

                    chip.setTextColor(getResources().getColor(R.color.colorPrimary));
                    chip.setBackgroundColor(Color.parseColor("#f9f9f9"));
                    chip.setChipStrokeColorResource(R.color.colorPrimary);

                    chip.setOnClickListener(v -> {
                        providerLabel.setText(chip.getText());
                        providerCard.performClick();
                        selectedProvider = providerId;
                        sortAndFilter(providerId);
                    });
                    providerChips.addView(chip);
                }
            }
        }

        if (hasPresetProvider && providerNames.containsKey(String.valueOf(selectedProvider))) {
            providerLabel.setText((CharSequence) providerNames.get(String.valueOf(selectedProvider)));
            sortAndFilter(selectedProvider);
        }

        //  Disable the dropdown when the provider is preset or there is at most one provider
        if (hasPresetProvider || added.size() <= 1) {
            providerCard.setClickable(false);
            providerCard.setOnClickListener(null);
            chevron.setVisibility(View.GONE);
        }
    }

    /**
     * Records the field for handleResult. Below Android M, or when the camera is already granted,
     * the scanner opens directly. Otherwise the configured message is shown before the system
     * prompt.
     */
    final void requestCameraScan(EditText targetField) {
        targetInput = targetField;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            String permissionPrompt = permissionMessages.getRequestMessage();
            View customMessage = View.inflate(context, R.layout.custom_alert_dialog_message, null);
            TextView textMessage = customMessage.findViewById(R.id.message);
            textMessage.setText(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                            Html.fromHtml(permissionPrompt, Html.FROM_HTML_MODE_LEGACY) :
                            Html.fromHtml(permissionPrompt)
            );
            textMessage.setOnTouchListener(createLinkClickListener(textMessage));
            // Cancel does nothing. Next asks for the camera with request code 101, which
            // onRequestPermissionsResult handles.
            new AlertBuilder(context)
                    .setCancelable(false)
                    .setTitle(R.string.permission_request)
                    .setView(customMessage)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    })
                    .setPositiveButton(R.string.next, (dialog, which) -> requestPermissions(new String[]{Manifest.permission.CAMERA}, 101))
                    .show();
        } else {
            showScanner();
        }
    }

    /**
     * Builds a new scanner view inside a bottom sheet on every call. The camera starts only once
     * the sheet is shown and its design_bottom_sheet frame is found. The peek height is set to the
     * screen height, so the whole sheet shows at once.
     */
    private void showScanner() {
        View contentView = View.inflate(context, R.layout.barcode_scanner, null);
        ViewGroup contentFrame = contentView.findViewById(R.id.content_frame);
        scanner = new ZXingScannerView(this);
        contentFrame.addView(scanner);

        scannerSheet = new BottomSheetDialog(context);
        scannerSheet.setContentView(contentView);
        scannerSheet.setOnShowListener(dialogInterface -> {
            BottomSheetDialog sheet = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = sheet.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(dm.heightPixels);

                scanner.setResultHandler(this);
                scanner.startCamera();
            }
        });

        // Dismissal stops the camera and drops the scanner, so onPause and onResume no longer act
        // on it.
        scannerSheet.setOnDismissListener(dialogInterface -> {
            if (scanner != null) {
                scanner.stopCamera();
                scanner = null;
            }
        });
        scannerSheet.show();
    }

    /**
     * Writes the chosen date as a two-digit day, a two-digit month and the year joined by slashes,
     * then closes the dialog. CalendarView months start at 0, hence month + 1: day 5 of month
     * index 0 becomes 05/01/ followed by the year.
     */
    final void showDatePicker(final EditText target) {
        CalendarView calendar = new CalendarView(context);
        Dialog picker = new AlertBuilder(context).setView(calendar).create();
        picker.setOnShowListener(dialogInterface -> {
            calendar.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
                String date = String.valueOf(dayOfMonth);
                String monthText = String.valueOf(month + 1);
                String yearText = String.valueOf(year);

                if (date.length() == 1) {
                    date = "0" + date;
                }

                if (monthText.length() == 1) {
                    monthText = "0" + monthText;
                }

                target.setText(date + "/" + monthText + "/" + yearText);

                dialogInterface.dismiss();
            });
        });
        picker.show();
    }

    /**
     * Sorts the whole providers list in place, by ascending price when sorting is enabled and by
     * name otherwise. It then fills the adapter with only the vouchers of providerId. Clearing the
     * search box afterwards runs the adapter filter again with an empty query.
     */
    private void sortAndFilter(int providerId) {
        if (providerId == 0) {
            return;
        }

        if (appConfig.isSortEnabled()) {
            Collections.sort(providers, (p1, p2) -> p1.getPrice() - p2.getPrice());
        } else {
            Collections.sort(providers, (p1, p2) -> p1.getName().compareTo(p2.getName()));
        }

        adapter.clear();
        for (int i = 0; i < providers.size(); i++) {
            if (providers.get(i).getProviderId() == providerId) {
                adapter.addItem(providers.get(i));
            }
        }

        searchInput.setText("");
    }

    @Override
    public void handleResult(Result rawResult) {
        targetInput.setText(rawResult.getText());
        if (scannerSheet != null) {
            scannerSheet.dismiss();
        }
    }

    /**
     * Returns the same list when providerMap is null. Otherwise it builds a new list, in the
     * original order, of the vouchers whose provider id as a string is a key of providerMap.
     * Elements are cast to Voucher.
     */
    public ArrayList filterByProviderIds(ArrayList providers) {
        if (providerMap == null) {
            return providers;
        }

        ArrayList filteredList = new ArrayList();
        for (int i = 0; i < providers.size(); i++) {
            if (providerMap.containsKey(String.valueOf(((Voucher) providers.get(i)).getProviderId()))) {
                filteredList.add(providers.get(i));
            }
        }
        return filteredList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationMessages = appConfig.getPermissions().getLocationMessages();
        permissionMessages = appConfig.getPermissions().getCameraMessages();

        // Acts only on STATE_VOICE_INPUT with RESULT_OK. The first recognition
        // result is written with all whitespace removed, so "12 34 5" becomes "12345".
        intentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            // The recognizer's results array is read without a null check on data, which is safe
            // to rely on only when RESULT_OK comes with an Intent.
            if (pendingState == STATE_VOICE_INPUT && result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (targetInput != null) {
                    List<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (matches != null) {
                        targetInput.setText(matches.get(0).replaceAll("\\s+", ""));
                    }
                }
            }
        });

        locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> isGranted) -> {
                    // Only the fine location entry is acted on. Any other permission in the result
                    // is ignored.
                    for (Map.Entry<String, Boolean> entry : isGranted.entrySet()) {
                        if (entry.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            if (entry.getValue()) {
                                checkLocation();
                            } else {
                                // Denied with a configured message: the message is shown. Denied
                                // with an empty message: the required rule from the location
                                // settings is applied at once.
                                final String msg = locationMessages.getDeniedMessage();
                                if (!msg.isEmpty()) {
                                    View customMessage = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                                    TextView textMessage = customMessage.findViewById(R.id.message);
                                    textMessage.setText(
                                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                                    Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY) :
                                                    Html.fromHtml(msg)
                                    );
                                    textMessage.setOnTouchListener(createLinkClickListener(textMessage));
                                    new AlertBuilder(context)
                                            .setCancelable(false)
                                            .setTitle(R.string.permission_request)
                                            .setView(customMessage)
                                            .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                                if (orderSheet != null) {
                                                    if (locationMessages.getSettings().isRequired()) {
                                                        orderSheet.dismissDialog();
                                                        orderSheet = null;
                                                    } else {
                                                        orderSheet.submit(sheetState);
                                                    }
                                                }
                                            })
                                            .setPositiveButton(R.string.open_permissions, (dialog, which) -> {
                                                // Going to the app settings always closes the order
                                                // sheet, whatever the required setting says.
                                                if (orderSheet != null) {
                                                    orderSheet.dismissDialog();
                                                    orderSheet = null;
                                                }

                                                Intent intent = new Intent();
                                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                // The package: URI opens this app's own details
                                                // page. NO_HISTORY and EXCLUDE_FROM_RECENTS keep
                                                // that settings screen out of the back stack and out
                                                // of recents.
                                                intent.setData(Uri.parse("package:" + context.getPackageName()));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                                context.startActivity(intent);
                                            })
                                            .show();
                                } else {
                                    if (orderSheet != null) {
                                        if (locationMessages.getSettings().isRequired()) {
                                            orderSheet.dismissDialog();
                                            orderSheet = null;
                                        } else {
                                            orderSheet.submit(sheetState);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

        // Back finishes the screen with the right-slide exit animation. The toolbar's up button
        // routes through this same callback.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        });
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.order_activity_v2);

        //  Init toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        }

        // The product id comes from the first extra present, checked in the order product_id, key,
        // id.
        String productId = null;
        if (getIntent().getStringExtra("product_id") != null) {
            productId = getIntent().getStringExtra("product_id");
        } else if (getIntent().getStringExtra("key") != null) {
            productId = getIntent().getStringExtra("key");
        } else if (getIntent().getStringExtra("id") != null) {
            productId = getIntent().getStringExtra("id");
        }

        // With no id, or with an id that appConfig does not know, the screen closes through the
        // back handler and setup stops.
        if (productId == null) {
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }

        //  Init data
        product = appConfig.getProduct(productId);

        if (product == null) {
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }

        // Cached validators and vouchers are used first, and loadData fetches only what is
        // missing.
        validators = appConfig.getValidators();

        providerNames = new HashMap<>();
        providers = filterByProviderIds(appConfig.getVouchers(product.getId()));

        providerChips = findViewById(R.id.provider);
        providerCard = findViewById(R.id.providerLayout);
        chevron = findViewById(R.id.chevron);
        customerIdInput = findViewById(R.id.customerID);
        phoneInput = findViewById(R.id.phoneNumber);
        providerLabel = findViewById(R.id.labelProviderName);
        searchInput = findViewById(R.id.search);

        // A non-zero provider_id takes precedence. When it is set, provider_ids is never read and
        // providerMap stays null.
        if (getIntent().getIntExtra("provider_id", 0) != 0) {
            hasPresetProvider = true;
            selectedProvider = getIntent().getIntExtra("provider_id", 0);
        } else if (getIntent().hasExtra("provider_ids")) {
            String[] keys = Objects.requireNonNull(getIntent().getStringExtra("provider_ids")).split(";");

            providerMap = new LinkedHashMap<>();
            for (String key : keys) {
                // Splits on the first | only, so a value may itself contain |. An entry with no |
                // maps to an empty string. Example: "5|A;7" gives 5 to A and 7 to "".
                String[] parts = key.split("\\|", 2);
                providerMap.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }

        providerLabel.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty label or the dot3 placeholder hides the provider card and the filter
                // row. Any other text shows both.
                if (s.toString().isEmpty() || s.toString().equals(getString(R.string.dot3))) {
                    providerCard.setVisibility(View.GONE);
                    findViewById(R.id.filterLayout).setVisibility(View.GONE);
                } else {
                    providerCard.setVisibility(View.VISIBLE);
                    findViewById(R.id.filterLayout).setVisibility(View.VISIBLE);
                }
            }
        });

        ((TextView) findViewById(R.id.title)).setText(product.getName());
        ImageView icon = findViewById(R.id.icon);
        // The product icon is loaded from /assets/, the product id and .png on the app's base URL,
        // with a broken-image drawable if loading fails.
        Picasso.get()
                .load(appConfig.buildUrl("/assets/" + product.getId() + ".png"))
                .error(R.drawable.image_broken)
                .into(icon);

        // The click handlers on c1 and c2 fill the customer ID and phone fields from a device
        // contact. s1 and s2 open the scanner for those fields, and f1 and f2 open the favorites.
        findViewById(R.id.c1).setOnClickListener(v -> startContactSelection((number, name, photoUri) -> setTextAndSelect(customerIdInput, number)));

        findViewById(R.id.c2).setOnClickListener(v -> startContactSelection((number, name, photoUri) -> setTextAndSelect(phoneInput, number)));

        findViewById(R.id.s1).setOnClickListener(v -> requestCameraScan(customerIdInput));
        findViewById(R.id.s2).setOnClickListener(v -> requestCameraScan(phoneInput));
        findViewById(R.id.f1).setOnClickListener(v -> showPicker(customerIdInput));
        findViewById(R.id.f2).setOnClickListener(v -> showPicker(phoneInput));

        // This order matters: initInputs can call matchProvider, which uses adapter and the chips,
        // and initSearchAndButtons reads gridManager. Chips are first built from cached vouchers.
        // loadData(false) then fetches only if vouchers or validators are missing.
        new Handler().postDelayed(() -> {
            initRecycler();
            if (!providers.isEmpty()) {
                refreshProviderChips();
            }
            initInputs();
            initSearchAndButtons();

            loadData(false);
        }, 200);

        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh always fetches again. The spinner stops at once, while the loading
        // dialog shows the request's progress.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            loadData(true);
            swipeRefreshLayout.setRefreshing(false);
        });
    }

    @Override
    protected void onPause() {
        // The camera is released while paused. onResume restarts it if the scanner sheet is still
        // open.
        super.onPause();
        if (scanner != null) {
            scanner.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {
                // An empty grantResults array, as from an interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showScanner();
                } else {
                    final String permissionPrompt = permissionMessages.getDeniedMessage();
                    if (!permissionPrompt.isEmpty()) {
                        View customMessage = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                        TextView textMessage = customMessage.findViewById(R.id.message);
                        textMessage.setText(
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                        Html.fromHtml(permissionPrompt, Html.FROM_HTML_MODE_LEGACY) :
                                        Html.fromHtml(permissionPrompt)
                        );
                        textMessage.setOnTouchListener(createLinkClickListener(textMessage));
                        new AlertBuilder(context)
                                .setCancelable(false)
                                .setTitle(R.string.permission_request)
                                .setView(customMessage)
                                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                })
                                .setPositiveButton(R.string.open_permissions, (dialog, which) -> {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    context.startActivity(intent);
                                })
                                .show();
                    }
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        // Re-attaches the result handler before restarting the camera that onPause stopped.
        super.onResume();
        if (scanner != null) {
            scanner.setResultHandler(this);
            scanner.startCamera();
        }
    }
}
