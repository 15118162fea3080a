/*
 * Shows the image whose URI was passed in the arguments inside a square-locked crop view, then
 * uploads the cropped result as the user's profile picture. Build it with newInstance so onCreate
 * can read the URI. onActivityCreated then sets the crop ratio before loading the bitmap and
 * wiring the save button. Saving writes the crop to a temp file and sends it through
 * API.instance.userpic. On success it stores the returned profile in MyProfile and finishes the
 * activity with RESULT_OK. onResume and onPause report entering and leaving the screen.
 */
package com.veldalix.app.ui.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.veldalix.Screen
import com.veldalix.app.R
import com.veldalix.app.misc.AnalyticsTracker
import com.veldalix.app.misc.or
import com.veldalix.app.network.API
import com.veldalix.app.network.AsyncRequest
import com.veldalix.app.services.v1.ResponseUser
import com.veldalix.app.storage.MyProfile
import com.veldalix.app.ui.activity.BaseActivity
import com.veldalix.app.ui.helper.ImageUtils
import com.edmodo.cropper.CropImageView

import vc.rux.kotan.LazyView
import vc.rux.kotan.onClick

class ProfilePictureFragment: BaseFragment() {
    val TAG = javaClass.simpleName

    val userpic by LazyView<CropImageView>(R.id.profilePictureFragmentImageCrop)
    val save by LazyView<Button>(R.id.profilePictureFragmentSave)

    /**
     * Set once in onCreate from the arguments; getScaledBitmap reads it later, so it must be
     * assigned before onActivityCreated runs.
     */
    var pictureUri: Uri = Uri.EMPTY

    companion object {

        val KEY_IMAGE_URI = "imageURI"

        /**
         * Stores the URI as a parcelable under KEY_IMAGE_URI, the same key onCreate reads back.
         */
        fun newInstance(imageFile: Uri): ProfilePictureFragment {
            val fragment = ProfilePictureFragment()
            fragment.arguments = Bundle()
            fragment.arguments.putParcelable(KEY_IMAGE_URI, imageFile)

            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        pictureUri = arguments?.getParcelable<Uri>(KEY_IMAGE_URI).or(Uri.EMPTY)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.profilepicture_fragment, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // initUI runs before bindHandlers so the 1:1 ratio is set before the bitmap is placed in
        // the crop view.
        super.onActivityCreated(savedInstanceState)
        initUI()
        bindHandlers()
    }

    override fun onAttach(activity: Activity?) {
        // Any activity that is not a BaseActivity is rejected before super.onAttach runs, so the
        // fragment never attaches to one.
        if (activity !is BaseActivity) {
            throw IllegalArgumentException("Must be attached only to ProfileActivity")
        }
        super.onAttach(activity)
        activity.setTitle("Crop profile photo")
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.profilepicture, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when {
            // Each tap rotates the crop image a further 90 degrees; any other item is passed to
            // super.
            item?.itemId == R.id.menuProfilePictureRotate -> {
                userpic.rotateImage(90)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun initUI() {
        // Fixing a 1:1 ratio keeps the crop box, and so the uploaded image, square.
        userpic.setAspectRatio(1, 1)
        userpic.setFixedAspectRatio(true)
    }

    private fun showImagePicker() {
        val pictureIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

        activity?.startActivityForResult(Intent.createChooser(pictureIntent, "Pick a picture"), 666)
    }

    private fun bindHandlers() {
        val userpicBitmap = getScaledBitmap()
        // If no bitmap can be loaded, the crop view stays empty, but the save handler is still
        // bound.
        if (userpicBitmap != null) {
            userpic.setImageBitmap(userpicBitmap)
        }

        // bind handlers
        save.onClick {
            AnalyticsTracker.reportScreenView("ProfilePictureSave", "userId", MyProfile.data.id ?: "")

            baseActivity?.showLoading(true)
            // The cropped bitmap becomes a temp file, and both the pre-response and error
            // callbacks below delete it.
            val userpicFile = ImageUtils.saveProfilePictureTemp(activity, userpic.croppedImage)

            AsyncRequest<ResponseUser>()
                    .onExec { API.instance.userpic(userpicFile) }
                    .onPreResponse {
                        userpicFile.delete()
                        MyProfile.save(it.profile)
                    }
                    .onResponse {
                        activity?.setResult(Activity.RESULT_OK, Intent())
                        activity?.finish()
                    }
                    .onError {
                        userpicFile.delete()
                        baseActivity?.showLoading(false)
                        baseActivity?.handleError(it)
                    }
                    .onFinish {
                        baseActivity?.showLoading(false)
                    }
                    .query()
        }
    }

    private fun getScaledBitmap(): Bitmap? {
        val activity = activity
        var result = ImageUtils.getThumbnail(activity, pictureUri, 1000)

        if (result != null) {
            val bmpWidth = result.width
            val bmpHeight = result.height
            val activityScreenWidth = (activity?.resources?.displayMetrics?.widthPixels)!!
            // Only bitmaps narrower than the screen are scaled up to the screen width, with the
            // aspect ratio kept by integer division. For example, a 500x800 bitmap on a 1080-pixel
            // screen becomes 1080 x (800*1080/500) = 1080x1728. Wider bitmaps are returned
            // unchanged.
            if (bmpWidth < activityScreenWidth) {
                result = Bitmap.createScaledBitmap(
                        result,
                        activityScreenWidth,
                        bmpHeight * activityScreenWidth / bmpWidth,
                        false
                )
            }
        }
        return result
    }

    override fun onResume() {
        super.onResume()

        // Paired with Screen.leftScreen in onPause, so the name is set only while the fragment is
        // resumed.
        Screen.name = "profile_picture"

        AnalyticsTracker.reportScreenView("Profile picture", "userId", MyProfile.data.id ?: "")
    }

    override fun onPause() {
        super.onPause()

        Screen.leftScreen()

        AnalyticsTracker.reportScreenLeft("Profile picture")
    }
}
