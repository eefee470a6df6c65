/*
 * Receives the result of a Credential Manager request for a Google ID token. A successful response
 * is turned into a Google ID token credential, and its account id and ID token are passed to the
 * login activity's Google sign-in on the UI thread. Errors are routed to a separate handler
 * method.
 */
package com.w38s;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialResponse;

import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

class GoogleSignInCallback implements CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
{
    /**
     * Activity whose Google sign-in is started once a credential arrives; set once in the
     * constructor.
     */
    final LoginActivity activity;

    GoogleSignInCallback(LoginActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onError(GetCredentialException error)
    {
        onSignInError(error);
    }

    public void onSignInError(GetCredentialException error) {}

    public void onSignInResult(GetCredentialResponse result)
    {
        // Rebuilds the Google ID token credential from the data bundle of the returned credential.
        GoogleIdTokenCredential credential = GoogleIdTokenCredential.createFrom(result.getCredential().getData());
        // The id becomes the email argument and the ID token is sent to the server. The call is
        // posted to the UI thread because loginWithGoogle builds and shows dialogs.
        activity.runOnUiThread(() -> activity.loginWithGoogle(credential.getId(), credential.getIdToken()));
    }

    @Override
    public void onResult(GetCredentialResponse result)
    {
        onSignInResult(result);
    }
}
