/*
 * Shows a list of FAQs fetched from the API's "faqs" request. loadFaqs displays a non-cancelable
 * loading dialog, posts the request, parses faqs.results into Faq objects and hands them to an
 * expandable list. Every failure path goes through showMessage.
 */
package com.w38s;

import android.os.Bundle;
import android.widget.ExpandableListView;

import app.adapter.FaqAdapter;

import app.config.Faq;

import app.dialog.ErrorDialogs;

import app.network.ApiRequester;

import app.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import web.id.isipulsa.appkita.R;

public class FaqActivity extends BaseActivity {

	private void loadFaqs() {
		final LoadingDialog progressDialog = new LoadingDialog.LoadingDialogBuilder(baseContext)
		    .setMessage(getString(R.string.loading))
		    .setCancelable(false)
		    .build();
		progressDialog.show();

        final Map<String, String> parameters = appConfig.buildRequestParams();
        parameters.put("requests[0]", "faqs");
        // Both callbacks dismiss the dialog first, because it cannot be cancelled by the user.
        new ApiRequester(FaqActivity.this).request(appConfig.buildApiUrl("get"), parameters, new ApiRequester.ApiCallback() {
            
				@Override
				public void onError(String error) {
					progressDialog.dismiss();
					// A transport error is passed with the toast flag false.
					showMessage(error, false);
				}

				@Override
				public void onSuccess(String response) {

					progressDialog.dismiss();

					try {
                        
						final JSONObject responseJson = new JSONObject(response);
						if (responseJson.getBoolean("success")) {

							final ArrayList<Faq> faqs = new ArrayList<>();
							// Each result needs id, title and content. A missing key aborts the
							// whole list through the JSONException catch, and nothing is
							// displayed.
							final JSONArray results = responseJson.getJSONObject("faqs").getJSONArray("results");
							for (int i = 0; i < results.length(); i++) {

								final JSONObject result = results.getJSONObject(i);
								final Faq faq = new Faq();
								faq.setId(result.getInt("id"));
								faq.setTitle(result.getString("title"));
								faq.setContent(result.getString("content"));

								faqs.add(faq);
							}

							final FaqAdapter adapter = new FaqAdapter(faqs);
							((ExpandableListView) findViewById(R.id.expandableListView)).setAdapter(adapter);
						} else {
							// A server-side failure message is the only case passed with the toast
							// flag true.
							showMessage(responseJson.getString("message"), true);
						}
					} catch (JSONException e) {
						showMessage(e.getMessage(), false);
					}
				}
        });
	}

	/**
	 * Forwards to ErrorDialogs.showError, passing the toast flag through unchanged.
	 */
	private void showMessage(String message, boolean toast) {
		ErrorDialogs.showError(baseContext, message, toast);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.faq_activity);

        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
		// Loads the FAQs once on creation, with no retry after an error.
		loadFaqs();
    }
}
