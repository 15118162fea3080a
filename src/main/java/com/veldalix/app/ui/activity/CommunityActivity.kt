/*
 * Shows one community as three swipeable tabs (members, messages, info) built from the DbCommunity
 * passed in the launching intent, and offers leaving it from the options menu. onCreate wires the
 * pager to an adapter that creates each page's fragment on demand and keeps only weak references
 * to them. The tab strip uses those references to scroll the current page to the top when its tab
 * is tapped again. Between onStart and onStop a broadcast receiver keeps the messages badge in
 * step with the unread dialog count.
 */
package com.veldalix.app.ui.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import com.veldalix.Screen
import com.veldalix.app.R
import com.veldalix.app.astuetz.PagerSlidingTabStrip
import com.veldalix.app.entity.DbCommunity
import com.veldalix.app.message.DIALOGS_COUNT_UPDATE
import com.veldalix.app.misc.AnalyticsTracker
import com.veldalix.app.misc.toUiThread
import com.veldalix.app.network.NetworkFacade
import com.veldalix.app.ui.fragment.BaseFragment
import com.veldalix.app.ui.fragment.CommunityInfoFragment
import com.veldalix.app.ui.fragment.DialogsFragment
import com.veldalix.app.ui.fragment.MainFragment
import com.veldalix.app.ui.fragment.NearbyPeopleFragment
import java.lang.ref.WeakReference
import vc.rux.kotan.LazyView
import vc.rux.kotan.postDelayed

class CommunityActivity : BaseActivity() {

