package com.veldalix.app.ui.fragment

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.veldalix.app.R
import com.veldalix.app.astuetz.PagerSlidingTabStrip
import com.veldalix.app.message.DIALOGS_COUNT_UPDATE
import com.veldalix.app.ui.activity.BaseMainActivity
import com.veldalix.app.ui.component.MainScreenMenu

import vc.rux.kotan.LazyView
import vc.rux.kotan.postDelayed

/**
 * The main screen: tabs for people nearby, dialogs and communities, with the main menu.
 */
class MainFragment : BaseFragment() {

    /**
     * Each position is the page index of its tab.
     */
    enum class Fragments(val position: Int) {
        NEARBY(0),
        DIALOGS(1),
        COMMUNITIES(2)
    }

    val viewPager by LazyView<ViewPager>(R.id.mainFragmentViewPager)
    val tabs by LazyView<PagerSlidingTabStrip>(R.id.mainFragmentTabs)

    lateinit var adapter: Adapter

    /**
     * Created on first use in onStart, when the activity is attached.
     */
    val updateUnreadCountReceiver by lazy {
        DIALOGS_COUNT_UPDATE.broadcastReceiver(baseActivity!!) { updateUnreadCount(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.main_fragment, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The pages are children of this fragment, so they go with it when it is replaced.
        adapter = Adapter(childFragmentManager)
        // With three pages a limit of 2 keeps every page alive from any selected position.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = adapter
        tabs.viewPager = viewPager
        tabs.setBackgroundResource(R.color.appActionbar)

        tabs.onTabClickListener = object : PagerSlidingTabStrip.OnTabClickListener {
            override fun onTabClick(oldPage: Int, currentPage: Int) {
                // Scroll to top only when the already selected tab is tapped again.
                if (oldPage == currentPage) {
                    val item = adapter.lookupItem(currentPage)
                    if (item is BaseFragment.ScrollableToTop) {
                        tabs.postDelayed(100) {
                            item.scrollToTop()
                        }
                    }
                }
            }
        }
    }

    fun updateUnreadCount(unreadCount: Int) {
        val tab = tabs.getTab(Fragments.DIALOGS.position)
        if (unreadCount == tab.badgeNumber) return
        tab.badgeNumber = unreadCount
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop, so badge updates arrive only while started.
        updateUnreadCountReceiver.register(baseActivity!!)
    }

    override fun onStop() {
        super.onStop()
        updateUnreadCountReceiver.unregister(baseActivity!!)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        MainScreenMenu.register(inflater, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val activity = baseActivity as? BaseMainActivity ?: return super.onOptionsItemSelected(item)
        return MainScreenMenu.itemSelected(activity, item) != null || super.onOptionsItemSelected(item)
    }

    inner class Adapter(fragmentManager: android.app.FragmentManager)
    : PagerSlidingTabStrip.FragmentAdapter(fragmentManager) {

        private val titles = arrayOf(
                R.string.mainFragmentTabNearby,
                R.string.mainFragmentTabDialogs,
                R.string.mainFragmentTabCommunities
        )

        /**
         * The page fragments currently alive, by position; a slot is cleared when its page is
         * destroyed.
         */
        private val items = arrayOfNulls<BaseFragment>(Fragments.values().size)

        fun lookupItem(position: Int): BaseFragment? = items.getOrNull(position)

        override fun getCount(): Int = Fragments.values().size

        override fun getPageTitle(position: Int): CharSequence = getString(titles[position])

        override fun getItem(position: Int): BaseFragment {
            val fragment = when (Fragments.values()[position]) {
                Fragments.NEARBY -> NearbyPeopleFragment.newInstance()
                Fragments.DIALOGS -> DialogsFragment.newInstance()
                Fragments.COMMUNITIES -> CommunitiesFragment()
            }
            items[position] = fragment
            return fragment
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            items[position] = null
            super.destroyItem(container, position, obj)
        }
    }
}
