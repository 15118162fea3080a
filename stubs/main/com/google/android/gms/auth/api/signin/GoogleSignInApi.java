// Stand-in for Google Play services' GoogleSignInApi (Auth.GoogleSignInApi): the sign-in intent and its result.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {
    /** Action of the intent getSignInIntent returns. */
    String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Extra of the result intent holding the server auth code; the sign-in succeeded when it is present. */
    String EXTRA_SERVER_AUTH_CODE = "com.google.android.gms.auth.SERVER_AUTH_CODE";

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);

    void signOut(GoogleApiClient client);
}
