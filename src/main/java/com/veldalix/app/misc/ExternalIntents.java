/*
 * Starts outside apps to open a link, preferably in Instagram, or to write an email. Each method
 * tries the most specific intent first and, when startActivity throws, falls back to a broader
 * one, only logging if that fails too.
 */
package com.veldalix.app.misc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class ExternalIntents {

	public static final String TAG = "ExternalIntents";
	
	public static void openInstagram(Activity activity, String url) {
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    try {
	    	// A copy pinned to the Instagram package; if that app is missing, the unpinned
	    	// original is tried.
	    	Intent instagram = new Intent(intent);
	    	instagram.setPackage("com.instagram.android");
	        activity.startActivity(instagram);
	    } catch (Exception e) {
	        try {
	        	activity.startActivity(intent);
	        } catch (Exception e2) {
	        	Log.e(TAG, "Can't open link", e);
	        }
	    }
	}
	
	public static void openEmailClient(Activity activity, String email, String subject, String text) {
		
		Uri params = new Uri.Builder().appendQueryParameter("subject", subject).appendQueryParameter("body", text).build();
		
		// The builder's toString yields only the query part, e.g. ?subject=Hi&body=Text, which is
		// appended straight after the encoded address.
		Uri mailURI = Uri.parse("mailto:"+Uri.encode(email)+params.toString());
		Intent emailIntent = new Intent(Intent.ACTION_VIEW).setData(mailURI);
		
		try {
			activity.startActivity(emailIntent);
		} catch (Exception x) {
			
			Log.w(TAG, "No email clients installed", x);
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND)
				.setType("text/plain")
				.putExtra(Intent.EXTRA_EMAIL, new String[] {email})
				.putExtra(Intent.EXTRA_SUBJECT, subject)
				.putExtra(Intent.EXTRA_TEXT, text);
			
			try {
				activity.startActivity(Intent.createChooser(shareIntent, "Share via.."));
			} catch (Exception x2) {
				Log.e(TAG, "Can't launch any application for this message", x2);
			}
			
		}
	}
	
}