    companion object {
        const val KEY_COMMUNITY = "community"
        val PERSON_NEARBY = "personNearby"
        val PEOPLE_AROUND_ID = "peopleAround"

        /**
         * FLAG_ACTIVITY_CLEAR_TOP makes a launch close any activities stacked above an existing
         * instance of this screen, rather than simply adding a new one on top.
         */
        fun intent(context: Context, community: DbCommunity) =
                Intent(context, CommunityActivity::class.java).putExtra(KEY_COMMUNITY, community).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    private val TAG = javaClass.simpleName

    val viewPager: ViewPager by LazyView(R.id.mainFragmentViewPager)
    val tabs: PagerSlidingTabStrip by LazyView(R.id.mainFragmentTabs)

    lateinit var community: DbCommunity
    lateinit var adapter: Adapter

    /**
     * The count carried by each DIALOGS_COUNT_UPDATE broadcast is passed straight to the badge;
     * the receiver only listens while registered in onStart and unregistered in onStop.
     */
    val updateUnreadCountReceiver = DIALOGS_COUNT_UPDATE.broadcastReceiver(this) {
        updateUnreadCount(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intent must carry the community under KEY_COMMUNITY, as intent() builds it; if the
        // extra is missing, the cast throws and the activity cannot start.
        community = intent.getSerializableExtra(KEY_COMMUNITY) as DbCommunity
        setContentView(R.layout.main_fragment)
        adapter = CommunityActivity.Adapter(fragmentManager, community.communityId)
        // With three pages, a limit of 2 keeps every page attached wherever the user is, so the
        // adapter's weak references usually stay filled.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = adapter
        tabs.viewPager = viewPager
        tabs.setBackgroundResource(R.color.appActionbar)

        /*
         * reset unread count badge on Nearby tab
         */
        tabs.getTab(adapter.NEARBY.position).badgeNumber = 0

        tabs.onTabClickListener = object : PagerSlidingTabStrip.OnTabClickListener {
            override fun onTabClick(oldPage: Int, currentPage: Int) {
                // A second tap on the already selected tab scrolls that page to the top, but only
                // while its fragment is still referenced and implements ScrollableToTop; the
                // scroll is posted to run 100 ms later.
                if (oldPage == currentPage && currentPage <= MainFragment.Fragments.values().size) {
                    val item = adapter.lookupItem(currentPage)?.get()
                    if (item is BaseFragment.ScrollableToTop) {
                        tabs.postDelayed(100) {
                            item.scrollToTop()
                        }
                    }
                }
            }
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // checkUserStatus runs on every page selection, even when the same page is
                // selected again.
                checkUserStatus()
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.community, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.menuCommunityLeave) {
            showLeaveDialog()
            return true
        } else if (item?.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showLeaveDialog() {
        AnalyticsTracker.sendEvent("Show community leave dialog", "communityId", community.communityId)
        AlertDialog.Builder(this)
                .setTitle("Confirm 'Leaving'")
                .setMessage("Are you sure you want to permanently leave this community?")
                .setNegativeButton("No", { _, _ ->
                    //do nothing
                })
                .setPositiveButton("Yes", { _, _ ->
                    showLoading(true)
                    // The continuation hides the loading indicator and finishes the activity
                    // without checking the result of the leave request.
                    NetworkFacade.leaveCommunity(community.communityId).toUiThread().continueWith {
                        showLoading(false)
                        finish()
                    }
                })
                .create()
                .show()
    }

    override fun onResume() {
        super.onResume()
        Screen.name = "community"
        AnalyticsTracker.reportCommunityView(community.communityId)
        title = community.name
    }

    fun updateUnreadCount(unreadCount: Int) {
        // The badge index comes from MainFragment's DIALOGS position, not from this adapter's
        // entries.
        val tab = tabs.getTab(MainFragment.Fragments.DIALOGS.position)
        // Skips the write when the badge already shows this count.
        if (unreadCount == tab.badgeNumber) return
        tab.badgeNumber = unreadCount
    }

    override fun onStart() {
        super.onStart()
        updateUnreadCountReceiver.register(this)
    }

    override fun onStop() {
        super.onStop()
        updateUnreadCountReceiver.unregister(this)
        Screen.leftScreen()
        AnalyticsTracker.reportScreenLeft(community.communityId)
    }

    class Adapter(fragmentManager: android.app.FragmentManager, communityId: String)
    : PagerSlidingTabStrip.FragmentAdapter(fragmentManager) {
        companion object {
            val TAG = Adapter::class.java.simpleName
        }

        /**
         * Each position must equal the entry's index in fragmentsStatic, because
         * tabs.getTab(NEARBY.position) and getItem both index by it.
         */
        val NEARBY = InnerFragment("MEMBERS", position = 0, factory = {
            NearbyPeopleFragment.newInstance(communityId)
        })
        val MESSAGES = InnerFragment("MESSAGES", position = 1, factory = {
            DialogsFragment.newInstance(communityId)
        })
        val INFO = InnerFragment("INFO", position = 2, factory = {
            CommunityInfoFragment.newInstance(communityId)
        })

        val fragmentsStatic = arrayOf(
                NEARBY,
                MESSAGES,
                INFO
        )

        override fun getCount(): Int {
            return fragmentsStatic.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return fragmentsStatic[position].title
        }

        /**
         * This must stay declared after fragmentsStatic, because count reads that array during
         * construction; it holds one slot per page.
         */
        val fragments = arrayOfNulls<WeakReference<BaseFragment>>(count)

        /**
         * Returns null after destroyItem has cleared the slot, and otherwise a reference whose
         * fragment may already have been collected.
         */
        fun lookupItem(position: Int): WeakReference<BaseFragment>? {
            return fragments[position];
        }

        override fun getItem(position: Int): BaseFragment {
            // Reuses the cached fragment while its weak reference still holds it; otherwise it
            // builds a new one through the page's factory and caches it. For example, the first
            // call for position 1 finds no slot, so it creates a DialogsFragment for this
            // community.
            var fragmentWeakRef: WeakReference<BaseFragment> = fragments[position] ?: WeakReference<BaseFragment>(null)
            var fragment: BaseFragment? = fragmentWeakRef.get()
            if (fragment == null) {
                fragment = fragmentsStatic[position].factory()
                //update link to newer fragment
                fragments[position] = WeakReference(fragment)
            }
            return fragment
        }

        /**
         * Clearing the slot makes the next getItem build a fresh fragment, and until then
         * lookupItem returns null.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // remove link from storage
            fragments[position] = null
            super.destroyItem(container, position, obj)
        }
    }

    /**
     * Describes one tab: its title, its index in the pager, and a factory that creates its
     * fragment each time getItem needs a new one.
     */
    class InnerFragment constructor(val title: String,
                                    val position: Int,
                                    val factory: () -> BaseFragment) {
    }
}
