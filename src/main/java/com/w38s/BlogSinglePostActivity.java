/*
 * Reads an optional "slug" or an "id" from the intent and builds the blog request from it. It
 * sends one "get" API call and, on success, fills the title, meta line, thumbnail and HTML body
 * from the first result. Every failure, whether a server message, an empty result list, a network
 * error or bad JSON, ends in a non-fatal error dialog. The progress layout is hidden in both
 * callbacks before anything else happens.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.ErrorDialogs;
import app.network.ApiRequester;

import web.id.isipulsa.appkita.R;

/**
 * One blog post, opened with the extra "slug" (String) or "id" (int): fetched through the blog
 * request filtered to that post, its content shown as HTML.
 */
public class BlogSinglePostActivity extends BaseActivity {

    private void loadPost() {
        Map<String, String> params = appConfig.buildRequestParams();
        String slug = getIntent().getStringExtra("slug");
        // A non-empty slug takes priority over the id. Without either extra, the id sent is 0.
        if (slug != null && !slug.isEmpty()) {
            params.put("requests[blog][slug]", slug);
        } else {
            params.put("requests[blog][id]", String.valueOf(getIntent().getIntExtra("id", 0)));
        }
        new ApiRequester(this).request(appConfig.buildApiUrl("get"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // Hidden before parsing, so the spinner goes away whether the response turns out
                // good or bad.
                findViewById(R.id.progressLayout).setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    // Top-level success is checked first, and the server's own message is shown
                    // when it is false.
                    if (!json.getBoolean("success")) {
                        ErrorDialogs.showError(baseContext, json.getString("message"), false);
                        return;
                    }
                    // Only the first result is shown, even when more are returned.
                    JSONArray results = json.getJSONObject("blog").getJSONArray("results");
                    if (results.length() == 0) {
                        ErrorDialogs.showError(baseContext, getString(R.string.blog_post_not_found), false);
                        return;
                    }
                    // Any JSONException thrown by showPost, for example a missing field, is caught
                    // below.
                    showPost(results.getJSONObject(0));
                } catch (JSONException e) {
                    // requireNonNull throws if the exception has no message, instead of showing an
                    // empty dialog.
                    ErrorDialogs.showError(baseContext, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String message) {
                findViewById(R.id.progressLayout).setVisibility(View.GONE);
                ErrorDialogs.showError(baseContext, message, false);
            }
        });
    }

    /**
     * Fills the views from one post object. getString and getInt throw on missing keys, which the
     * caller turns into an error dialog.
     */
    private void showPost(JSONObject post) throws JSONException {
        if (getSupportActionBar() != null) {
            // The title appears both in the action bar and in the title view.
            getSupportActionBar().setTitle(post.getString("title"));
        }
        ((TextView) findViewById(R.id.title)).setText(post.getString("title"));
        ((TextView) findViewById(R.id.meta)).setText(getString(R.string.blog_post_meta)
                .replace("{AUTHOR}", post.getString("author"))
                .replace("{DATE}", post.getString("date"))
                .replace("{COMMENTS}", String.valueOf(post.getInt("total_comments"))));
        // The thumbnail view is only made visible, and loaded, when the post has a non-empty
        // thumbnail path. That path is resolved to a full URL before being given to Picasso.
        String thumbnail = post.optString("thumbnail", "");
        ImageView thumbnailView = findViewById(R.id.thumbnail);
        if (!thumbnail.isEmpty()) {
            thumbnailView.setVisibility(View.VISIBLE);
            Picasso.get().load(appConfig.resolveUrl(thumbnail)).into(thumbnailView);
        }
        // The HTML body is rendered into the web view by appConfig.loadHtmlContent.
        appConfig.loadHtmlContent(this, findViewById(R.id.webView), post.getString("content"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_single_post_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        // Called after setContentView, because the callbacks look up views from this layout.
        loadPost();
    }
}
