package com.google.android.gms.safetynet;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * STAND-IN for SafetyNet's client. There is no reCAPTCHA service here: verifyWithRecaptcha
 * answers with the token configured in the system property "recaptcha.token" (the server decides
 * whether it is valid); with no token configured the check fails with an ApiException, as the
 * real service does when it cannot verify. It never makes up a token by itself.
 */
public class SafetyNetClient {
    public static final String TOKEN_PROPERTY = "recaptcha.token";

    SafetyNetClient(Context context) {
    }

    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        String token = System.getProperty(TOKEN_PROPERTY, "");
        if (siteKey == null || siteKey.isEmpty() || token.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR)));
        }
        return Tasks.forResult(new SafetyNetApi.RecaptchaTokenResponse(token));
    }
}
