/*
 * Shows a paged grid of people near the user, drawn from a data facade chosen by whether a
 * community id was passed in the arguments, and opens a chat with a tapped person. A refresh
 * resets the page counter, checks location permission and services, then asks the facade for the
 * next page. Results come back later through an observer callback that sets the page counters,
 * appends to the adapter and picks the empty-state stub's stage. That callback, the people-around
 * broadcast receiver and the adapter data observer are attached in onStart and detached in onStop.
 * Scrolling to the last item loads further pages until the current page equals the total.
 */
package com.veldalix.app.ui.fragment

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.support.v13.app.FragmentCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.veldalix.app.R
import com.veldalix.app.location.isLocationServicesEnabled
import com.veldalix.app.message.PEOPLE_AROUND
import com.veldalix.app.network.AllDataFacadeBase
import com.veldalix.app.network.CommunityMembersFacade
import com.veldalix.app.network.MembersDataFacade
import com.veldalix.app.services.v1.BasicProfile
import com.veldalix.app.services.v1.ResponseAllData
import com.veldalix.app.ui.activity.ChatActivity
import com.veldalix.app.ui.adapter.PeopleAdapter
import com.veldalix.app.ui.component.PeopleNearbyStub
import com.veldalix.app.ui.component.configure

import java.util.Collections

import vc.rux.kotan.LazyView
import vc.rux.kotan.setVisible

class NearbyPeopleFragment : BaseFragment(), BaseFragment.ScrollableToTop {

    val TAG = this.javaClass.simpleName

    /**
     * Matched in onRequestPermissionsResult to tell this location request apart from any other
     * permission result.
     */
    val LOCATION_PERMISSION_REQUEST_CODE = 1

    /**
     * Needs an attached activity on first use, since a null service would fail the non-null cast.
     */
    val locService by lazy {
        baseActivity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }
    /**
     * Last page number received from the facade; 0 means nothing is loaded yet, so the next
     * request asks for page 1.
     */
    var currentPage = 0
    /**
     * True from the moment a page is requested until the facade answers, permission is denied or
     * the screen pauses; the scroll listener checks it before asking for another page.
     */
    var isPageLoading = false
    val peopleAdapter by lazy { PeopleAdapter(activity) }
    val people by LazyView<RecyclerView>(R.id.nearbyFragmentPeople)
    val pullToRefresh by LazyView<SwipeRefreshLayout>(R.id.nearbyFragmentSwipeContainer)
    val noPeopleStub by LazyView<PeopleNearbyStub>(R.id.nearbyFragmentStub)

    var totalPages = 0
    /**
     * Both counters start at 0, so before anything loads and after an error this reads true and
     * scroll paging stays off; after page 3 of 3 it is true as well.
     */
    val isLastPage get() = currentPage == totalPages
    var mLayoutManager: GridLayoutManager? = null

    /**
     * Each people-around broadcast triggers a full refresh from page one.
     */
    val pplAroundReceiver by lazy {
        PEOPLE_AROUND.broadcastReceiver(activity) {
            onRefresh()
        }
    }

    /**
     * Null when newInstance got no community, which selects the general members facade in
     * onCreate.
     */
    val communityId by lazy {
        arguments.get(ARG_COMMUNITY_ID) as String?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        setHasOptionsMenu(true)

        return inflater.inflate(R.layout.nearby_fragment, null)
    }

    lateinit var membersDataFacade: AllDataFacadeBase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With a community id a facade built for that community is used, otherwise the shared
        // members facade.
        membersDataFacade = if (communityId == null)
            MembersDataFacade
        else
            CommunityMembersFacade.factory(communityId!!)
        Log.i(TAG, "onCreate called, allData = " + membersDataFacade)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs the empty check once by hand so the stub's visibility matches the adapter before
        // any data change is reported.
        adapterDataObserver.onChanged()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        pullToRefresh.configure().setOnRefreshListener { onRefresh() }
        people.adapter = peopleAdapter
        people.setHasFixedSize(true)

