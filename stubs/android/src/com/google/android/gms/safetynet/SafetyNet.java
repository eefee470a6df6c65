package com.google.android.gms.safetynet;

import android.content.Context;

/**
 * STAND-IN for Google Play services SafetyNet (play-services-safetynet is not served by any
 * registry here), used for its reCAPTCHA check. getClient hands out a SafetyNetClient; see there
 * for where its token comes from.
 */
public final class SafetyNet {
    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient(context);
    }
}
