/*
 * Presents a platform Fragment as a support Fragment: activity launches for results, result
 * delivery and view lookup all go to the wrapped fragment.
 */
package com.veldalix.app.ui.helper;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Lint check suppressed because this fragment has no no-argument constructor, which Android needs
 * to recreate fragments.
 */
@SuppressLint("ValidFragment")
public class NativeFragmentWrapper extends Fragment {
	
	private final android.app.Fragment nativeFragment;

	public NativeFragmentWrapper(android.app.Fragment nativeFragment) {
		this.nativeFragment = nativeFragment;
		this.onAttach(nativeFragment.getActivity()); //Warn child fragment that is attached
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		nativeFragment.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		nativeFragment.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	@Nullable
	public View getView() {
		return nativeFragment.getView();
	}
	
	

}