        // Column count comes from a resource, so it can differ between screen configurations.
        mLayoutManager = GridLayoutManager(baseActivity, resources.getInteger(R.integer.nearbyCols))
        people.layoutManager = mLayoutManager
        people.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Paging starts only when the very last adapter item is visible after a scroll
                // state change; with 20 items that is position 19.
                val last = mLayoutManager!!.findLastVisibleItemPosition()
                if (last == peopleAdapter.itemCount - 1) {
                    if (!isLastPage && !isPageLoading) {
                        loadNextPage()
                    }
                }

            }
        })

        // The stub stays in the finding-location stage until a result or error moves it on.
        noPeopleStub.stageFindingLocation()

        peopleAdapter.onItemClick = { profile ->
            val intent = Intent(baseActivity, ChatActivity::class.java)
                    .putExtra(ChatActivity.EXTRA_PERSON, profile)
                    .putExtra(ChatActivity.EXTRA_COMMUNITY_ID, communityId)
                    .putExtra(ChatActivity.EXTRA_NORMAL_BACK_BEHAVIOR, true)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivityCompat(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A returning result refreshes only when nothing is shown, so a filled list keeps its
        // place.
        if (peopleAdapter.items.isEmpty())
            onRefresh()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.nearby, menu)
    }

    fun updateLocation() {

        if (checkLocationPermission()) {
            // Page 0 means a fresh start, so the stub goes back to finding location; later pages
            // are requested only when none is in flight.
            if (currentPage == 0) {
                noPeopleStub.stageFindingLocation()
                loadNextPage()
            } else if (!isPageLoading) {
                loadNextPage()
            }
        } else {
            // After an earlier denial, the denial toast stands as the rationale before asking again.
            if (FragmentCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION))
                Toast.makeText(activity, R.string.permission_location_denied, Toast.LENGTH_LONG).show()
            requestPermission();
        }

        // Runs after either permission branch; with location services off the counters reset, the
        // list is emptied through appendAll and the stub shows the no-location-services stage.
        if (!locService.isLocationServicesEnabled()) {
            currentPage = 0
            totalPages = 0
            noPeopleStub.stageNoLocationServices(this)
            peopleAdapter.appendAll(currentPage, totalPages, Collections.emptyList<BasicProfile>())
            return
        }
    }

    /**
     * Called by the facade's observable with data, an exception or both; each call clears the
     * spinner and loading flag. Data sets the counters from the response's page numbers before
     * appending, so isLastPage follows the response's totals.
     */
    val updatesReceiver: (ResponseAllData?, Exception?) -> (Unit) = { data, e ->
        pullToRefresh.isRefreshing = false
        isPageLoading = false
        if (data != null) {
            totalPages = data.totalPages
            currentPage = data.currentPageNo
            peopleAdapter.appendAll(currentPage, totalPages, data.users)
            if (peopleAdapter.items.isEmpty())
                noPeopleStub.stageNoPeopleAround()
        }
        if (e != null) {
            // An error resets paging and empties the list, then the stub shows why: missing
            // location, no network, or otherwise the activity's error handling takes over.
            currentPage = 0
            totalPages = 0
            peopleAdapter.appendAll(currentPage, totalPages, ArrayList<BasicProfile>())

            when (e) {
                is MembersDataFacade.LocationNotAvailable -> noPeopleStub.stageNoLocationServices(this)
                else -> {
                    if (!isInternetAvailable())
                        noPeopleStub.stageNoInternetConnection()
                    else
                        baseActivity?.handleError(e)
                }
            }
        }
    }

    private fun loadNextPage() {
        isPageLoading = true
        // The answer does not return here but reaches updatesReceiver, which only sees it while
        // attached between onStart and onStop.
        membersDataFacade.request(currentPage + 1)
    }

    override fun onStart() {
        super.onStart()
        // Attached here and removed in onStop, so facade results reach the views only while the
        // fragment is started.
        membersDataFacade.observable.addObserver(updatesReceiver)
        pplAroundReceiver.register(activity)
        peopleAdapter.registerAdapterDataObserver(adapterDataObserver)

    }

    override fun onResume() {
        super.onResume()
        checkUserStatus()
        // An empty list on resume triggers a fresh load.
        if (peopleAdapter.items.size == 0)
            onRefresh()
    }

    override fun onPause() {
        super.onPause()
        // Clears the spinner and loading flag so a request left unanswered while paused does not
        // hold back paging after resume.
        if (pullToRefresh != null) {
            pullToRefresh.isRefreshing = false
            isPageLoading = false

            pullToRefresh.destroyDrawingCache()
            pullToRefresh.clearAnimation()
        }
    }

    override fun onStop() {
        peopleAdapter.unregisterAdapterDataObserver(adapterDataObserver)
        pplAroundReceiver.unregister(activity)
        membersDataFacade.observable.deleteObserver(updatesReceiver)
        super.onStop()
    }

    fun onRefresh() {
        // Resetting to 0 makes updateLocation restart from page 1 with the finding-location stage.
        currentPage = 0

        updateLocation()
    }

    override fun scrollToTop() {
        people.smoothScrollToPosition(0)
    }

    val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {

        // Together with the manual call in onViewCreated, keeps the stub visible exactly when the
        // adapter has no items.
        override fun onChanged() {
            println("data chage fired, count: ${peopleAdapter.itemCount}")
            noPeopleStub.setVisible(peopleAdapter.items.isEmpty())
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            //Try update location again on call
            if (grantResults != null && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                onRefresh();
            } else {
                // On denial no request was sent, so the spinner and loading flag are cleared here
                // instead of by updatesReceiver.
                pullToRefresh.isRefreshing = false
                isPageLoading = false
                Toast.makeText(activity, R.string.permission_location_denied, Toast.LENGTH_LONG).show()
            }
        }
    }

    fun requestPermission() {
        FragmentCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
    }

    companion object {

        fun newInstance(communityId: String? = null): NearbyPeopleFragment {
            val fragment = NearbyPeopleFragment()
            val args = Bundle()
            // A null id is stored as well, and communityId reads it back as null to pick the
            // general facade.
            args.putString(ARG_COMMUNITY_ID, communityId)
            fragment.arguments = args
            return fragment
        }

        const val ARG_COMMUNITY_ID = "communityId"
    }
}
