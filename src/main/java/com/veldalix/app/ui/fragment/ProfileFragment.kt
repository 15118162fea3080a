/*
 * Shows one user's profile, starting from a serialized BasicProfile passed in the fragment
 * arguments. When the activity is created, the fragment starts a forced reload of the full
 * profile, wires its handlers, draws the data it already has, and fetches extra info: last
 * activity and communities in common. bindProfileToUI rebuilds the views from `person` and runs
 * again each time `person` is replaced, after a reload or an intro edit. Changing the userpic
 * takes two activity results in a row: a gallery pick, then ProfilePictureActivity, then a
 * refresh. The own profile (isMe) also shows logout, userpic and intro editing.
 */
package com.veldalix.app.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.veldalix.Screen
import com.veldalix.app.R
import com.veldalix.app.entity.DbCommunity
import com.veldalix.app.hzqtc.flowlayout.FlowLayout
import com.veldalix.app.misc.AnalyticsTracker
import com.veldalix.app.network.API
import com.veldalix.app.network.AsyncRequest
import com.veldalix.app.network.NetworkFacade
import com.veldalix.app.services.v1.BasicProfile
import com.veldalix.app.services.v1.CommunityEntity
import com.veldalix.app.services.v1.ResponseOk
import com.veldalix.app.services.v1.ResponseExtraUserInfo
import com.veldalix.app.storage.InterestsStorage
import com.veldalix.app.storage.MyProfile
import com.veldalix.app.storage.StorageManager
import com.veldalix.app.ui.activity.CommunityActivity
import com.veldalix.app.ui.activity.ProfilePictureActivity
import com.veldalix.app.ui.component.InterestTag
import com.veldalix.app.ui.component.TagView
import com.veldalix.app.ui.component.configure
import com.squareup.picasso.Picasso
import vc.rux.kotan.LazyView
import vc.rux.kotan.onClick
import vc.rux.kotan.setVisibility
import vc.rux.kotan.setVisible

class ProfileFragment : BaseFragment() {

    val userpic: ImageView by LazyView(R.id.profileFragmentUserpic)
    val interestsAll: FlowLayout by LazyView(R.id.profileFragmentInterestsAll)
    val interestsCommon: FlowLayout by LazyView(R.id.profileFragmentInterestsCommon)
    val pullToRefresh: SwipeRefreshLayout by LazyView(R.id.profileFragmentSwipeContainer)
    val TAG = javaClass.simpleName
    val editUserpicButton: View by LazyView(R.id.profileFragmentChangeUserpic)
    val introBlock: View by LazyView(R.id.profileFragmentIntroBlock)
    val introHeader: TextView by LazyView(R.id.profileFragmentIntroHeader)
    val introEdit: View by LazyView(R.id.profileFragmentEditIntro)
    val intro: TextView by LazyView(R.id.profileFragmentIntro)
    val lastActivityText: TextView by LazyView(R.id.profileFragmentLastActivity)
    val commonCommunitiesBlock: View by LazyView(R.id.profileFragmentCommonCommunitiesBlock)
    val commonCommunities: FlowLayout by LazyView(R.id.profileFragmentCommonCommunities)
    val commonCommunitiesHeader: TextView by LazyView(R.id.profileFragmentCommonCommunitiesHeader)
    val buttonLogout: Button by LazyView(R.id.buttonLogout)


    /**
     * When true, interests the signed-in user shares go to interestsCommon and the rest to
     * interestsAll; when false, every interest goes to interestsAll.
     */
    var isFilterInterests = true

    /**
     * Computed on each read, so it follows `person` after it is reassigned.
     */
    val isMe: Boolean get() {
        return MyProfile.data.id == person.id
    }

    /**
     * Set in onCreate, then replaced by the loaded full profile or by MyProfile.data after an
     * intro edit; every binder reads it.
     */
    lateinit var person: BasicProfile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must hold KEY_PROFILE as set by newInstance, or this cast throws.
        person = arguments.getSerializable(KEY_PROFILE) as BasicProfile
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, hence the lint suppression; root layout params from the XML
        // are not applied.
        return inflater.inflate(R.layout.profile_fragment, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The forced load is asynchronous, so bindProfileToUI shows the argument profile at once
        // and runs again when the full profile arrives.
        loadFullProfile(true)
        bindHandlers()
        bindProfileToUI()
        pullExtraInfo()
    }

