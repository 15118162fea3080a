// Stand-in for the Facebook SDK's LoginManager: each sign-in makes a new local account, returned as the login activity's result.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.UUID;

public class LoginManager {
    /** Request code of the login activity's result (the SDK's CallbackManagerImpl.RequestCodeOffset.Login). */
    public static final int LOGIN_REQUEST_CODE = 0xface;
    /** Extras of the login activity's result intent. */
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    public static final String EXTRA_TOKEN = "com.facebook.login.TOKEN";

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE,
                (resultCode, data) -> onActivityResult(resultCode, data, callback));
    }

    /**
     * Signs in as the account of the open session, or else as a new local account (fresh user id
     * and token), and hands the result to callbackManager on the main looper, as the login
     * activity's result would arrive.
     */
    public void logIn(CallbackManager callbackManager) {
        AccessToken current = AccessToken.getCurrentAccessToken();
        Intent data = new Intent()
                .putExtra(EXTRA_USER_ID, current != null ? current.getUserId() : UUID.randomUUID().toString())
                .putExtra(EXTRA_TOKEN, UUID.randomUUID().toString());
        new Handler(Looper.getMainLooper()).post(() ->
                callbackManager.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK, data));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return true;
        }
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        if (userId == null || token == null) {
            callback.onError(new FacebookException("The login result holds no access token"));
            return true;
        }
        AccessToken accessToken = new AccessToken(token, userId);
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
        return true;
    }
}
