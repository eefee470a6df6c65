/*
 * Runs the sign-up screen. On creation it fetches terms text and a reCAPTCHA site key from the
 * "register-terms" endpoint and shows the terms in a bottom sheet; the user must agree there or is
 * sent to login. The register button checks field lengths, then runs verifyRecaptcha,
 * checkLocationPermission, requestLocation and submitRegistration in that order, each passing the
 * token forward. A missing key, permission, GPS provider or fix makes a step fall back to empty
 * strings instead of stopping. On success the login screen opens with the returned username and
 * the typed password.
 */
package com.w38s;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.common.api.ApiException;

import app.config.ConfigManager;

import app.dialog.ErrorDialogs;

import app.network.ApiRequester;
import app.network.AppToast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import app.widget.LoadingDialog;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;

import web.id.isipulsa.appkita.R;

public class RegisterActivity extends BaseActivity
{
	Context context;
	ConfigManager config;
	ApiRequester api;

	/**
	 * Set only from the terms response, so it stays null if that request fails or its JSON has no
	 * "recaptcha_key"; verifyRecaptcha then skips verification.
	 */
	String recaptchaKey;

	WebView tosWebView;

	TextInputEditText usernameInput;
	TextInputEditText emailInput;
	TextInputEditText phoneInput;
	TextInputEditText passwordInput;
	MaterialButton registerButton;
	LoadingDialog loadingDialog;
	/**
	 * Non-null only while a GPS request is pending. The fix callback and the 5-second timeout both
	 * clear it, and the timeout checks it, so only one of them submits.
	 */
	LocationListener locationListener;

	/**
	 * Both come from the launching intent's "email" and "token" extras; a non-empty email locks
	 * the email field, and the token is sent as "email_token", or as empty text when absent.
	 */
	String prefillEmail;
	String emailToken;

	private void verifyRecaptcha()
	{
		// With no site key, reCAPTCHA is skipped and an empty string flows through to the
		// request's "token" parameter.
		if (recaptchaKey == null || recaptchaKey.isEmpty())
		{
			checkLocationPermission("");
			return;
		}

		// The listeners are bound to this activity, so the Tasks library drops them if the
		// activity stops before the result arrives.
		SafetyNet.getClient(context)
			.verifyWithRecaptcha(recaptchaKey)
			.addOnSuccessListener(this, new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>()
				{
					@Override
					public void onSuccess(SafetyNetApi.RecaptchaTokenResponse result)
					{
						// An empty token counts as failure: an error is shown and
						// submitRegistration never runs, so the register button stays enabled for
						// another try.
						if (!result.getTokenResult().isEmpty())
						{
							checkLocationPermission(result.getTokenResult());
						}
						else
						{
							ErrorDialogs.showError(context, getString(R.string.cannot_verify_request), false);
						}
					}
				}).addOnFailureListener(this, new OnFailureListener()
					{
						@Override
						public void onFailure(Exception exception)
						{
							// ApiException gets the generic "cannot verify" text; any other
							// exception shows its own message.
							if (exception instanceof ApiException)
							{
								ErrorDialogs.showError(context, getString(R.string.cannot_verify_request), false);
								return;
							}

							ErrorDialogs.showError(context, exception.getMessage(), false);
						}
					});
	}

	private void requestLocation(final String token)
	{
		// The dialog is built lazily and shared with submitRegistration, which repeats this check
		// so either entry point can show it; the isShowing test keeps it from being shown twice.
		if (loadingDialog == null)
		{
			loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
				.setMessage(getString(R.string.processing))
				.setCancelable(false)
				.build();
		}

		if (!loadingDialog.isShowing())
		{
			loadingDialog.show();
		}

		final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// With no location service or with GPS switched off, registration goes ahead at once with
		// empty coordinates.
		if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			submitRegistration(token, "", "");
			return;
		}

		locationListener = new LocationListener(){
			@Override
			public void onLocationChanged(Location location)
			{
				locationManager.removeUpdates(this);

				locationListener = null;

				submitRegistration(token,
					String.valueOf(location.getLatitude()),
					String.valueOf(location.getLongitude()));
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras){}

			@Override
			public void onProviderEnabled(String provider){}

			@Override
			public void onProviderDisabled(String provider){}
		};

		// Asks for GPS updates every 2000 ms with no minimum distance; the first fix is enough
		// because the listener unregisters itself.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListener);

