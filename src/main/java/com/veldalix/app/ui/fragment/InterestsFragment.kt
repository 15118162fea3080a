/*
 * Lets the user pick interests from a list, checks the count against the DynamicConfiguration
 * limits and sends the selection to the server. When location permission is granted, attaching the
 * fragment also refreshes the dynamic configuration from a location. onStart fills the list from
 * InterestsStorage, marks the ids held in MyProfile, and then refreshes the data over the network.
 * save posts the selection, stores the returned ids in MyProfile and moves to the next fragment
 * according to the KEY_IS_SETUP argument.
 */
package com.veldalix.app.ui.fragment

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button

import com.veldalix.DynamicConfiguration
import com.veldalix.Screen
import com.veldalix.app.R
import com.veldalix.app.location.LocationAdapter
import com.veldalix.app.misc.AnalyticsTracker
import com.veldalix.app.misc.ifPresent
import com.veldalix.app.network.API
import com.veldalix.app.network.AsyncRequest
import com.veldalix.app.network.NetworkFacade
import com.veldalix.app.services.v1.ResponseInterestIds
import com.veldalix.app.services.v1.ResponseInterests
import com.veldalix.app.storage.InterestsStorage
import com.veldalix.app.storage.MyProfile
import com.veldalix.app.ui.activity.BaseMainActivity
import com.veldalix.app.ui.component.InterestsSectionView
import com.veldalix.app.ui.component.configure
import com.veldalix.app.ui.component.showOnlyAnimation

import vc.rux.kotan.LazyView
import vc.rux.kotan.onClick
import vc.rux.kotan.setVisibility
import vc.rux.kotan.toastShort

class InterestsFragment : BaseFragment() {

    val interests by LazyView<InterestsSectionView>(R.id.interestsFragmentList)
    val swipeLayout by LazyView<SwipeRefreshLayout>(R.id.interestsFragmentSwipeContainer)
    val saveButton by LazyView<Button>(R.id.interestsFragmentSaveButton)

