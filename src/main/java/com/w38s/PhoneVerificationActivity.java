/*
 * Supplies VerificationFormActivity with the type "phone" and answers true to sendsCode().
 */
package com.w38s;

/**
 * Verifies the account's phone (see VerificationFormActivity).
 */
public class PhoneVerificationActivity extends VerificationFormActivity {
    @Override
    String type() {
        return "phone";
    }

    @Override
    boolean sendsCode() {
        return true;
    }
}