		// register without a location if no fix arrives within 5 seconds
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run()
			{
				// This null check keeps the timeout from submitting a second time after a fix
				// already arrived and cleared the field.
				if (locationListener != null)
				{
					locationManager.removeUpdates(locationListener);
					locationListener = null;

					submitRegistration(token, "", "");
				}
			}
		}, 5000);
	}

	private void submitRegistration(final String token, String lat, String lng)
	{
		// Disabling the button blocks a second submission. Every failure path below enables it
		// again; success does not, because the activity finishes.
		registerButton.setEnabled(false);

		if (loadingDialog == null)
		{
			loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
				.setMessage(getString(R.string.processing))
				.setCancelable(false)
				.build();
		}

		if (!loadingDialog.isShowing())
		{
			loadingDialog.show();
		}

		// The request starts from the config's common parameters and the form fields are added on
		// top; a null field text becomes an empty string.
		Map<String,String> params = config.buildRequestParams();
		params.put("username", usernameInput.getText() != null
			? usernameInput.getText().toString() : "");
		params.put("email", emailInput.getText() != null
			? emailInput.getText().toString() : "");
		params.put("phone", normalizePhone(phoneInput.getText() != null
			? phoneInput.getText().toString() : ""));
		params.put("password", passwordInput.getText() != null
			? passwordInput.getText().toString() : "");
		// This may be empty when no reCAPTCHA key was configured.
		params.put("token", token);
		params.put("email_token", emailToken != null ? emailToken : "");
		// Coordinates are decimal strings from the fix, or both empty when no fix was used.
		params.put("latitude", lat);
		params.put("longitude", lng);

		api.request(config.buildApiUrl("register"), params, new ApiRequester.ApiCallback()
			{
				@Override
				public void onError(String errorMessage)
				{
					loadingDialog.dismiss();

					registerButton.setEnabled(true);

					ErrorDialogs.showError(context, errorMessage, false);
				}

				@Override
				public void onSuccess(String responseText)
				{
					loadingDialog.dismiss();

					try
					{
						JSONObject response = new JSONObject(responseText);

						// getBoolean throws if "success" is missing, which lands in the catch
						// below and shows the parser's message.
						if (response.getBoolean("success"))
						{
							// A successful registration clears the "show_privacy_policy"
							// preference.
							config.getPreferences().edit().remove("show_privacy_policy").apply();

							AppToast.makeToast(context, getString(R.string.registration_successfull),
								Toast.LENGTH_SHORT, AppToast.TYPE_SUCCESS).show();

							final Intent loginIntent = new Intent(context, LoginActivity.class);
							// The username comes from the server's "results" object, which may
							// differ from what was typed; the password is the typed one.
							loginIntent.putExtra("username", response.getJSONObject("results").getString("username"));
							loginIntent.putExtra("password", passwordInput.getText().toString());
							startActivity(loginIntent);
							finish();
						}
						else
						{
							registerButton.setEnabled(true);

							ErrorDialogs.showError(context, response.getString("message"), false);
						}
					}
					catch (JSONException ex)
					{
						registerButton.setEnabled(true);

						ErrorDialogs.showError(context, ex.getMessage(), false);
					}
				}
			});
	}

	private void checkLocationPermission(String token)
	{
		// Runtime permissions exist only from API 23. Below that, install-time permissions apply
		// and location is requested directly. The permission is never requested here, so without
		// it the coordinates are just empty.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED)
			{
				requestLocation(token);
			}
			else
			{
				submitRegistration(token, "", "");
			}
		}
		else
		{
			requestLocation(token);
		}
	}

	/**
	 * Removes every character except digits and dots, then rewrites a leading "628" as "08". For
	 * example, "+62 812-345" becomes "62812345" and then "0812345". An empty string is returned
	 * unchanged; a null one throws on isEmpty.
	 */
	public String normalizePhone(String phone)
	{
		if (!phone.isEmpty())
		{
			phone = phone.replaceAll("[^\\d.]", "");
			// turn the international 628... prefix into the local 08... form
			if (phone.length() >= 3 && phone.substring(0, 3).equals("628"))
			{
				phone = "08" + phone.substring(3);
			}
		}

		return phone;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Uses the same fade as onCreate so leaving matches entering.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		context = this;
		config = ConfigManager.getInstance(this);
		api = new ApiRequester(this);
		prefillEmail = getIntent().getStringExtra("email");
		emailToken = getIntent().getStringExtra("token");

		setContentView(R.layout.register_activity);

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().hide();
		}

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			getWindow().setNavigationBarColor(getColor(R.color.white));
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		}

		// bottomsheet webview agreement dialog
		final View tosView = View.inflate(context, R.layout.tos_bottomsheetdialog, null);
		// Agree stays disabled until the terms page finishes loading or the terms request fails.
		tosView.findViewById(R.id.agree).setEnabled(false);
		tosWebView = tosView.findViewById(R.id.webView);

		// The terms request runs asynchronously; the dialog below is shown at once, with its
		// progress layout visible until a response arrives.
		api.request(config.buildApiUrl("register-terms"), config.buildRequestParams(), new ApiRequester.ApiCallback()
			{
				@Override
				public void onError(String errorMessage)
				{
					// On error, the agree button is enabled immediately and the "tos" web page is
					// loaded without the custom client set in onSuccess.
					tosView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
					tosView.findViewById(R.id.agree).setEnabled(true);

					tosWebView.loadUrl(config.buildUrl("tos"));
				}

				@Override
				public void onSuccess(String responseText)
				{
					tosView.findViewById(R.id.progressLayout).setVisibility(View.GONE);

					tosWebView.setWebViewClient(new WebViewClient()
						{
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url)
							{
								// Returning true stops the WebView from following any link inside
								// the terms.
								return true;
							}

							@Override
							public void onPageFinished(WebView view, String url)
							{
								tosView.findViewById(R.id.agree).setEnabled(true);
							}

							@Override
							public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
							{
								tosWebView.setVisibility(View.GONE);
							}
						});

					tosWebView.getSettings().setUserAgentString("WebView");

					try
					{
						JSONObject response = new JSONObject(responseText);

						// If "recaptcha_key" is present but "tos" is missing, the key is still set
						// before the exception sends control to the URL fallback.
						recaptchaKey = response.getString("recaptcha_key");

						String content =
							response.getJSONObject("tos").getString("content");

						// JSONObject.getString returns a JSON null as the text "null", so that
						// case also falls back to the web page.
						if (!content.isEmpty() && !content.equals("null"))
						{

							// Wraps the fragment in a full HTML page with a viewport meta tag for
							// phone scaling and an external stylesheet.
							content ="<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\"></head><body>"
								+ content
								+ "</body></html>";
							tosWebView.loadData(content, "text/html", "UTF-8");
						}
						else
						{
							tosWebView.loadUrl(config.buildUrl("tos"));
						}
					}
					catch (JSONException ex)
					{
						tosWebView.loadUrl(config.buildUrl("tos"));
					}
				}
			});

		final BottomSheetDialog dialog = new BottomSheetDialog(context);
		dialog.setContentView(tosView);
		// Not cancelable, so the sheet closes only through the agree or disagree button.
		dialog.setCancelable(false);
		dialog.setOnShowListener(new DialogInterface.OnShowListener(){
				@Override
				public void onShow(final DialogInterface dialog)
				{
					// Disagreeing opens login with the "animation" extra set to "right" and
					// finishes this screen.
					tosView.findViewById(R.id.disagree).setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v)
							{
								dialog.dismiss();

								startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
								finish();
							}
						});
					tosView.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v)
							{
								dialog.dismiss();
							}
						});

					BottomSheetDialog d = (BottomSheetDialog) dialog;

					if (d.getWindow() != null)
					{
						// Clearing the dim flag keeps the form behind the sheet fully visible.
						d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					}

					// design_bottom_sheet is the Material library's container for the sheet;
					// setting the peek height to the content height opens it fully expanded.
					final FrameLayout frameLayout = d.findViewById(R.id.design_bottom_sheet);
					if (frameLayout != null)
					{
						final BottomSheetBehavior behavior = BottomSheetBehavior.from(frameLayout);
						behavior.setPeekHeight(tosView.getHeight());
					}
				}
			});

		dialog.show();

		usernameInput = findViewById(R.id.username);
		emailInput = findViewById(R.id.email);
		if (prefillEmail != null && !prefillEmail.isEmpty())
		{
			emailInput.setText(prefillEmail);
			emailInput.setEnabled(false);
		}
		phoneInput = findViewById(R.id.phoneNumber);
		passwordInput = findViewById(R.id.password);

		registerButton = findViewById(R.id.button);
		registerButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					// The checks run in this order and only the first failing field gets an error:
					// username 4–32 characters, email at least 4, phone at least 4 before
					// normalizing, password 6–32. For example, the username "abc" fails here even
					// if every other field is valid.
					if (usernameInput.getText() != null
						&& usernameInput.getText().length() >= 4
						&& usernameInput.getText().length() <= 32)
					{
						if (emailInput.getText() != null && emailInput.getText().length() >= 4)
						{
							if (phoneInput.getText() != null && phoneInput.getText().length() >= 4)
							{
								if (passwordInput.getText() != null && passwordInput.getText().length() >= 6
									&& passwordInput.getText().length() <= 32)
								{
									verifyRecaptcha();
								}
								else
								{
									// getParent().getParent() assumes each input sits in the
									// TextInputLayout's inner frame; that layout shows the error
									// text.
									final TextInputLayout parent = (TextInputLayout) passwordInput.getParent().getParent();
									parent.setErrorEnabled(true);
									parent.setError(getString(R.string.password_length_helper));
								}
							}
							else
							{
								final TextInputLayout parent = (TextInputLayout) phoneInput.getParent().getParent();
								parent.setErrorEnabled(true);
								parent.setError(getString(R.string.error_wa_number));
							}
						}
						else
						{
							final TextInputLayout parent = (TextInputLayout) emailInput.getParent().getParent();
							parent.setErrorEnabled(true);
							parent.setError(getString(R.string.error_email));
						}
					}
					else
					{
						final TextInputLayout parent = (TextInputLayout) usernameInput.getParent().getParent();
						parent.setErrorEnabled(true);
						parent.setError(getString(R.string.error_username_length));
					}
				}
			});

		// The login link leaves with the same "right" animation extra as the disagree button.
		findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
					finish();
				}
			});
	}
}
