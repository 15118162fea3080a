/*
 * Extends Picasso with preset requests for user pictures, community pictures and static map
 * images, each with its own placeholder and error drawable. The callback form keeps its Target in
 * pendingTargets from the start of the request until the load ends.
 */
package com.veldalix.app.ui.component

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.veldalix.AppBase
import com.veldalix.app.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target

fun Picasso.loadUserpicInto(url: String?, imageview: ImageView) =
	load(url)
		.error(R.drawable.nouserpic)
		.placeholder(R.drawable.nouserpic)
		.into(imageview)

/**
 * fit and centerCrop scale the image to the view's measured size and crop whatever overflows.
 */
fun Picasso.loadCommunityPictureInto(url: String?, imageview: ImageView) =
	load(url)
		.error(R.drawable.nocommunitypic)
		.placeholder(R.drawable.nocommunitypic)
		.fit()
		.centerCrop()
		.into(imageview)

/**
 * Leaves the request unfinished, so the caller picks the target.
 */
fun Picasso.loadUserpic(url: String?): RequestCreator {
	return load(url)
		.error(R.drawable.nouserpic)
		.placeholder(R.drawable.nouserpic)
}

/** Picasso holds a Target weakly; a pending one is kept here until its load ends. */
private val pendingTargets = HashSet<Target>()

/**
 * The callback gets the placeholder first and then the loaded picture; on failure it is not called
 * again.
 */
fun Picasso.loadUserpic(url: String?, cb: (Drawable?) -> Unit) {
	loadUserpic(url).into(object : Target {
		// A null url only gets the placeholder, with no load to end.
		init { if (url != null) pendingTargets += this }

		override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
			cb(placeHolderDrawable)
		}

		override fun onBitmapFailed(errorDrawable: Drawable) { pendingTargets -= this }

		override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
			pendingTargets -= this
			// Wrapped with the app's resources so the drawable uses the screen density.
			cb(BitmapDrawable(AppBase.instance.resources, bitmap))
		}
	})
}

fun Picasso.loadMapInto(lat: Double, lon: Double, size: Pair<Int, Int>, img: ImageView) {
	val coords = "$lat,$lon"
	// For size Pair(600, 300) and point 1.5, 2.0, the query has size=600x300 and center 1.5,2.0,
	// with a marker at the same point at zoom 15.
	val sizes = "${size.first}x${size.second}"
	load("https://maps.googleapis.com/maps/api/staticmap?" +
		"center=$coords&zoom=15&size=$sizes&markers=color:green%7Clabel:A%7C$coords"
	).error(R.drawable.login_bg).placeholder(R.drawable.login_bg)
		.noFade().into(img)
}

fun Picasso.loadMapIntoFit(lat: Double, lon: Double, size: Pair<Int, Int>, img: ImageView) {
	val coords = "$lat,$lon"
	val sizes = "${size.first}x${size.second}"
	// Same map request as loadMapInto, but fit and centerCrop scale it to the view's measured
	// bounds.
	load("https://maps.googleapis.com/maps/api/staticmap?" +
		"center=$coords&zoom=15&size=$sizes&markers=color:green%7Clabel:A%7C$coords"
	).error(R.drawable.login_bg).placeholder(R.drawable.login_bg)
		.centerCrop().fit().noFade().into(img)
}
