/*
 * Shows a profile picture by reading an image Uri from the intent under
 * ProfilePictureFragment.KEY_IMAGE_URI and adding a fragment for it straight into the window's
 * root content view, with no layout of its own.
 */
package com.veldalix.app.ui.activity

import android.net.Uri
import android.os.Bundle
import com.veldalix.app.ui.fragment.ProfilePictureFragment

class ProfilePictureActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val uri = intent.getParcelableExtra<Uri>(ProfilePictureFragment.KEY_IMAGE_URI)

        val fragment = ProfilePictureFragment.newInstance(uri)
        fragmentManager.beginTransaction()
                .add(android.R.id.content, fragment)
                .commit()
    }
}
