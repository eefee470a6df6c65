/*
 * Supplies VerificationFormActivity with the type "email" and answers true to sendsCode().
 */
package com.w38s;

/**
 * Verifies the account's email (see VerificationFormActivity).
 */
public class EmailVerificationActivity extends VerificationFormActivity {
    @Override
    String type() {
        return "email";
    }

    @Override
    boolean sendsCode() {
        return true;
    }
}
