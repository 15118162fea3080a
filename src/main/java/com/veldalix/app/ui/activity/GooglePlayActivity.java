package com.veldalix.app.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayActivity extends AppCompatActivity {
	
	public static final String TAG = "GooglePlayActivity";
	
	/**
	 * Request code identifying the result of the Play Services resolution dialog.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!checkPlayServices()) {
			Log.e(TAG, "No valid Google Play Services APK found. Panic o_O");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checks again on every resume, since the user may return from installing or enabling Play
		// Services.
		checkPlayServices();
	}


	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	protected boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    // Returns false both when a resolution dialog is shown and when the activity is finishing.
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i(TAG, "This device is not supported.");
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	
}
