/*
 * Server-page screen for the "akun/contact-us" path, titled with R.string.contact_us.
 */
package com.w38s;

import web.id.isipulsa.appkita.R;

/** How to reach the shop: the server's contact page. */
public class ContactUsActivity extends ServerPageActivity {

    @Override
    String getPagePath() {
        return "akun/contact-us";
    }

    @Override
    int getPageTitle() {
        return R.string.contact_us;
    }
}
