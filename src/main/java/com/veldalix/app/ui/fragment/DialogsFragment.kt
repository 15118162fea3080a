/*
 * Shows a paged, searchable list of conversations, either all of them or those of one community
 * named in the fragment arguments. onCreate picks the data facade. onStart subscribes
 * updatesReceiver to that facade's observable and registers a new-message receiver, and onStop
 * removes both. Resume, pull-to-refresh, incoming messages and an empty list after an activity
 * result all restart from page 1, while scrolling to the last row asks for the following page.
 * Each response is handed to the adapter, the search query is applied again and the unread count
 * is broadcast.
 */
package com.veldalix.app.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.veldalix.app.R
import com.veldalix.app.message.DIALOGS_COUNT_UPDATE
import com.veldalix.app.message.NEW_MESSAGE
import com.veldalix.app.misc.or
import com.veldalix.app.network.AllDataFacadeBase
import com.veldalix.app.network.CommunityDialogsFacade
import com.veldalix.app.network.DialogsDataFacade
import com.veldalix.app.services.v1.ResponseAllData
import com.veldalix.app.ui.activity.ChatActivity
import com.veldalix.app.ui.adapter.DialogAdapter
import com.veldalix.app.ui.component.NoDataStub
import com.veldalix.app.ui.component.configure

import java.io.Serializable
import java.util.Collections

import kotlin.properties.Delegates

import vc.rux.kotan.LazyView
import vc.rux.kotan.postDelayed

class DialogsFragment : BaseFragment(), BaseFragment.ScrollableToTop {

    var searchView: SearchView? = null
    var searchViewMenuItem: MenuItem? = null

    var currentPage = 0
    var totalPages = 0
    /**
     * True when the last loaded page is the final one, for example after page 3 of 3. It is also
     * true while both counters are 0, at start or after an error, so scrolling requests no pages
     * until a refresh.
     */
    val isLastPage: Boolean get() = currentPage == totalPages

    // View
    val listview     by LazyView<RecyclerView>        (R.id.dialogFragmentDialogs)
    val pullToRefresh by LazyView<SwipeRefreshLayout>(R.id.dialogFragmentPullToRefresh)
    val noData       by LazyView<NoDataStub>          (R.id.dialogFragmentNoDialogs)

    // Logic
    var mLayoutManager: LinearLayoutManager? = null

    /**
     * Null selects the general dialog list and a value selects that community's dialogs;
     * newInstance writes this argument.
     */
    val communityId: String? by lazy {
        arguments!!.get(ARG_COMMUNITY_ID) as String?
    }
    /**
     * Reading this before onViewCreated assigns it throws, so everything that uses the adapter has
     * to run after the view exists.
     */
    var adapter by Delegates.notNull<DialogAdapter>()

    lateinit var dialogsDataFacade: AllDataFacadeBase

    /**
     * Lazy so that baseActivity is read on first use in onStart; onStop then unregisters the same
     * instance.
     */
    val newMessagesHandler by lazy { NEW_MESSAGE.broadcastReceiver(baseActivity!!) { onRefresh() } }

