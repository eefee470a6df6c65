/*
 * Shows paged blog posts in a RecyclerView inside a NestedScrollView. loadBlogs requests the
 * current page, also asking for categories until the adapter has them, appends the parsed posts
 * and records the page count. loadNextPage advances page and calls it once the user reaches the
 * bottom. isLoading prevents overlapping requests, and a failed page is undone by stepping page
 * back.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.BlogAdapter;
import model.BlogCategory;
import model.BlogPost;
import app.dialog.ErrorDialogs;
import app.network.ApiRequester;

import androidx.recyclerview.widget.DividerItemDecoration;

import web.id.isipulsa.appkita.R;

public class BlogActivity extends BaseActivity {

    BlogAdapter adapter;
    ApiRequester api;

    RecyclerView recyclerView;
    NestedScrollView scrollView;
    ProgressBar progressBar;

    /**
     * page is the last requested page, starting at 1. totalPages stays 0 until the first reply
     * arrives, which blocks paging until then.
     */
    int page = 1,totalPages = 0;
    boolean isLoading = false;

    /**
     * The next page loads once the last visible item is within this many of the end. For example,
     * with 10 items and last visible index 9, the check 10 <= 10 holds and the load starts.
     */
    int prefetchThreshold = 1;
    int totalItemCount = 0;
    int lastVisibleItem = 0;

    private void loadBlogs(){
        Map<String, String> params = appConfig.buildRequestParams();
        // Categories are requested only while the adapter has none, so they are fetched once per
        // launch unless a reply lacks them.
        if(adapter.getCategories() == null) params.put("requests[0]","blog_category");
        params.put("requests[blog][page]",String.valueOf(page));
        api.request(appConfig.buildApiUrl("get"), params, new ApiRequester.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                // A first-page failure only hides the full-screen loader. A later failure steps
                // page back, so the same page is requested on the next scroll.
                if (page == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }else{
                    page--;
                }

                ErrorDialogs.showError(baseContext, errorMessage,false);
                isLoading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String response) {
                if (page == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        if(json.has("blog_category")){
                            List<BlogCategory> blogCategories = new ArrayList<>();
                            JSONArray blogCats = json.getJSONObject("blog_category").getJSONArray("results");
                            for (int i = 0; i < blogCats.length(); i++) {
                                JSONObject blogCat = blogCats.getJSONObject(i);

                                BlogCategory category = new BlogCategory();
                                category.setId(blogCat.getInt("id"));
                                category.setName(blogCat.getString("name"));
                                category.setSlug(blogCat.getString("slug"));
                                category.setTotalPosts(blogCat.getInt("total_posts"));

                                blogCategories.add(category);
                            }
                            adapter.setCategories(blogCategories);
                        }

                        // A missing blog object throws JSONException, which is handled below like
                        // a failed page.
                        totalPages = json.getJSONObject("blog").getInt("pages");

                        JSONArray blogs = json.getJSONObject("blog").getJSONArray("results");
                        for(int i = 0; i < blogs.length(); i++){
                            JSONObject blog = blogs.getJSONObject(i);

                            BlogPost post = new BlogPost();
                            post.setId(blog.getInt("id"));
                            post.setTitle(blog.getString("title"));
                            post.setContent(blog.getString("content"));
                            post.setSlug(blog.getString("slug"));
                            post.setAuthor(blog.getString("author"));
                            post.setThumbnail(blog.getString("thumbnail"));

                            // Category
                            JSONArray categories = blog.getJSONArray("category");
                            List<String> categoryList = new ArrayList<>();
                            for(int j = 0; j < categories.length(); j++){
                                categoryList.add(categories.getString(j));
                            }
                            post.setCategories(categoryList);

                            post.setTotalComments(blog.getInt("total_comments"));
                            post.setDate(blog.getString("date"));

                            adapter.addPost(post);
                        }
                    } else {
                        // Steps page back, as in onError, when the server reports a failure or the
                        // reply cannot be parsed.
                        if (page > 1) page--;
                        ErrorDialogs.showError(baseContext, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    if (page > 1) page--;
                    ErrorDialogs.showError(baseContext, Objects.requireNonNull(e.getMessage()), false);
                }

                // Reached on every path through onSuccess, so loading can resume afterwards.
                isLoading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void loadNextPage(){
        // isLoading is set before posting. Scroll events that arrive before the posted task runs
        // therefore cannot start a second load.
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(() -> {
            // Scroll down
            scrollView.fullScroll(View.FOCUS_DOWN);

            page++;
            loadBlogs();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        api = new ApiRequester(BlogActivity.this);

        SwipeRefreshLayout refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(() -> {
            // Restarting resets page, totalPages and the adapter, and loads from page 1.
            startActivity(getIntent());
            finish();
        });

        scrollView = findViewById(R.id.nestedScrollView);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(lm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new BlogAdapter();
        recyclerView.setAdapter(adapter);

        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // True only when scrollY equals the content height minus the viewport height, that is,
            // exactly at the bottom.
            if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                // reached bottom
                totalItemCount = lm.getItemCount();
                lastVisibleItem = lm.findLastVisibleItemPosition();
                if (
                        page < totalPages &&
                        !isLoading &&
                        (totalItemCount <= (lastVisibleItem + prefetchThreshold))
                ) {
                    loadNextPage();
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // When the list is no taller than the scroll view there is no bottom to reach. Any
                // scroll callback then loads more until the content fills the screen or the pages
                // run out.
                if(
                        page < totalPages &&
                        !isLoading &&
                        rv.getHeight() <= scrollView.getHeight()
                ){
                    loadNextPage();
                }
            }
        });

        // Request
        loadBlogs();
    }
}
