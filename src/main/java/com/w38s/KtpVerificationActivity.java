/*
 * Supplies VerificationFormActivity with the type "ktp" and answers false to sendsCode().
 */
package com.w38s;

/**
 * Verifies the account's ktp (see VerificationFormActivity).
 */
public class KtpVerificationActivity extends VerificationFormActivity {
    @Override
    String type() {
        return "ktp";
    }

    @Override
    boolean sendsCode() {
        return false;
    }
}
