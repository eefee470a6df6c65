/*
 * Drives the blog screen in Robolectric and checks what its views show. The list shows category
 * counts and a first page of posts, and a further page appears once the nested scroll view reaches
 * its end. Tapping a post's row opens the single-post screen, with the post's HTML handed to its
 * web view. A link to an unknown post ends in a not-found dialog. Each test builds its own
 * activity after fresh(), which signs in the demo user between two calls to Screens.freshConfig().
 */
package com.w38s;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import androidx.core.widget.NestedScrollView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.config.ConfigManager;
import testsupport.AppTest;
import web.id.isipulsa.appkita.R;

/** The blog: categories and posts page by page, and one post opened from the list or by its link. */
public class BlogActivityTest extends AppTest {

    @Before
    public void fresh() throws Exception {
        Screens.freshConfig();
        signIn("demo");
        Screens.freshConfig();
    }

    @Test
    public void theListShowsCategoriesAndPagesOnScrollToTheBottom() {
        BlogActivity blog = Robolectric.buildActivity(BlogActivity.class).setup().get();
        settle();
        NestedScrollView scroll = blog.findViewById(R.id.nestedScrollView);
        // The scroll view is measured and laid out at a fixed 1080 by 600 pixels, so the first
        // page is in place and the later post "Cara Isi Pulsa" is not yet in the list.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 1080, 600);
        List<String> page = texts(scroll);
        assertTrue(page.toString(), page.contains("Tips (4)"));
        assertTrue(page.contains("Promo (2)"));
        assertTrue(page.contains("Menjaga Keamanan Akun"));
        assertFalse(page.contains("Cara Isi Pulsa"));
        // Scrolling by child height minus viewport height lands exactly on the bottom edge, which
        // is what brings in the next page; a 2000 px child in a 600 px viewport scrolls to 1400.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        settle();
        // Laid out again so the rows added by the new page are measured before their texts are
        // read.
        Screens.relayout(scroll);
        assertTrue(texts(scroll).contains("Cara Isi Pulsa"));
    }

    @Test
    public void tappingAPostOpensIt() throws Exception {
        BlogActivity blog = Robolectric.buildActivity(BlogActivity.class).setup().get();
        settle();
        // The scroll view is laid out first so the recycler view has bound rows; the row is then
        // found by its title text.
        Screens.relayout(blog.findViewById(R.id.nestedScrollView));
        Screens.tapRow(blog.findViewById(R.id.recyclerView), "Promo Akhir Tahun");
        Activity post = startNext();
        assertTrue(post instanceof BlogSinglePostActivity);
        List<String> shown = texts(post.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Promo Akhir Tahun"));
        WebView content = post.findViewById(R.id.webView);
        // The body is checked on the data last handed to loadDataWithBaseURL, not on text rendered
        // in the view.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Diskon untuk semua paket data"));
    }

    @Test
    public void aLinkToAnUnknownPostSaysItIsNotFound() throws Exception {
        Robolectric.buildActivity(StartupActivity.class).setup();
        settle();
        // The activity started by the startup screen is taken off the queue so it is not mistaken
        // for the post screen that startNext() returns.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // handleUrl takes a site path; an unknown slug still opens the single-post screen, which
        // then shows the not-found string in a dialog.
        ConfigManager.getInstance(RuntimeEnvironment.getApplication()).handleUrl("/blog/tidak-ada");
        Activity post = startNext();
        assertTrue(post instanceof BlogSinglePostActivity);
        assertTrue(texts(Screens.dialogView()).contains(post.getString(R.string.blog_post_not_found)));
    }
}
