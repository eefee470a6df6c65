package com.w38s;

import n0.h_2;
import n0.j0_2;

import o0.f_2;

import w5.b_2;

class GoogleSignInCallback implements h_2
{
    final LoginActivity activity;

    GoogleSignInCallback(LoginActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void a(Object error)
    {
        onSuccess((f_2) error);
    }

    public void onSuccess(f_2 response) {}

    public void onSignInResult(j0_2 result)
    {
        b_2 credential = b_2.b(result.a().a());
        // The credential arrives on the executor thread, so the login call is moved onto the UI
        // thread.
        activity.runOnUiThread(() -> activity.loginWithGoogle(credential.c(), credential.d()));
    }

    @Override
    public void onResult(Object result)
    {
        onSignInResult((j0_2) result);
    }
}
