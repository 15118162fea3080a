// Stand-in for Google Play services' Auth: the Google sign-in API; the result comes back as an activity result intent.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
    private Auth() {
    }

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String serverAuthCode = data == null ? null : data.getStringExtra(EXTRA_SERVER_AUTH_CODE);
            return new GoogleSignInResult(serverAuthCode == null ? null : new GoogleSignInAccount(serverAuthCode));
        }

        /** The account is only held in the result, so there is nothing to end. */
        @Override
        public void signOut(GoogleApiClient client) {
        }
    };
}
