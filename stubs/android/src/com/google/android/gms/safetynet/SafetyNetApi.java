package com.google.android.gms.safetynet;

/**
 * STAND-IN for SafetyNet's API types: only the reCAPTCHA reply, which carries the token the
 * app sends on to its server.
 */
public interface SafetyNetApi {
    class RecaptchaTokenResponse {
        private final String tokenResult;

        public RecaptchaTokenResponse(String tokenResult) {
            this.tokenResult = tokenResult;
        }

        public String getTokenResult() {
            return tokenResult;
        }
    }
}
