/*
 * Reuses PasswordActivity's signed-in web-view screen and overrides only the page path.
 */
package com.w38s.settings;

/**
 * Changes the transaction PIN: shows the server's page for it (/in-app/settings/pin-trx) in the
 * app's web view, signed in through the auto-login link, as PasswordActivity does.
 */
public class PinTrxActivity extends PasswordActivity {

    @Override
    String getPagePath() {
        return "/in-app/settings/pin-trx";
    }
}