    /**
     * Runs for every facade update. Data replaces the page counters with the response's values. An
     * error sets both counters to 0 and gives the adapter an empty list, so the list empties and
     * the error is passed to the activity.
     */
    val updatesReceiver: (ResponseAllData?, Exception?) -> Unit = { data, e ->
        pullToRefresh.isRefreshing = false
        data?.let {
            totalPages = it.totalPages
            currentPage = it.currentPageNo
            adapter.appendAll(currentPage, totalPages, it.dialogs)
            // Applies the current query again so that newly loaded dialogs are filtered like the
            // rest.
            applySearchResult()
            DIALOGS_COUNT_UPDATE.sendBroadcast(activity, adapter.getUnreadCount())
        }
        e?.let {
            currentPage = 0
            totalPages = 0
            adapter.appendAll(currentPage, totalPages, Collections.emptyList())
            DIALOGS_COUNT_UPDATE.sendBroadcast(activity, adapter.getUnreadCount())
            baseActivity?.handleError(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (communityId == null){
            dialogsDataFacade = DialogsDataFacade
        } else {
            // communityId is non-null in this branch.
            dialogsDataFacade = CommunityDialogsFacade.factory(communityId!!)
        }
    }

    /**
     * Only resets the counter and asks for page 1; currentPage and totalPages change when
     * updatesReceiver gets the response.
     */
    fun onRefresh(){
        currentPage = 0
        dialogsDataFacade.request(currentPage + 1)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment, null)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = DialogAdapter(baseActivity!!)
        listview.adapter = adapter
        mLayoutManager = LinearLayoutManager(baseActivity, LinearLayoutManager.VERTICAL, false)
        listview.layoutManager = mLayoutManager

        listview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // The next page is requested only when the final item is visible and pages
                // remain.
                val lastVisiblePosition = mLayoutManager!!.findLastVisibleItemPosition()
                // For example, with 20 rows, last visible position 19, currentPage 1 and
                // totalPages 3, page 2 is requested.
                val shouldRefreshNext = (lastVisiblePosition == adapter.itemCount - 1 && !isLastPage)

                if (shouldRefreshNext)
                    dialogsDataFacade.request(currentPage + 1)
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)

        pullToRefresh.configure().setOnRefreshListener { onRefresh() }
        noData.setImageAndText(R.drawable.no_messages, R.string.noDialogsYet)

        // Opening a conversation passes the person, the community id and the back-behaviour flag
        // to the chat screen, then collapses the search half a second later.
        adapter.setOnItemClick {
                startActivityCompat(Intent(baseActivity, ChatActivity::class.java)
                    .putExtra(ChatActivity.EXTRA_PERSON, it.userProfile as Serializable)
                    .putExtra(ChatActivity.EXTRA_COMMUNITY_ID, communityId)
                    .putExtra(ChatActivity.EXTRA_NORMAL_BACK_BEHAVIOR, true)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                searchView?.let { it.postDelayed(500) { collapseSearch() } }
            }
}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads only when nothing has been loaded yet, so a populated list is kept.
        if (adapter.fullList.isEmpty()) { onRefresh() }
    }

    override fun onStart() {
        super.onStart()
        // Subscribing here and unsubscribing in onStop means updates arrive only while the
        // fragment is started.
        dialogsDataFacade.observable.addObserver(updatesReceiver)
        newMessagesHandler.register(baseActivity!!)
    }

    override fun onResume() {
        super.onResume()
        onRefresh()
    }

    override fun onPause() {
        super.onPause()
        // Stops the spinner so that a refresh still in progress is not shown as running when the
        // fragment comes back.
        pullToRefresh?.let {
            it.isRefreshing = false
            it.destroyDrawingCache()
            it.clearAnimation()
        }
    }

    override fun onStop() {
        super.onStop()
        dialogsDataFacade.observable.deleteObserver(updatesReceiver)
        newMessagesHandler.unregister(baseActivity!!)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        // Removes any search item left from an earlier pass so that inflating the menu again does
        // not add a second one.
        if (menu.findItem(R.id.menuDialogsFragmentSearch) != null)
            menu.removeItem(R.id.menuDialogsFragmentSearch)

        inflater?.inflate(R.menu.dialogs_fragment, menu)

        searchViewMenuItem = menu.findItem(R.id.menuDialogsFragmentSearch)
        searchView = searchViewMenuItem?.actionView as SearchView?

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?) = false
            override fun onQueryTextChange(newText: String?): Boolean {
                applySearchResult()
                return false
            }
        })

        // Filters as soon as the search field opens, using whatever query it already holds.
        searchView?.setOnSearchClickListener { applySearchResult() }
    }

    fun collapseSearch() {
        // Submitting an empty query fires the text listener, which clears the adapter filter
        // before the field collapses.
        searchView?.setQuery("", true)
        searchView?.isIconified = true
        searchView?.clearFocus()
        searchViewMenuItem?.collapseActionView()
    }

    private fun applySearchResult() {
        adapter.filter.filter(searchView?.query or "")
    }

    override fun scrollToTop() { listview.smoothScrollToPosition(0) }

    companion object {
        const val ARG_COMMUNITY_ID = "communityId"

        /**
         * With the default null argument the fragment shows all dialogs rather than a community's.
         */
        fun newInstance(communityId: String? = null): DialogsFragment {
            val fragment = DialogsFragment()

            val args = Bundle()
            args.putString(ARG_COMMUNITY_ID, communityId)
            fragment.arguments = args

            return fragment
        }
    }

    val TAG: String = javaClass.simpleName
}
