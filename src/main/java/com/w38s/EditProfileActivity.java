/*
 * Lets the user edit their profile and post it to the update-profile API. onCreate takes the
 * Account from the intent extra or fetches account_details, then initViews fills the form, splits
 * the stored address into street, city, province, postal code and country, and attaches the
 * watchers. CountryWatcher and ProvinceWatcher share the timer field and, after a pause in typing,
 * call back into updateProvinces, updateCities and selectedProvince, so the suggestions follow the
 * chosen country and province. submitProfile validates every field, rebuilds the address in the
 * layout the parser expects, and on success returns to AccountActivity.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.Account;
import app.config.City;
import app.config.Province;

import app.dialog.ErrorDialogs;

import app.network.ApiRequester;
import app.network.AppToast;

import app.widget.LoadingDialog;

import web.id.isipulsa.appkita.R;

public class EditProfileActivity extends BaseActivity {


	/**
	 * Assigned in onCreate before initViews runs. initViews reads it immediately, so it must not
	 * be called earlier.
	 */
	Account account;
	TextInputEditText nameInput, emailInput, phoneInput;
	AutoCompleteTextView genderInput, countryInput, provinceInput, cityInput;
	TextInputEditText postalInput, addressInput;

	private String[] genders;
	/**
	 * Shared by both watchers and holds the most recent debounce timer. It is null until the first
	 * edit.
	 */
	Timer timer;
	/**
	 * Index into provinces and provinceNames. A value of -1 means no matching province, and
	 * updateCities then lists no cities.
	 */
	int selectedProvince = -1;
	ArrayList<Province> provinces;
	/**
	 * Parallel to provinces: the name at index i belongs to the Province at index i, which lets
	 * indexOf on names pick the Province.
	 */
	ArrayList<String> provinceNames;



	private void initViews() {

	    // Builds the province name list first, because the address parsing below looks names up in
	    // it.
	    provinces = appConfig.getRegionalList();
	    provinceNames = new ArrayList<>();
	    genders = new String[]{getString(R.string.male), getString(R.string.female)};
	    
	    for (int i = 0; i < provinces.size(); i++) {

	        final Province province = provinces.get(i);
			provinceNames.add(province.getName());
		}

        nameInput = findViewById(R.id.namaLengkap);
        emailInput = findViewById(R.id.email);
        phoneInput = findViewById(R.id.nomorHP);
        genderInput = findViewById(R.id.jenisKelamin);
        countryInput = findViewById(R.id.negara);
		provinceInput = findViewById(R.id.provinsi);
		cityInput = findViewById(R.id.kota);
        postalInput = findViewById(R.id.kodePos);
        addressInput = findViewById(R.id.alamat);

		nameInput.setText(account.getName());
		// Puts the cursor after the prefilled name.
		nameInput.setSelection(account.getName().length());

		emailInput.setText(account.getEmail());

		phoneInput.setText(account.getPhone());
		((ImageView) findViewById(R.id.iconPhone)).setImageResource(R.drawable.ic_whatsapp);
		((TextInputLayout) phoneInput.getParent().getParent()).setHint(R.string.wa_number);

        // Maps the stored API values "male" and "female" to the localized labels. Any other stored
        // value is shown unchanged.
        genderInput.setText(account.getGender().equals("male") ? genders[0] : account.getGender().equals("female") ? genders[1] : account.getGender());
        

        // Stored address format: "street, city, province postal - country"
        final String address = account.getAddress();
        final String[] addressSplit = address.split(",");
        
        // Only an address that splits into exactly three comma parts is parsed. Otherwise the
        // address, city, province, postal and country fields stay empty.
        if (addressSplit.length == 3) {

            addressInput.setText(addressSplit[0].trim());
            cityInput.setText(addressSplit[1].trim());

            // Splits the last part into the part before "-" (province and postal) and the country.
            // A dash anywhere else in that part gives more than two pieces, and parsing stops
            // there.
            final String[] provinceCountryPostalArr = addressSplit[2].split("-");
            
            if (provinceCountryPostalArr.length == 2) {
                
				countryInput.setText(provinceCountryPostalArr[1].trim());
				
                final String provinceCountryPostal = provinceCountryPostalArr[0];
                // The part before "-" ends with five postal digits and a space. For " Jawa Barat
                // 40111 " the last 6 characters are cut off, and trimming leaves "Jawa Barat".
                final String province = provinceCountryPostal.substring(0, provinceCountryPostal.length() - 6).trim();
				// This is -1 when the parsed name is not in the regional list.
				selectedProvince = provinceNames.indexOf(province);
                provinceInput.setText(province);
				// selectedProvince is set before updateCities so that the city suggestions belong
				// to the parsed province.
				updateProvinces();
				// The postal text gets the same 6 characters, including the trailing space.
				// submitProfile trims it back to 5.
				postalInput.setText(provinceCountryPostalArr[0].substring(provinceCountryPostalArr[0].length() - 6));
				updateCities();
            }
        }

        // Clears a field's validation error on any focus change, whether the field gains or loses
        // focus.
        final View.OnFocusChangeListener errorHider = (view, hasFocus) -> 
         ((TextInputLayout) view.getParent().getParent()).setErrorEnabled(false);


        nameInput.setOnFocusChangeListener(errorHider);
        genderInput.setOnFocusChangeListener(errorHider);
        countryInput.setOnFocusChangeListener(errorHider);
		provinceInput.setOnFocusChangeListener(errorHider);
		cityInput.setOnFocusChangeListener(errorHider);
        addressInput.setOnFocusChangeListener(errorHider);
        postalInput.setOnFocusChangeListener(errorHider);

        // The watchers are attached only after the prefill. Otherwise the setText calls above
        // would schedule tasks that wipe the province and city just loaded.
        countryInput.addTextChangedListener(new CountryWatcher(this));
		
		provinceInput.addTextChangedListener(new ProvinceWatcher(EditProfileActivity.this));

        // Indonesia is the only suggested country, and it is the only one that gets province and
        // city lists.
        countryInput.setAdapter(new ArrayAdapter<>(baseContext, android.R.layout.simple_spinner_dropdown_item, new String[]{"Indonesia"}));
        genderInput.setAdapter(new ArrayAdapter<>(baseContext, android.R.layout.simple_spinner_dropdown_item, genders));
        findViewById(R.id.button).setOnClickListener((view) -> submitProfile());
    }




	private void submitProfile() {
		// The demo account may not change its profile.
		if (appConfig.getUsername().equals("demo")) {
			AppToast.makeToast(baseContext, getString(R.string.demo_account_forbidden), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
			return;
		}
		final String name = nameInput.getText().toString();

		// errors accumulates across all checks, so every invalid field is marked in a single pass
		// instead of stopping at the first.
		boolean errors = name.length() < 3 || name.length() > 32;
		if (errors) {
			final TextInputLayout textInputLayout = ((TextInputLayout) nameInput.getParent().getParent());
			textInputLayout.setErrorEnabled(true);
			textInputLayout.setError(getString(R.string.error_full_name_length));
		}

		final String gender = genderInput.getText().toString();

		// The gender must match one of the two localized labels exactly, so free text typed into
		// the field is rejected.
		if (!Arrays.asList(genders).contains(gender)) {
			final TextInputLayout textInputLayout = ((TextInputLayout) genderInput.getParent().getParent());
			textInputLayout.setErrorEnabled(true);
			textInputLayout.setError(getString(R.string.error_gender));
			errors = true;
		}
		final String country = countryInput.getText().toString().trim();

        if (country.length() < 3 || country.length() > 32) {
			final TextInputLayout textInputLayout = ((TextInputLayout) countryInput.getParent().getParent());
			textInputLayout.setErrorEnabled(true);
			textInputLayout.setError(getString(R.string.error_country_length));
			errors = true;
        }
		
        // Commas are replaced in province, city, postal code and street so that the saved address
        // still splits into exactly three comma parts when initViews parses it.
        final String province = provinceInput.getText().toString().trim().replace(",", " ");

        if (province.length() < 3 || province.length() > 32) {
			final TextInputLayout textInputLayout = ((TextInputLayout) provinceInput.getParent().getParent());
			textInputLayout.setErrorEnabled(true);
			textInputLayout.setError(getString(R.string.error_province_length));
			errors = true;
        }

		final String city = cityInput.getText().toString().trim().replace(",", " ");

		if (city.length() < 3 || city.length() > 32) {
			final TextInputLayout textInputLayout = ((TextInputLayout) cityInput.getParent().getParent());
			textInputLayout.setErrorEnabled(true);
			textInputLayout.setError(getString(R.string.error_city_length));
			errors = true;
		}


		final String postalCode = postalInput.getText().toString().trim().replace(",", " ");

		// The postal code must be exactly 5 characters after trimming. This matches the
		// 6-character cut in initViews: 5 digits plus the separating space.
		if (postalCode.length() != 5) {
			final TextInputLayout textInputLayout = ((TextInputLayout) postalInput.getParent().getParent());
			textInputLayout.setErrorEnabled(true);
			textInputLayout.setError(getString(R.string.error_postal_code_length));
			errors = true;
		}

		final String residence = addressInput.getText().toString()
		.trim().replace(",", " ");
		if (residence.length() < 3 || residence.length() > 32) {
			final TextInputLayout textInputLayout = ((TextInputLayout) addressInput.getParent().getParent());
			textInputLayout.setErrorEnabled(true);
			textInputLayout.setError(getString(R.string.error_address_length));
			errors = true;
		}

		if (!errors) {

			final Map<String, String> parameters = appConfig.buildRequestParams();
			parameters.put("nama", name);
        	// Converts the localized label back to the API value. Validation above already
        	// restricts the field to the two labels.
        	parameters.put("jenis_kelamin", gender.equals(getString(R.string.male)) ? "male" : "female");
        	// For example, "Jl. Merdeka, Bandung, Jawa Barat 40111 - Indonesia". Dashes are
        	// replaced only in the province and country, because only the last comma part is split
        	// on "-" when the address is read back.
        	parameters.put("alamat", (residence + ", " + city + ", " + province.replace("-", " ") + " " + postalCode + " - " + country.replace("-", " ")).trim());
        	// The stored phone number is sent, not the text in phoneInput.
        	parameters.put("nomor_hp", account.getPhone());

        	LoadingDialog progressDialog = new LoadingDialog.LoadingDialogBuilder(baseContext)
		    .setMessage(getString(R.string.loading))
		    .setCancelable(false)
        	.build();
        	progressDialog.show();

			new ApiRequester(EditProfileActivity.this).request(appConfig.buildApiUrl("update-profile"), parameters, new ApiRequester.ApiCallback() {

					@Override
					public void onError(String error) {
						progressDialog.dismiss();
						// A null error shows no dialog, only dismisses the loading dialog.
						if (error != null) {
							ErrorDialogs.showError(baseContext, error, false);
						}
					}

					@Override
					public void onSuccess(String response) {

						progressDialog.dismiss();

						try {
							final JSONObject responseJson = new JSONObject(response);
							
							if (responseJson.getBoolean("success")) {
								AppToast.makeToast(baseContext, getString(R.string.edit_profile_success), Toast.LENGTH_SHORT, AppToast.TYPE_SUCCESS).show();
                                final Intent intent = new Intent(baseContext, AccountActivity.class);
                                // CLEAR_TOP returns to an existing AccountActivity in the stack,
                                // and this screen is then finished.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
								finish();
							} else {
								ErrorDialogs.showError(baseContext, responseJson.getString("message"), false);
							}
						} catch (JSONException e) {
							// Reports a response that is not valid JSON or lacks the success or
							// message keys.
							ErrorDialogs.showError(baseContext, Objects.requireNonNull(e.getMessage()), false);
						}
					}
			});
		}
	}
	
	


	
	final void updateCities() {

		// The old city list is dropped before the early returns, so an unmatched province leaves
		// no stale suggestions.
		cityInput.setAdapter(null);
		final ArrayList<String> cityNames = new ArrayList<>();
		
		if (selectedProvince < 0) return;
		if (provinceNames.get(selectedProvince) == null) return;
		
		final ArrayList<City> cities = provinces.get(selectedProvince).getCities();

		for (int i = 0; i < cities.size(); i++) {

			final City city = cities.get(i);
			cityNames.add(city.getName());
		}

		cityInput.setAdapter(new ArrayAdapter<>(baseContext, android.R.layout.simple_spinner_dropdown_item, cityNames));
	}

	/**
	 * Restores the full province list as suggestions. CountryClearTask calls it when the country
	 * becomes "Indonesia".
	 */
	final void updateProvinces() {
		provinceInput.setAdapter(new ArrayAdapter<>(baseContext, android.R.layout.simple_spinner_dropdown_item, provinceNames));

	}


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the right-slide exit animation, the reverse of the entry animation set in
        // onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_profile_activity);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        final Toolbar toolbar  = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener((view) -> onBackPressed());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        // Without an account extra, the account details are fetched from the API, and the form is
        // built only when the response arrives.
        if (getIntent().getSerializableExtra("account") == null) {
            final LoadingDialog progressDialog = new LoadingDialog.LoadingDialogBuilder(baseContext)
            .setMessage(getString(R.string.please_wait_))
            .setCancelable(false)
            .build();
            progressDialog.show();
            
            final Map<String, String> parameters = appConfig.buildRequestParams();
            // Asks the generic "get" endpoint for the account_details block.
            parameters.put("requests[0]", "account_details");
            new ApiRequester(EditProfileActivity.this).request(appConfig.buildApiUrl("get"), parameters, new ApiRequester.ApiCallback() {

                    @Override
                    public void onError(String error) {
                        progressDialog.dismiss();
                        AppToast.makeToast(baseContext, error, Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
                        // Any failure closes this screen, because the form cannot be filled
                        // without an account.
                        onBackPressed();
                    }

                    @Override
                    public void onSuccess(String response) {
                        progressDialog.dismiss();
                        try {

                            final JSONObject responseJson = new JSONObject(response);
                            if (responseJson.getBoolean("success")) {
                                // Every key read below is required. A missing key throws
                                // JSONException and leads to the catch branch, which leaves the
                                // screen.
                                final JSONObject results = responseJson.getJSONObject("account_details").getJSONObject("results");
                                account = new Account();

                                account.setId(results.getInt("id"));
                                account.setUsername(results.getString("username"));
                                account.setName(results.getString("name"));
                                account.setEmail(results.getString("email"));
                                account.setGender(results.getString("gender"));
                                account.setPhone(results.getString("phone"));
                                account.setAddress(results.getString("address"));
                                account.setBalance(results.getInt("balance"));
                                account.setBalanceStr(results.getString("balance_str"));
                                account.setStatus(results.getString("status"));
                                account.setType(results.getString("type"));

                                final JSONObject dataJson = results.getJSONObject("data");
                                final Account.AccountVerification verification = new Account.AccountVerification();
                                verification.setPhoneVerified(dataJson.getBoolean("phone_verified"));
                                verification.setEmailVerified(dataJson.getBoolean("email_verified"));
                                verification.setKtpVerified(dataJson.getBoolean("ktp_verified"));
                                verification.setOtp(dataJson.getString("otp"));
                                verification.setLoginNotify(dataJson.getBoolean("login_notify"));
                                verification.setOrderVerifyPassword(dataJson.getBoolean("order_verify_password"));

                                account.setVerification(verification);

                                account.setTotalTrx(results.getInt("total_trx"));
                                account.setRegDate(results.getString("reg_date"));
                                // initViews runs only after account is fully populated.
                                initViews();

                            } else {
                                AppToast.makeToast(baseContext, responseJson.getString("message"), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
                                onBackPressed();
                            }
                        } catch (JSONException e) {
                            AppToast.makeToast(baseContext, e.getMessage(), Toast.LENGTH_SHORT, AppToast.TYPE_ERROR).show();
                            onBackPressed();
                        }
                    }
            });
        } else {
            // An Account passed in the intent skips the network request.
            account = ((Account) getIntent().getSerializableExtra("account"));
            initViews();
        }      

        
    }
}
