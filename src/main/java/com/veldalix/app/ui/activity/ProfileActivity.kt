/*
 * Displays a person's profile by hosting a ProfileFragment built from the BasicProfile serialized
 * into the launching intent, along with an interests-filter flag read from the same intent. On
 * resume it passes the profile's id to Screen.setProfile, and on pause it calls Screen.leftScreen.
 */
package com.veldalix.app.ui.activity

import android.os.Bundle
import android.util.Log
import com.veldalix.Screen
import com.veldalix.app.R
import com.veldalix.app.services.v1.BasicProfile
import com.veldalix.app.ui.fragment.ProfileFragment

class ProfileActivity : BaseActivity() {

    val TAG = ChatActivity::class.java.simpleName

    /**
     * Read from the intent extras again on each access rather than cached, so onCreate and
     * onResume each deserialize it.
     */
    val profile: BasicProfile
        get() = intent.extras.getSerializable(EXTRA_PERSON) as BasicProfile

    /**
     * Defaults to true when the extra is absent, so filtering is off only when a caller explicitly
     * passes false.
     */
    val isFilterInterests: Boolean
        get() = intent.extras.getBoolean(EXTRA_FILTER_INTERESTS, true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profile_activity)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val fragment = ProfileFragment.newInstance(profile)
        fragment.isFilterInterests = isFilterInterests
        fragmentManager
                .beginTransaction()
                .add(R.id.profileActivityContainer, fragment)
                .commit()

    }

    override fun onPause() {
        super.onPause()
        Screen.leftScreen()
    }

    override fun onResume() {
        Log.d(TAG, "onResume")
        super.onResume()
        Screen.setProfile(profile.id)
    }

    companion object {
        val EXTRA_PERSON = "person"
        val EXTRA_FILTER_INTERESTS = "filterInterests"
    }

}