    companion object {
        // The flag stored under KEY_IS_SETUP is read back in save's response handler to pick the
        // next screen; the default of false leads to the main fragment.
        fun newInstance(isFreshInstall: Boolean = false): InterestsFragment = InterestsFragment().also {
            it.arguments = Bundle()
            it.arguments.putBoolean(KEY_IS_SETUP, isFreshInstall)
        }

        const val KEY_IS_SETUP = "isSetup"
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // The passive provider's cached fix is tried first; only when it is null is a single
        // network-provider update requested, delivered on the activity's main looper. In both
        // branches the Task returned by ConfigurationUpdater is not awaited.
        if (checkLocationPermission()) {
            val manager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            if (location == null) {
                manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, object : LocationAdapter() {
                    override fun onLocationChanged(location: Location?) {
                        ConfigurationUpdater.invoke(location)
                    }
                }, activity!!.mainLooper)
            } else {
                ConfigurationUpdater.invoke(location)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.interests_fragment, null)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.interests, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        // Hides this item for as long as this fragment's options menu is shown.
        menu?.findItem(R.id.menuMainMyInterests)?.isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.interestsFragmentMenuSave -> {
                save()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        baseActivity?.setTitle(R.string.str_title_select_excuses)
        Screen.name = "interests"
        AnalyticsTracker.reportScreenView("Interests")
    }

    override fun onStop() {
        super.onStop()
        // Reverses what onResume set: the title, the screen name and the analytics screen state.
        baseActivity?.setTitle(R.string.appTitleMainActivity)
        Screen.leftScreen()
        AnalyticsTracker.reportScreenLeft("Interests")
    }

    /**
     * Returns the toast's result when the count is out of range, and null once the request has
     * started. For example, with minExcuses at 3 and two ids selected, it shows the minimum toast
     * and sends nothing.
     */
    fun save(): Unit? = interests.getSelectedInterests().map { it.id }.let { selectedInterests ->

        if (selectedInterests.size < DynamicConfiguration.minExcuses) {
            return baseActivity?.toastShort("Select a minimum of ${DynamicConfiguration.minExcuses} excuses")
        }
        if (selectedInterests.size > DynamicConfiguration.maxExcuses) {
            return baseActivity?.toastShort("Select a maximum of ${DynamicConfiguration.maxExcuses} excuses")
        }

        // The profile changes only when a response arrives; any error goes to the activity's
        // handleError and leaves MyProfile as it was.
        AsyncRequest<ResponseInterestIds>().onExec {
            API().updateInterests(selectedInterests)
        }.onError { error: Exception ->
            baseActivity?.handleError(error)
        }.onResponse { response: ResponseInterestIds ->
            val myProfile = MyProfile.data

            // This event must be sent before the assignment below, because it reads the old
            // interest list from the same profile object.
            AnalyticsTracker.sendEvent(
                    eventName = "interests updated",
                    params = *arrayOf("oldList", myProfile.interests.orEmpty().joinToString(", "),
                    "newList", response.interestIds.orEmpty().joinToString(", "))
            )

            myProfile.interests = response.interestIds

            MyProfile.save(myProfile)

            // route
            val mainActivity = baseActivity as BaseMainActivity?
            if (arguments.getBoolean(KEY_IS_SETUP)) {
                // During a fresh install the flow continues to LoginProfileFragment with the saved
                // profile; otherwise the activity's main fragment is added.
                mainActivity?.addFragment(LoginProfileFragment.newInstance(myProfile), true)
            } else {
                mainActivity?.addFragment(mainActivity.makeMainFragment(), true)
            }
        }.query()

        return null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        interests.onInterestClick { id: String ->
            interests.getInterestById(id).ifPresent {
                // Taps on the interest whose id is maa are ignored.
                if (it.id != "maa") {
                    val isPlus = it.isPlus
                    // The toggle below maps null to false, true to false and false to true, so the
                    // maximum check matters only when isPlus is false. For example, with
                    // maxExcuses at 5 and five interests selected, tapping one whose isPlus is
                    // false shows the maximum toast and leaves it unchanged.
                    if (isPlus == null || isPlus || interests.getSelectedInterests().size < DynamicConfiguration.maxExcuses) {
                        it.startAnimation(animTap)
                        it.isPlus = (isPlus != null && !isPlus)
                    } else {
                        baseActivity?.toastShort("Select a maximum of ${DynamicConfiguration.maxExcuses} excuses")
                    }
                }
            }
        }

        saveButton.onClick { save() }

    }

    override fun onStart() {
        super.onStart()
        swipeLayout.configure()
        // This runs on every start, but reloadInterests returns early once the list already holds
        // items.
        reloadInterests()
    }

    private fun replaceMyInterests(selected: List<String>) {
        // The list is cleared first so that repeated calls rebuild it instead of appending; with
        // no stored data it stays empty.
        interests.removeAll()
        if (!InterestsStorage.haveData) return
        for (interest in InterestsStorage.sortedInterests) {
            // An interest is shown as selected when its id appears in the given list.
            interests.addInterest(interest, selected.contains(interest.id))
        }
    }

    private fun reloadInterests() {
        if (interests.getInterestCount() > 0) return
        saveButton.setVisibility(true)
        // The ids are read once here and reused after the network update, so the refreshed list
        // keeps the profile's selection as it was at load time.
        val myInterests = MyProfile.data.interests.orEmpty()
        replaceMyInterests(myInterests)

        // Stored data is shown at once, and the animation runs until NetworkFacade.updateInterests
        // calls back; on success the list is rebuilt from InterestsStorage again.
        swipeLayout.showOnlyAnimation(true)
        NetworkFacade.updateInterests { error: Exception?, data: ResponseInterests? ->
            swipeLayout.showOnlyAnimation(false)
            if (error != null) {
                baseActivity?.handleError(error)
            } else {
                replaceMyInterests(myInterests)
            }
        }
    }

    /**
     * Loaded on the first tap. NONE skips locking, so this must be read from one thread only, and
     * the fragment must be attached because the animation is loaded through activity.
     */
    val animTap by lazy(LazyThreadSafetyMode.NONE) {
        @Suppress("ResourceType")
        AnimationUtils.loadAnimation(activity, R.anim.tag_animation)
    }
}
