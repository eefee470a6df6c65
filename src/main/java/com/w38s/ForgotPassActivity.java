/*
 * Lets a user request a password reset for an entered user value. onCreate builds the screen and
 * reads an optional referrer extra, which hides the footer and decides where a successful request
 * leads. The button calls requestPasswordReset, which checks the input, shows a blocking loading
 * dialog and posts the value to the forgot-password endpoint. Network errors, unsuccessful
 * responses and parse failures all end in an error dialog. Success shows a toast, then opens login
 * when there is no referrer or goes back when the referrer is forgot_password.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.ConfigManager;

import app.network.ApiRequester;
import app.network.AppToast;

import app.dialog.ErrorDialogs;

import app.widget.LoadingDialog;

import web.id.isipulsa.appkita.R;

public class ForgotPassActivity extends BaseActivity {
	
	private TextInputEditText usernameField;
	private TextInputLayout usernameLayout;
	private ConfigManager session;
	private Context context;
	/**
	 * Intent extra. Null means opened directly, and "forgot_password" means return to the caller
	 * on success. Any other value leaves this screen open after success.
	 */
	private String referrer;
	
	/**
	 * Request password reset to the server
	 */
	private void requestPasswordReset() {
		String username = Objects.requireNonNull(usernameField.getText()).toString();
		// Inputs shorter than 4 characters get a field error and no request is sent; for example,
		// "abc" stops here.
		if (username.length() < 4) {
			usernameLayout.setError(getString(R.string.error_usermail_length));
			usernameLayout.setErrorEnabled(true);
			return;
		}
		// The dialog is not cancelable, so the user waits until a callback dismisses it. Both
		// callbacks dismiss it first.
		final LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(context)
			.setMessage(getString(R.string.loading))
			.setCancelable(false)
			.build();
		dialog.show();
		// Set request params
		Map params = session.buildRequestParams();
		// The auth credentials are removed from the shared request params, so this request carries
		// only the remaining base params plus user.
		params.remove("auth_username");
		params.remove("auth_token");
		params.put("user", username);
		// Send request to the server
		ApiRequester api = new ApiRequester(this);
    	api.request(session.buildApiUrl("forgot-password"), params,
        	new ApiRequester.ApiCallback() {
            	@Override
            	public void onError(String response) {
					dialog.dismiss();
					showMessage(response);
            	}

            	@Override
            	public void onSuccess(String response) {
					dialog.dismiss();
					try {
						JSONObject json = new JSONObject(response);
						if (json.getBoolean("success")) {
							String message = json.getString("message");
							AppToast.makeToast(context, message, Toast.LENGTH_LONG, AppToast.TYPE_SUCCESS).show();
							if (referrer == null) {
								Intent intent = new Intent(context, LoginActivity.class);
								intent.putExtra("animation", "right");
								startActivity(intent);
								finish();
							} else if (referrer.equals("forgot_password")) {
								// Goes back to the calling screen; the finish afterwards makes
								// sure this activity closes.
								onBackPressed();
								finish();
							}
						} else {
							showMessage(json.getString("message"));
						}
					} catch (JSONException e) {
						showMessage(e.getMessage());
					}
            	}
			});		
	}
	
	private void showMessage(String message) {
		ErrorDialogs.showError(context, message, false);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_activity);
		if (getSupportActionBar() != null) getSupportActionBar().hide();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		// SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists only from API 26, which is why the version is
		// checked. It gives dark navigation icons on the white bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getWindow().setNavigationBarColor(getColor(R.color.white));
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		}
		context = this;
		session = ConfigManager.getInstance(this);
		usernameField = findViewById(R.id.username);
		// TextInputLayout wraps its edit text in an inner frame, so the layout is the field's
		// grandparent. A different nesting would make this cast fail.
		usernameLayout = (TextInputLayout) usernameField.getParent().getParent();
		// Extras
		referrer = getIntent().getStringExtra("referrer");
		// When another screen supplied a referrer, the footer is hidden.
		if (referrer != null) findViewById(R.id.footer).setVisibility(View.GONE);
		findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestPasswordReset();
			}
		});
		findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Register and login are both opened with finish, so pressing back there doesn't
				// return here.
				Intent intent = new Intent(context, RegisterActivity.class);
				startActivity(intent);
				finish();
			}
		});
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, LoginActivity.class);
				intent.putExtra("animation", "right");
				startActivity(intent);
				finish();
			}
		});
	}
}