    /**
     * handleLogout sits in onFinish, so the local logout happens whether the server signout
     * succeeds or fails; errors are reported first.
     */
    internal fun logoutUser() {
        AsyncRequest<ResponseOk>().onExec {
            API().signout()
        }.onResponse {

        }.onError {
            baseActivity?.handleError(it)
        }.onFinish {
            baseActivity?.handleLogout()
        }.query()
    }

    internal fun showImagePicker() {
        val intent = Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // The activity starts the pick; onActivityResult tells the result apart by
        // REQUEST_CODE_PICK.
        baseActivity?.startActivityForResult(intent, REQUEST_CODE_PICK)
    }

    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick or a result without data ends here silently.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return
        }
        Log.i(TAG, "requestCode: Int = $requestCode, resultCode: Int = $resultCode")

        // Step one of the userpic flow passes the picked image URI to ProfilePictureActivity; step
        // two, REQUEST_USERPIC_UPDATE, only refreshes.
        if (requestCode == REQUEST_CODE_PICK) {
            try {
                val intent = Intent(baseActivity, ProfilePictureActivity::class.java)
                        .putExtra(ProfilePictureFragment.KEY_IMAGE_URI, data.data)
                baseActivity?.startActivityForResult(intent, REQUEST_USERPIC_UPDATE, null)
            } catch (e: Exception) {
                baseActivity?.handleError(e)
            }
        } else if (requestCode == REQUEST_USERPIC_UPDATE) {
            // A forced reload fetches the profile again so the new userpic URL is shown.
            onRefresh()
        }
    }

    private fun bindHandlers() {
        pullToRefresh.configure().setOnRefreshListener { onRefresh() }
        // Moves the refresh spinner 25dp down, converted to pixels; for example, 25dp at density
        // 2.0 gives 50px.
        pullToRefresh.setProgressViewOffset(
                false, 0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, resources.displayMetrics).toInt())

        editUserpicButton.onClick {
            AlertDialog.Builder(activity)
                    .setTitle("Profile picture").setMessage("Change profile picture?")
                    .setPositiveButton(android.R.string.ok) { _, _ -> showImagePicker() }
                    .setNegativeButton(android.R.string.cancel, null).setCancelable(true).show()
        }

        introEdit.onClick {
            ProfileIntroEditorDialogFragment
                    .newInstance(person.id, person.intro ?: "") {
                        if (it != null) {
                            person = MyProfile.data
                            bindProfileToUI()
                        }
                    }
                    .show(fragmentManager, "intro editor");
        }
    }

    private fun pullExtraInfo() {
        AsyncRequest<ResponseExtraUserInfo>(baseActivity).onExec {
            API.instance.extraUserInfo(person.id)
        }.onPreResponse {
            // Stores the returned common communities through StorageManager before onResponse
            // builds their tags.
            StorageManager.afterCommunityList(it.commonCommunities)

        }.onResponse { userInfo ->
            val text = (if (isMe) "My Last Activity: " else "Last Activity: ") +
                    formatLastActivity(userInfo.lastActivity)
            lastActivityText.setText(text)
            // The label is hidden when the server sends no last activity.
            lastActivityText.setVisibility(userInfo.lastActivity != null)

            // Cleared first so a repeated call does not add duplicate tags.
            commonCommunities.removeAllViews()
            for (community in userInfo.commonCommunities) {
                val view = TagView(baseActivity!!, community.name, community.id)
                view.onClick { openCommunity(community) }
                commonCommunities.addView(view)
            }
            // The whole block is hidden when there are no communities in common.
            commonCommunitiesBlock.setVisible(commonCommunities.childCount > 0)
        }.onError {
            baseActivity?.handleError(it)
        }.query()
    }

    internal fun openCommunity(community: CommunityEntity) {
        baseActivity?.startActivity(CommunityActivity.intent(baseActivity!!, DbCommunity(community)))
    }

    private fun loadFullProfile(forced: Boolean = false) {
        // The callback may carry an error, a profile or both: the error is reported, the spinner
        // stops in every case, and a profile present is bound.
        NetworkFacade.fullProfile(person.id, forced) { e, profile ->
            if (e != null)
                baseActivity?.handleException(e)

            pullToRefresh.isRefreshing = false
            if (profile != null) {
                person = profile
                bindProfileToUI()
            }
        }
    }

    /**
     * Treats the value as an elapsed time in milliseconds, divides it down to whole minutes and
     * picks a label; null gives null. The ranges share their end points and `when` takes the first
     * match, so 15 minutes gives "just now" and 60 gives "~30mins". For example, 90,000,000 ms is
     * 1500 minutes, past 1440, so it gives "this week". Negative minutes match no range and fall
     * to "over a month ago".
     */
    fun formatLastActivity(time: Long?): String? {
        var timeMin: Int? = (time?.div(1000 * 60))?.toInt()

        val status = when (timeMin) {
            null -> null
            in 0..15 -> "just now"
            in 15..30 -> "~15mins"
            in 30..60 -> "~30mins"
            in 60..(60 * 24) -> "today"
            in (60 * 24)..(60 * 24 * 7) -> "this week"
            in (60 * 24 * 7)..(60 * 24 * 30) -> "over a week ago"
            else -> "over a month ago"
        }
        return status
    }

    private fun onRefresh() {
        loadFullProfile(forced = true)
    }

    /**
     * Can be run again and again because the interest containers are emptied before they are
     * filled.
     */
    fun bindProfileToUI() {
        buttonLogout.setVisibility(isMe)
        val displayName: String = person.displayName + (if (isMe) " (You)" else "")

        editUserpicButton.setVisibility(isMe)

        baseActivity?.supportActionBar?.let {
            it.title = displayName
        }

        Picasso.with(baseActivity)
                .load(person.userpicLarge)
                .placeholder(R.drawable.nouserpic)
                .error(R.drawable.nouserpic)
                .fit().centerCrop()
                .into(userpic)

        interestsCommon.removeAllViews()
        interestsAll.removeAllViews()
        // If the own interest list is null it counts as empty, so every interest goes to
        // interestsAll.
        val meInterests: List<String> = MyProfile.data.interests ?: emptyList()

        for (interest in InterestsStorage.get(person.interests)) {
            // InterestTag needs the activity as its context, so no tags are added while the
            // fragment is detached.
            if (baseActivity == null) continue
            val flowLayout = if (isFilterInterests &&
                    meInterests.contains(interest.id)) interestsCommon else interestsAll
            flowLayout.addView(
                    InterestTag(baseActivity!!, interest))
        }

        if (isMe) {
            // On the own profile there is nothing to compare against, so the common block is
            // hidden and the remaining list gets its own title.
            view.findViewById<View>(R.id.profileFragmentCommonInterestsBlock).setVisibility(false)
            view.findViewById<TextView>(R.id.profileFragmentInterestsAllTitle).setText("My Excuses")
        }

        commonCommunitiesHeader.setText(if (isMe) "Communities" else "Communities in Common")

        // An empty common list shows a "None" text instead.
        if (interestsCommon.childCount == 0)
            interestsCommon.addView(object : TextView(baseActivity) {
                init {
                    text = "None"
                }
            })

        // The all-interests block is shown only when it holds at least one tag.
        view.findViewById<View>(R.id.profileFragmentAllInterestsBlock)
                .setVisibility(interestsAll.childCount != 0)

        intro.text = person.intro ?: ""
        // Shown on the own profile so an intro can be added, and on others only when their intro
        // is not empty.
        introBlock.setVisibility(isMe or !person.intro.isNullOrEmpty())
        introEdit.setVisibility(isMe)

        val introName = if (isMe) "me" else person.name
        introHeader.setText(getString(R.string.profileFragmentIntroHeader, introName))

        // Set again on each bind, replacing the previous listener.
        buttonLogout.setOnClickListener { v ->
            AlertDialog.Builder(baseActivity)
                    .setMessage(getString(R.string.logout_confirmation_message))
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes) { _, _ -> logoutUser() }
                    .setNegativeButton(android.R.string.no, null).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Records which profile is on screen and reports the view; onPause clears and reports it
        // to match.
        Screen.setProfile(person.id)
        AnalyticsTracker.reportScreenView("Profile", "userId", person.id)
    }

    override fun onPause() {
        super.onPause()
        Screen.leftScreen()
        AnalyticsTracker.reportScreenLeft("Profile")
    }

    companion object {

        const val KEY_PROFILE = "profile"
        /**
         * These two codes tell the gallery result apart from the picture-editor result in
         * onActivityResult.
         */
        val REQUEST_CODE_PICK = 777
        val REQUEST_USERPIC_UPDATE = 778

        /**
         * The only shown way to supply the KEY_PROFILE argument that onCreate requires.
         */
        fun newInstance(profile: BasicProfile): ProfileFragment {
            val profileFragment = ProfileFragment()

            val bundle = Bundle()
            bundle.putSerializable(KEY_PROFILE, profile)
            profileFragment.arguments = bundle

            return profileFragment
        }
    }
}
