/*
 * Shows one deposit, fetched by the "id" extra. Without a stored username and token, the screen
 * closes and opens login. Otherwise one "get" request asks for the deposit details. The response
 * must pass both the outer and the "deposit_details" success checks. It is then turned into a
 * DepositItem and written into the views. Errors at any stage show a non-fatal dialog, and the
 * progress bar is hidden in both callbacks.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.Map;
import java.util.Objects;

import app.config.DepositItem;
import app.dialog.ErrorDialogs;
import app.network.ApiRequester;

import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

/**
 * One deposit, opened with its id in the "id" extra (from the deposit list or from a web page):
 * amount, payment method, status, date and the payment instructions.
 */
public class DepositDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deposit_details_activity);

        // Both a username and a token are needed. The return stops the rest of setup once login
        // has been started.
        if (appConfig.getUsername().isEmpty() || appConfig.getToken().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Without the extra, id 0 is sent and the server decides the outcome.
        loadDeposit(getIntent().getIntExtra("id", 0));
    }

    private void loadDeposit(int id) {
        Map<String, String> params = appConfig.buildRequestParams();
        params.put("requests[deposit_details][id]", String.valueOf(id));

        new ApiRequester(this).request(appConfig.buildApiUrl("get"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                // Hidden first, so the bar goes away on every success-path outcome, including
                // errors.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(result);
                    if (!json.getBoolean("success")) {
                        ErrorDialogs.showError(baseContext, json.getString("message"), false);
                        return;
                    }
                    JSONObject details = json.getJSONObject("deposit_details");
                    if (!details.getBoolean("success")) {
                        ErrorDialogs.showError(baseContext, details.getString("message"), false);
                        return;
                    }
                    // The "results" object of the details is parsed by the same
                    // DepositItem.fromJson the list uses.
                    showDeposit(DepositItem.fromJson(details.getJSONObject("results")));
                } catch (JSONException e) {
                    // requireNonNull throws if the exception message is null.
                    ErrorDialogs.showError(baseContext, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String message) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                ErrorDialogs.showError(baseContext, message, false);
            }
        });
    }

    /**
     * Fills every field from the item, then reveals the content container.
     */
    private void showDeposit(DepositItem item) {
        ((TextView) findViewById(R.id.depositId)).setText("#" + item.getId());
        ((TextView) findViewById(R.id.amount)).setText(item.getAmount());
        ((TextView) findViewById(R.id.payment)).setText(item.getPayment());
        ((TextView) findViewById(R.id.date)).setText(item.getDate());

        // The badge colours follow the deposit list.
        TextView status = findViewById(R.id.status);
        status.setText(item.getStatus());
        // The default badge is kept when none of the status checks below is true.
        int badge = R.drawable.bg_status_default2;
        // The checks run in order and the first true one wins. An item that is both warning and
        // success gets the warning badge, and error shares the danger badge.
        if (item.isWarning()) badge = R.drawable.bg_status_warning;
        else if (item.isInfo()) badge = R.drawable.bg_status_info;
        else if (item.isSuccess()) badge = R.drawable.bg_status_success;
        else if (item.isDanger() || item.isError()) badge = R.drawable.bg_status_danger;
        status.setBackground(ContextCompat.getDrawable(baseContext, badge));

        TextView info = findViewById(R.id.info);
        // The info text view is only filled and made visible when the item has non-empty info.
        if (!item.getInfo().isEmpty()) {
            info.setText(item.getInfo());
            info.setVisibility(View.VISIBLE);
        }
        // Made visible only after all fields above are set.
        findViewById(R.id.content).setVisibility(View.VISIBLE);
    }
}
