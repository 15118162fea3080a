/*
 * Shows the user's communities in a sectioned grid and reloads them from the network on resume, on
 * pull-to-refresh and whenever a COMMUNITY_STATUS broadcast arrives. A tap on a community is
 * routed by its state. A joined community opens its screen. A pending or rejected one opens a chat
 * with the manager's profile. A new or left one fetches join info and opens a dialog for a result.
 * When that dialog returns RESULT_OK, sendJoinRequest runs, then a chat opens with the manager
 * returned by the server. The broadcast receiver is registered in onResume and unregistered in
 * onPause, so messages are handled only while the fragment is resumed.
 */
package com.veldalix.app.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.veldalix.Screen
import com.veldalix.app.R
import com.veldalix.app.entity.DbCommunity
import com.veldalix.app.message.NEW_MESSAGE
import com.veldalix.app.misc.AnalyticsTracker
import com.veldalix.app.misc.toUiThread
import com.veldalix.app.network.AsyncRequest
import com.veldalix.app.network.API
import com.veldalix.app.network.NetworkFacade
import com.veldalix.app.services.v1.CommunityEntity
import com.veldalix.app.services.v1.CommunityStatus
import com.veldalix.app.services.v1.MessageTypes
import com.veldalix.app.services.v1.ResponseCommunityJoin
import com.veldalix.app.ui.activity.ChatActivity
import com.veldalix.app.ui.activity.CommunityActivity
import com.veldalix.app.ui.adapter.CommunitiesAdapter
import com.veldalix.app.ui.component.configure
import com.tonicartos.superslim.LayoutManager

import vc.rux.kotan.LazyView
import vc.rux.kotan.toastShort

class CommunitiesFragment : BaseFragment(), BaseFragment.ScrollableToTop {
  companion object {
    /**
     * Request code that ties the join dialog's result back to this fragment in onActivityResult.
     */
    const val REQUEST_JOIN_COMMUNITY = 101231
  }

  val TAG = javaClass.simpleName
  val grid: RecyclerView by LazyView(R.id.communitiesFragmentGrid)
  val pullToRefresh: SwipeRefreshLayout by LazyView(R.id.communitiesFragmentPullToRefresh)
  val textViewNoCommunitiesFound: TextView by LazyView(R.id.textViewNoCommunitiesFound)

  /**
   * Created in onViewCreated and null before that, so every use goes through a safe call.
   */
  private var adapter: CommunitiesAdapter? = null

  /**
   * Only [MessageTypes.COMMUNITY_STATUS] messages reload the list.
   */
  val newMessagesHandler by lazy {
    // Built on first access, which happens in onResume, when the activity is attached and the
    // non-null assertion holds.
    NEW_MESSAGE.broadcastReceiver(activity!!) { msg ->
      when (msg.type) {
        MessageTypes.COMMUNITY_STATUS -> {
          onRefresh()
        }
      }
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.communities_fragment, null);
  }

  override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    adapter = CommunitiesAdapter(activity!!)
    grid.layoutManager = LayoutManager(activity!!)
    grid.adapter = adapter

    adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
      override fun onChanged() {
        super.onChanged()
        println("fired!----------------- count: " + adapter?.itemCount)
      }
    })

    // Dispatches on the community's state id. Banned shows a toast, and any state id not listed
    // here is ignored because the when has no else branch.
    adapter?.setOnItemClick { community: CommunityEntity ->
      when (community.state) {
        CommunityStatus.JOINED.id -> {
          onMineCommunityClick(community)
        }

        CommunityStatus.PENDING.id, CommunityStatus.REJECTED.id -> {
          onPendingCommunityClick(community)
        }

        CommunityStatus.NONE.id, CommunityStatus.LEFT.id -> {
          onNewCommunityClick(community)
        }

        CommunityStatus.BANNED.id -> {
          activity?.let { toastShort(it, "You were banned from this community") }
        }
      }
    }
    // Opens a chat with the support user. The analytics event records how many communities the
    // adapter holds, or 0 if the adapter is null.
    adapter?.setOnCommunitySupportClick { supportUser ->
      startActivityCompat(ChatActivity.factory(activity!!, supportUser))

      AnalyticsTracker.sendEvent("Community Support Button",
        "Communities visible", adapter?.communitiesInList ?: 0)
    }
  }

  fun onMineCommunityClick(community: CommunityEntity) {
    if (activity != null) {
      startActivityCompat(CommunityActivity.intent(activity!!, DbCommunity(community)))
    }
  }

  fun onPendingCommunityClick(community: CommunityEntity) {
    // The error check and the navigation check are independent. The chat opens only when a profile
    // arrived and the fragment is still attached.
    NetworkFacade.fullProfile(community.managerId, false) { e, profile ->
      Log.i(TAG, "Community ${community.id} ${profile}")
      if (e != null)
        baseActivity?.handleError(e)

      if (profile != null && activity != null) {
        Log.i(TAG, "Pass communityId ${community.id}")
        startActivityCompat(ChatActivity.factory(activity!!, profile))
      }
    }
  }

  fun sendJoinRequest(communityId: String) {
    // Loading is switched on before the request starts and switched off in onFinish.
    baseActivity?.showLoading(true)
    AsyncRequest<ResponseCommunityJoin>()
      .onExec { API().communityJoin(communityId) }
      .onResponse {
        // With no manager in the response, no chat is opened; onFinish still clears the loading
        // indicator.
        if (it.manager == null)
          return@onResponse

        if (activity != null) {
          val intent = ChatActivity.factory(activity!!, it.manager!!, communityId)
          startActivityCompat(intent)
        }
      }
      .onError { baseActivity?.handleError(it) }
      .onFinish { baseActivity?.showLoading(false) }
      .query()
  }

  fun onNewCommunityClick(community: CommunityEntity) {
    baseActivity?.showLoading(true)

    AnalyticsTracker.sendEvent("Join Community Dialog Show", "communityId", community.id)

    baseActivity?.showLoading(true)

    // The continuation runs on the UI thread, so views and activities can be touched. Loading is
    // hidden before either branch runs. The dialog receives the community and the HTML returned by
    // joinCommunityInfo.
    NetworkFacade.joinCommunityInfo(community.id).toUiThread().continueWith { task ->
      baseActivity?.showLoading(false)

      if (task.isFaulted) {
        baseActivity?.handleError(task.error)
      } else {
        val intent = Intent(activity, JoinCommunityDialogActivity::class.java)
          .putExtra(JoinCommunityDialogActivity.KEY_COMMUNITY, DbCommunity(community))
          .putExtra(JoinCommunityDialogActivity.KEY_HTML, task.result.htmlData)
        startActivityForResult(intent, REQUEST_JOIN_COMMUNITY)
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == REQUEST_JOIN_COMMUNITY) {
      // Any result code other than RESULT_OK is logged as a cancel and sends no join request.
      val accepted = resultCode == Activity.RESULT_OK
      data?.getSerializableExtra(JoinCommunityDialogActivity.KEY_COMMUNITY)?.let { community ->
        community as DbCommunity
        // Exits the whole onActivityResult when the returned community has no id, so nothing is
        // logged or sent.
        val communityId = community.communityId ?: return@onActivityResult

        AnalyticsTracker.sendEvent(
          "Join Community Dialog: " + (if (accepted) "accepted" else "cancel"),
          "communityId", communityId
        )
        if (accepted)
          sendJoinRequest(communityId)
      }
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    setHasOptionsMenu(true)
    // Attaches the refresh listener here, after the view exists, because pullToRefresh is resolved
    // lazily from the view.
    pullToRefresh.configure().setOnRefreshListener {
      onRefresh()
    }
  }

  internal fun onRefresh() {
    // The spinner shows until the continuation runs on the UI thread, which hides it whatever the
    // outcome.
    pullToRefresh.isRefreshing = true
    NetworkFacade.communities().toUiThread().continueWith { task ->
      pullToRefresh.isRefreshing = false

      if (task.error != null) {
        baseActivity?.handleError(task.error)
      }
      // An empty or missing list shows the "no communities" text only if the adapter is still
      // empty, so a list loaded earlier stays on screen. A non-empty list hides the text and
      // replaces the topics, communities and support user in the adapter.
      if (task.isCompleted && (task.result == null || task.result.communities == null || task.result.communities.size <= 0)) {
        if (grid.adapter.itemCount == 0) {
          textViewNoCommunitiesFound.visibility = View.VISIBLE;
        }
      } else if (task.isCompleted && task.result != null && task.result.communities != null) {
        textViewNoCommunitiesFound.visibility = View.GONE;
        adapter?.setItems(task.result.topics, task.result.communities, task.result.communitySupportUser)
      }
    }
  }

  override fun onResume() {
    super.onResume()
    // Refreshes on every resume, and registers the receiver to match the unregister in onPause.
    onRefresh()
    newMessagesHandler.register(activity!!)
    Screen.name = "main_communities"
  }

  override fun onPause() {
    // Unregisters before super.onPause so no broadcast reaches a paused fragment.
    newMessagesHandler.unregister(activity!!)
    Screen.leftScreen()
    super.onPause()
  }

  override fun scrollToTop() {
    // Scrolls smoothly to the first item of the grid.
    grid.smoothScrollToPosition(0)
  }
}
