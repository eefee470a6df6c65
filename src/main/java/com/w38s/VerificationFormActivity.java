/*
 * Runs a one-step or two-step exchange with "verify-account". codeSent records whether the server
 * has accepted the code request, and the click handler reads it to choose between asking for a
 * code and submitting the typed value. Subclasses only supply type() and sendsCode(); the layout,
 * the prefilled data line and every server reply are handled here. A reply carries success, then
 * results.verified and results.message.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.dialog.ErrorDialogs;
import app.network.ApiRequester;
import app.network.AppToast;
import app.widget.LoadingDialog;

import web.id.isipulsa.appkita.R;

/**
 * One account verification (phone, e-mail or KTP), started from VerificationsActivity with the
 * extra verification_data (its my_verification results). Phone and e-mail first ask the server
 * to send a code ("verify-account" with an empty code), then send the code typed; KTP sends the
 * NIK typed. A verified item closes the screen.
 */
abstract class VerificationFormActivity extends BaseActivity {
    /** phone, email or ktp: the item verified, as the server names it. */
    abstract String type();

    /** Whether the server sends a code first. */
    abstract boolean sendsCode();

    /**
     * Becomes true on the first reply that is successful but not verified, and only then is the
     * input shown and its text sent as the code. For KTP it can also turn true, but sendsCode()
     * already makes the input required there.
     */
    private boolean codeSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verification_form_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        TextView data = findViewById(R.id.data);
        TextView message = findViewById(R.id.message);
        final TextInputEditText input = findViewById(R.id.input);
        // The layout is reached as the input's grandparent, because TextInputLayout wraps the edit
        // text in an inner frame.
        final TextInputLayout inputLayout = (TextInputLayout) input.getParent().getParent();
        final MaterialButton button = findViewById(R.id.button);

        // A missing extra or missing keys end in the catch, which hides the data line instead of
        // failing the screen.
        try {
            JSONObject verifications = new JSONObject(getIntent().getStringExtra("verification_data"))
                    .getJSONObject("verifications").getJSONObject(type());
            data.setText(verifications.optString("data"));
        } catch (JSONException | NullPointerException e) {
            data.setVisibility(View.GONE);
        }

        if (sendsCode()) {
            toolbar.setTitle(type().equals("phone") ? R.string.phone_verification : R.string.email_verification);
            message.setText(R.string.verification_send_code_message);
            inputLayout.setHint(getString(R.string.verification_code));
            // For phone and e-mail the input stays hidden until the server confirms that a code
            // was sent.
            inputLayout.setVisibility(View.GONE);
            button.setText(R.string.send_code);
        } else {
            toolbar.setTitle(R.string.ktp_verification);
            message.setText(R.string.ktp_verification_message);
            inputLayout.setHint(getString(R.string.nik));
            button.setText(R.string.verify);
        }

        button.setOnClickListener(v -> {
            String code = input.getText() == null ? "" : input.getText().toString().trim();
            // Empty input is rejected only when it would be sent: always for KTP, and for phone or
            // e-mail once the code was sent. For example, the first tap on phone, with codeSent
            // false, skips this check and requests a code.
            if ((!sendsCode() || codeSent) && code.isEmpty()) {
                inputLayout.setError(getString(sendsCode() ? R.string.verification_code : R.string.nik));
                return;
            }
            inputLayout.setError(null);
            final LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(baseContext)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
            loading.show();
            Map<String, String> params = appConfig.buildRequestParams();
            params.put("type", type());
            // An empty code asks the server to send one; after that, or for KTP, the typed value
            // goes.
            params.put("code", sendsCode() && !codeSent ? "" : code);
            new ApiRequester(this).request(appConfig.buildApiUrl("verify-account"), params, new ApiRequester.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    loading.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        if (!json.getBoolean("success")) {
                            ErrorDialogs.showError(baseContext, json.getString("message"), false);
                        } else if (json.getJSONObject("results").getBoolean("verified")) {
                            AppToast.makeToast(baseContext, json.getJSONObject("results").getString("message"), Toast.LENGTH_SHORT, AppToast.TYPE_SUCCESS).show();
                            finish();
                        } else {
                            // A successful but unverified reply means a code went out: the
                            // server's message replaces the prompt, the input appears and the
                            // button now submits. For KTP this branch only shows the message.
                            codeSent = true;
                            message.setText(json.getJSONObject("results").getString("message"));
                            inputLayout.setVisibility(View.VISIBLE);
                            button.setText(R.string.verify);
                        }
                    } catch (JSONException e) {
                        ErrorDialogs.showError(baseContext, e.getMessage(), false);
                    }
                }

                @Override
                public void onError(String error) {
                    loading.dismiss();
                    ErrorDialogs.showError(baseContext, error, false);
                }
            });
        });
    }
}
