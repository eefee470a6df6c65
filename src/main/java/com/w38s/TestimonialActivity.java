/*
 * Gives ServerPageActivity the "testimonial" page path and the title string for this screen.
 */
package com.w38s;

import web.id.isipulsa.appkita.R;

/** The customers' testimonials: the server's testimonial page. */
public class TestimonialActivity extends ServerPageActivity {

    @Override
    String getPagePath() {
        return "testimonial";
    }

    @Override
    int getPageTitle() {
        return R.string.testimonial;
    }
}
