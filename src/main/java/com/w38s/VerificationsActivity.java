/*
 * Fetches the account's verification status from the my_verification endpoint and shows a card for
 * each of phone, email and KTP. loadVerifications runs on create and again on every resume, so
 * coming back from a verification screen refreshes the cards. A successful reply stores its
 * results in verificationData, which populateVerifications then renders. An unverified card opens
 * its own verification activity and passes the whole results JSON as an extra, while a verified
 * card shows a check and takes no clicks. Back always leads to a fresh StartupActivity task rather
 * than the previous screen.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import app.dialog.ErrorDialogs;
import app.dialog.HelpDialog;
import app.network.ApiRequester;

import com.google.android.material.card.MaterialCardView;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

public class VerificationsActivity extends BaseActivity {

  /**
   * The latest results object from the server, replaced on each successful load and forwarded to
   * the verification screens.
   */
  JSONObject verificationData;

  private void loadVerifications() {
    new ApiRequester(this).request(appConfig.buildApiUrl("my_verification"),
      appConfig.buildRequestParams(), new ApiRequester.ApiCallback() {

        @Override
        public void onError(String message) {
          ErrorDialogs.showError(baseContext, message, true);
        }

        @Override
        public void onSuccess(String response) {
          try {
            JSONObject json = new JSONObject(response);
            boolean success = json.getBoolean("success");
            // A reply with success false shows its message and leaves the cards as they were.
            if (!success) {
              ErrorDialogs.showError(baseContext, json.getString("message"), true);
              return;
            }
            verificationData = json.getJSONObject("results");
            populateVerifications();
          } catch (JSONException e) {
            // This also catches any missing key met while populating, which on a first load leaves
            // the progress bar showing, since it is hidden only after every card is filled.
            ErrorDialogs.showError(baseContext, Objects.requireNonNull(e.getMessage()), false);
          }
        }
      });
  }

  /**
   * Throws JSONException if required, verifications, or any per-item object or field is missing.
   * Each item shows its data and whether it is required, then either the verified check or a click
   * to start verifying.
   */
  private void populateVerifications() throws JSONException {
    ProgressBar progressBar = findViewById(R.id.progressBar);
    NestedScrollView verificationLayout = findViewById(R.id.verificationLayout);
    MaterialCardView phoneNumberCard = findViewById(R.id.phoneNumberCard);
    TextView phoneNumber = findViewById(R.id.phoneNumber);
    TextView phoneNumberInfo = findViewById(R.id.phoneNumberInfo);
    MaterialCardView emailCard = findViewById(R.id.emailCard);
    TextView emailAddress = findViewById(R.id.email);
    TextView emailInfo = findViewById(R.id.emailInfo);
    MaterialCardView ktpCard = findViewById(R.id.ktpCard);
    TextView ktpInfo = findViewById(R.id.ktpInfo);

    JSONObject requiredItems = verificationData.getJSONObject("required");
    JSONObject verifications = verificationData.getJSONObject("verifications");

    phoneNumber.setText(verifications.getJSONObject("phone").getString("data"));
    phoneNumberInfo.setText(requiredItems.getBoolean("phone") ? getString(R.string.required)
      : getString(R.string.option));
    if (verifications.getJSONObject("phone").getBoolean("verified")) {
      ImageView phoneChevron = findViewById(R.id.chevron1);
      phoneChevron.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(baseContext, R.drawable.ic_check_circle_success_24dp));
      phoneChevron.setImageTintList(null); // Clear the tint.
      // A reload after verifying drops the listener an earlier load set.
      phoneNumberCard.setOnClickListener(null);
    } else {
      phoneNumberCard.setOnClickListener(view -> startActivity(new Intent(baseContext, PhoneVerificationActivity.class)
        .putExtra("verification_data", verificationData.toString())));
    }
    emailAddress.setText(verifications.getJSONObject("email").getString("data"));
    emailInfo.setText(getString(requiredItems.getBoolean("email") ? R.string.required : R.string.option));
    if (verifications.getJSONObject("email").getBoolean("verified")) {
      ImageView emailChevron = findViewById(R.id.chevron2);
      emailChevron.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(baseContext, R.drawable.ic_check_circle_success_24dp));
      emailChevron.setImageTintList(null);
      emailCard.setOnClickListener(null);
    } else {
      emailCard.setOnClickListener(view -> startActivity(new Intent(baseContext, EmailVerificationActivity.class)
        .putExtra("verification_data", verificationData.toString())));
    }
    // KTP has no data line, and when it is not required it reads as not required rather than
    // optional.
    ktpInfo.setText(getString(requiredItems.getBoolean("ktp") ? R.string.required : R.string.not_required));
    if (verifications.getJSONObject("ktp").getBoolean("verified")) {
      ImageView ktpChevron = findViewById(R.id.chevron3);
      ktpChevron.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(baseContext, R.drawable.ic_check_circle_success_24dp));
      ktpChevron.setImageTintList(null);
      ktpCard.setOnClickListener(null);
    } else {
      ktpCard.setOnClickListener(view -> startActivity(new Intent(baseContext, KtpVerificationActivity.class)
        .putExtra("verification_data", verificationData.toString())));
    }

    // For the two listed hosts, only the phone card is shown.
    if (appConfig.getHost().equals("shop-one.example") || appConfig.getHost().equals("shop-two.example")) {
      emailCard.setVisibility(View.GONE);
      ktpCard.setVisibility(View.GONE);
    }

    findViewById(R.id.buttonHome).setOnClickListener(view -> onBackPressed());

    progressBar.setVisibility(View.GONE);
    verificationLayout.setVisibility(View.VISIBLE);
  }

  @Override
  public void onBackPressed() {
    // Back does not call super. It starts StartupActivity as a new task with the old task cleared,
    // so this screen and everything beneath it are dropped.
    Intent intent = new Intent(baseContext, StartupActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    setContentView(R.layout.verifications_activity);

    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }

    loadVerifications();

    findViewById(R.id.helpBtn).setOnClickListener(view -> {
      HelpDialog helpDialog = new HelpDialog(VerificationsActivity.this);
      // The help page path depends on the host, and appConfig resolves it to a full URL.
      String helpUrl = appConfig.getHost().equals("shop-three.example") ? "/customer-service"
        : "/help/account-verification";
      helpDialog.showInfoSheet(getString(R.string.help), appConfig.resolveUrl(helpUrl));
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    loadVerifications();
  }
}
