/*
 * Runs a one-to-one chat screen with a single person, which can optionally be tied to a community.
 * onCreate reads the launch extras. Once the profile is at hand, either passed in or fetched by
 * user id, onPersonLoaded fills the list from the local message store, requests history from the
 * server, binds the action bar and resolves the community. A sent message goes through the API, is
 * saved locally in onPreResponse and is then appended to the adapter, and input stays disabled
 * while the send is in flight. A Handler-posted runnable reloads history after onResume and after
 * failed loads, and it is gated by isUpdaterEnabled, which onPause clears.
 */
package com.veldalix.app.ui.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.ActionBar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.util.Log
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewStub
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.veldalix.AppBase
import com.veldalix.Screen
import com.veldalix.app.R
import com.veldalix.app.entity.DbCommunity
import com.veldalix.app.entity.DbDialog
import com.veldalix.app.entity.DbMessage
import com.veldalix.app.message.NEW_MESSAGE
import com.veldalix.app.misc.AnalyticsTracker
import com.veldalix.app.misc.ifPresent
import com.veldalix.app.misc.or
import com.veldalix.app.misc.toUiThread
import com.veldalix.app.network.API
import com.veldalix.app.network.AsyncRequest
import com.veldalix.app.network.NetworkFacade
import com.veldalix.app.services.v1.BasicProfile
import com.veldalix.app.services.v1.CommunityStatus
import com.veldalix.app.services.v1.ResponseMessage
import com.veldalix.app.services.v1.ResponseMessages
import com.veldalix.app.services.v1.ResponseOk
import com.veldalix.app.services.v1.UserMessage
import com.veldalix.app.services.v1.UserRoles
import com.veldalix.app.storage.dialogDAO
import com.veldalix.app.storage.messageDAO
import com.veldalix.app.storage.CommunityDAO
import com.veldalix.app.storage.GreetsStorage
import com.veldalix.app.storage.MyProfile
import com.veldalix.app.storage.PendingMessages
import com.veldalix.app.storage.StorageManager
import com.veldalix.app.storage.UnreadStorage
import com.veldalix.app.storage.VenueStorage
import com.veldalix.app.ui.adapter.ChatAdapter
import com.veldalix.app.ui.component.InterestsSectionView
import com.veldalix.app.ui.component.loadUserpicInto
import com.veldalix.app.ui.fragment.JoinCommunityDialogActivity
import com.veldalix.app.ui.notifications.Notifications
import com.squareup.picasso.Picasso

import java.net.SocketTimeoutException
import java.util.Date

import retrofit.RetrofitError

import vc.rux.kotan.LazyView
import vc.rux.kotan.animationListener
import vc.rux.kotan.isVisible
import vc.rux.kotan.onClick
import vc.rux.kotan.setVisibility
import vc.rux.kotan.toastLong
import vc.rux.kotan.toastShort

class ChatActivity : BaseActivity() {


    /**
     * Null until it is passed in the intent or fetched by loadPersonProfile; bindPersonToUI and
     * ignoreUser use person!! and rely on it being set by then.
     */
    var person: BasicProfile? = null
    val locService: LocationManager by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    val clipboard: ClipboardManager by lazy { getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }



    /**
     * Comes from the launch extras, or, for a manager launched without one, from the community
     * found in loadCommunity; it is sent with every outgoing message and, when set, keeps the
     * greet pane from showing.
     */
    var communityId: String? = null
    var community: DbCommunity? = null

    val TAG = javaClass.simpleName
    val sendButton: View by LazyView(R.id.chatSend)
    val message: EditText by LazyView(R.id.chatMessage)
    val log: RecyclerView by LazyView(R.id.chatLog)
    val greetPaneStubView : ViewStub by LazyView(R.id.chatActivityGreetPaneStub)
    val venuesStubView: ViewStub by LazyView(R.id.chatActivityVenuesStub)
    val chatAdapter: ChatAdapter by lazy { ChatAdapter(this) }
    val inputManager: InputMethodManager by lazy { getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager }
    val handler = Handler()
    var isUpdaterEnabled = true
    /**
     * Set on the first onResume, so the delayed initial scroll to the bottom runs once per
     * activity instance.
     */
    var isInitialScrollDone = false
    /**
     * The getter builds a fresh Date at the epoch on every read, so loadHistory always sends a
     * zero timestamp.
     */
    val lastUpdate: Date; get() = Date(0)
    var longPressedMessage: DbMessage? = null
    /**
     * Inflated without a parent and installed as the action bar's custom view in onCreate;
     * clicking it may open the profile.
     */
    val actionbarView by lazy {layoutInflater.inflate(R.layout.chat_actionbar_view, null, false)}
    val actionbarViewName: TextView by lazy {actionbarView.findViewById(R.id.chatActionbarViewName) as TextView}
    val actionbarViewUserpic: ImageView by lazy {actionbarView.findViewById(R.id.chatActionbarViewUserpic) as ImageView}


    /**
     * Set once the greet stub is inflated and never cleared, which showGreetPane uses to avoid
     * inflating the stub a second time.
     */
    var greetPane: View? = null

    /**
     * Returns the loaded person's id when there is one and falls back to the stored field, which
     * onCreate fills from EXTRA_USER_ID while the profile is still loading; for example, when
     * launched with only user id u1, it returns u1 both before and after the profile arrives.
     */
    var personId: String = ""
        get() {
            return person?.id
                    ?:field
        }
        set(value) {
            field = value
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initUI runs after setContentView so that its view lookups find the chat layout.
        try {
            supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_CUSTOM);
            supportActionBar!!.setCustomView(actionbarView, ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT))

            setContentView(R.layout.chat_activity)
            initUI()

            val extra = intent.extras
            // Missing extras throw IllegalArgumentException, which the catch below turns into
            // finish(); other exceptions are only printed and the screen stays open.
            if (extra == null) {
                throw IllegalArgumentException("Activity must be launched with person profile!")
            }

            communityId = extra.getString(ChatActivity.EXTRA_COMMUNITY_ID)
            // A passed profile skips the network load; otherwise only the user id is known, and
            // the person-dependent setup waits for the callback in loadPersonProfile.
            person = extra[ChatActivity.EXTRA_PERSON] as BasicProfile?
            if (person == null) {
                personId = extra.getString(ChatActivity.EXTRA_USER_ID)
                loadPersonProfile(personId)
            } else {
                onPersonLoaded()
            }
            // Registered here and unregistered in onDestroy, so new-message broadcasts reach the
            // screen for its whole lifetime, including while it is paused.
            newMessageReceiver.register(this)

        } catch (e: Exception) {
            e.printStackTrace()
            if (e is IllegalArgumentException) {
                finish()
            }
        }

    }

    /**
     * Fetches the full profile; on failure it reports the error and closes the screen. On success
     * it records this chat in Screen only if no chat partner is set yet, then runs the
     * person-dependent setup.
     */
    private fun loadPersonProfile(userId: String) {
        supportActionBar!!.setTitle("Loading...")
        NetworkFacade.fullProfile(userId, false) { err, basicProfile ->
            if (err != null) {
                handleError(err)
                finish()
                return@fullProfile
            }
            person = basicProfile
            if (Screen.isInChatUndefined()) {
                Screen.setChatWith(personId)
            }
            onPersonLoaded()
        }
    }

    /**
     * Order matters: the cached history fills the list at once, the server request follows, then
     * the action bar and shared interests are bound and the community is resolved.
     */
    private fun onPersonLoaded() {
        loadCachedHistory()
        loadHistory()
        bindPersonToUI()
        loadCommunity()
    }

    /**
     * An explicit community id wins; otherwise a manager's community is looked up by the manager's
     * id and its id is copied into communityId. With neither, community stays null and the options
     * menu is left unchanged.
     */
    private fun loadCommunity() {
        if (communityId != null) {
            community = CommunityDAO.findByRemoteId(communityId!!)
        } else if (person?.role == UserRoles.MANAGER.id) {
            community = CommunityDAO.findByManagerId(person!!.id)
            communityId = community?.communityId
        }

        if (community == null) return
        onCommunityLoaded()

    }

    private fun onCommunityLoaded() {
        // Rebuilding the menu lets onPrepareOptionsMenu reconsider the community info item now
        // that the community is known.
        invalidateOptionsMenu()
    }

    /**
     * Does nothing when no view has focus.
     */
    private fun hideKeyboard() = currentFocus.ifPresent {
        inputManager.hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    private fun initUI() {
        sendButton.onClick(onSendMessage)
        // Sends on either the configured IME action id or a hardware Enter key-down; returning
        // true marks the event as handled.
        message.setOnEditorActionListener { view, action, event ->
            if (action == resources.getInteger(R.integer.chatSendActionId)
                    || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                onSendMessage()
                true
            } else {
                false
            }

        }


        actionbarView?.onClick {
            // The profile opens only for people whose role is null or empty.
            if (person?.role.isNullOrEmpty()) {
                startActivityCompat(
                        Intent(this, ProfileActivity::class.java)
                                .putExtra(ProfileActivity.EXTRA_PERSON, person)
                )
            }
        }



        log.layoutManager = LinearLayoutManager(this)
        log.adapter = chatAdapter
        chatAdapter.onMessageItemClick = ChatItemClickHandler(this)
        // The long-pressed item is kept so that onCreateContextMenu and onContextItemSelected can
        // read it after the menu opens.
        chatAdapter.onMessageItemLongClick = {
            longPressedItem = it
            openContextMenu(log)
            true
        }
        // Needed so that openContextMenu(log) above shows a menu.
        registerForContextMenu(log)



    }


    /**
     * Guards against overlapping earlier-message requests and drives the adapter's loading
     * indicator.
     */
    private var isLoadingEarlierMessages = false
    private fun setLoadingEarlierMessages(value: Boolean) {
        isLoadingEarlierMessages = value
        chatAdapter.showLoadEarlierMessagesLoadingProgress(value)
    }

    /**
     * A call made while another is running is dropped. LoadEarlierMessagesSaver handles the
     * response before onResponse, which then re-reads the whole local history; an empty page
     * removes the load-earlier row instead.
     */
    internal fun loadEarlierMessages(timestamp: Long) {
        if (isLoadingEarlierMessages)
            return
        setLoadingEarlierMessages(true)
        AsyncRequest<ResponseMessages>()
                .onExec { API.instance.loadEarlierMessages(personId, timestamp) }
                .onPreResponse(LoadEarlierMessagesSaver)
                .onError {
                    setLoadingEarlierMessages(false)
                    scheduleUpdate(false);
                    // Timeouts and HTTP 304 stay silent, since the update is already rescheduled
                    // above.
                    if (it.cause is SocketTimeoutException) return@onError
                    if (it is RetrofitError && it.response != null && it.response.status == 304) return@onError
                    handleError(it)
                }
                .onResponse {
                    setLoadingEarlierMessages(false)
                    if (it.messages.isNotEmpty()) {
                        // Replaces the list from the local store; because isScrollToBottom is not
                        // set, the list then jumps to the top.
                        loadCachedHistory(true);
                    } else {
                        chatAdapter.removeLoadEarlierMessagesItem()
                    }
                }
                .query()
    }

    private fun afterSendAnyMessage() {
        blockUserInput(false);
    }

    /**
     * The text is stored as pending first, so it is kept if the send fails, and input is disabled
     * until onFinish re-enables it. On success, onPreResponse saves the message and clears the
     * pending text and the dialog's unread count, then onResponse empties the field and appends
     * the message.
     */
    private fun doSendMessage(txt: String) {
        PendingMessages.set(personId, txt)
        blockUserInput(true)
        AsyncRequest<ResponseMessage>()
                .onExec { API.instance.sendMessageText(personId, txt, communityId) }
                .onPreResponse {
                    messageDAO.insertNew(DbMessage(it.message))
                    PendingMessages.reset(personId)
                    dialog?.let { StorageManager.resetDialogUnreadCount(it) }

                }
                .onError {
                    // Network-level failures get a toast; any other error goes to handleError.
                    if (it is RetrofitError && it.kind == RetrofitError.Kind.NETWORK) {
                        toastShort("Can't send message due network issue. Please check your internet connection")
                    } else
                        handleError(it)
                }
                .onResponse {
                    message.setText("");
                    processNewMessage(it.message)
                }
                .onFinish {
                    afterSendAnyMessage()
                }
                .query()
    }

    /**
     * Only appends to the adapter and scrolls; it writes nothing to the local store.
     */
    private fun processNewMessage(msg: UserMessage) {
        chatAdapter.add(DbMessage(msg))
        scrollToBottom()
    }


    /**
     * True only when the animator is a SimpleItemAnimator with change animations on; the setter
     * changes nothing for a null animator or for any other animator type.
     */
    var listAnimations: Boolean
        get() = log.itemAnimator != null && log.itemAnimator is SimpleItemAnimator && (log.itemAnimator as SimpleItemAnimator).supportsChangeAnimations
        set(value) {

            if (log.itemAnimator == null || log.itemAnimator is SimpleItemAnimator) {
                (log.itemAnimator as SimpleItemAnimator?)?.supportsChangeAnimations = value
            }
        }

    private fun scrollToBottom(smooth: Boolean = true) {
        if (smooth)
            log.smoothScrollToPosition(log.adapter.itemCount - 1)
        else
            log.scrollToPosition(log.adapter.itemCount - 1)
    }

    private fun scrollToTop(smooth: Boolean = true) {
        if (smooth)
            log.smoothScrollToPosition(0)
        else
            log.scrollToPosition(0)
    }

    /**
     * Follows the same flow as doSendMessage, but it does not store pending text or clear the
     * input field; the pending text is still reset on success.
     */
    private fun doSendVenueMessage(venueId: String, alternativeText: String) {
        blockUserInput(true);
        AsyncRequest<ResponseMessage>()
                .onExec { API.instance.sendMessageVenue(personId, venueId, alternativeText, communityId) }
                .onPreResponse {
                    messageDAO.insertNew(DbMessage(it.message))
                    PendingMessages.reset(personId)
                    dialog?.let { StorageManager.resetDialogUnreadCount(it) }

                }
                .onError {
                    if (it is RetrofitError && it.kind == RetrofitError.Kind.NETWORK) {
                        toastShort("Can't send venue information due network issue. Please check your internet connection")
                    } else
                        handleError(it)
                }
                .onResponse {
                    processNewMessage(it.message)
                }
                .onFinish {
                    afterSendAnyMessage()
                }
                .query()
    }

    /**
     * Posts the history reload after 800 ms following an error and after 200 ms otherwise; every
     * caller here passes false.
     */
    protected fun scheduleUpdate(wasError: Boolean = false) {
        handler.postDelayed(updaterExecutor, if (wasError) 4 * 200L else 1 * 200L);
    }

    private val updaterExecutor = Runnable {
        // The flag is checked when the runnable runs, not when it is posted. onResume sets it and
        // onPause clears it.
        if (!isUpdaterEnabled) return@Runnable;
        loadHistory();
    }


    /**
     * Collects the distinct community ids of the cached messages into a set, looks them up once
     * and hands them to the adapter as a map by id; for example, messages from c1, c1 and c2 lead
     * to one lookup of [c1, c2]. Change animations are turned off before the bulk update, and the
     * list then jumps to the bottom or to the top.
     */
    private fun loadCachedHistory(replaceCurrent: Boolean = false, isScrollToBottom: Boolean = false){
        val messages = messageDAO.list(personId)
        val communityIds = messages.mapNotNullTo(HashSet<String>()) { it.communityId }
        val list = CommunityDAO.findByRemoteIds(communityIds.toList());
        chatAdapter.communityList = list.associateBy { it.communityId }

        listAnimations = false
        chatAdapter.updateAll(messages, replaceCurrent);
        if (isScrollToBottom)
            scrollToBottom(false);
        else
            scrollToTop(false)
    }
    /**
     * LoadHistorySaver handles the response before onResponse runs.
     */
    private fun loadHistory() {
        AsyncRequest<ResponseMessages>()
                .onExec { API.instance.loadHistory(personId, lastUpdate) }
                .onPreResponse(LoadHistorySaver)
                .onError {
                    // Every error schedules the next reload in 200 ms. Errors other than a socket
                    // timeout or a 304 are reported and end here; timeouts and 304s fall through
                    // to the empty-chat check, so a 304 with no cached messages still shows the
                    // greet pane.
                    scheduleUpdate(false)
                    if (it.cause !is SocketTimeoutException) {
                        if (it !is RetrofitError || it.response == null || it.response.status != 304) {
                            handleError(it)
                            return@onError
                        }
                    }
                    if (chatAdapter.getMessagesCount() == 0) {
                        showGreetPane()
                    }
                }
                .onResponse {

                    // Only a non-empty response reloads the local list, and this time it scrolls
                    // to the bottom.
                    if (it.messages.isNotEmpty()) {
                        loadCachedHistory(true, isScrollToBottom = true)
                    }

                    if (chatAdapter.getMessagesCount() == 0) {
                        showGreetPane()
                    }

                    // A successful load clears this person's notifications and marks the chat
                    // read, and it does not reschedule the updater.
                    Notifications(this@ChatActivity).cancelForUser(personId);
                    sendReadLatest();
                }
                .query()
    }

    override fun onResume() {
        super.onResume()
        // Re-enables the updater that onPause cleared and posts the first reload after 200 ms.
        isUpdaterEnabled = true;
        Screen.setChatWith(person?.id ?: "")
        handler.postDelayed(updaterExecutor, 200);
        log.requestFocus()
        hideKeyboard()
        AnalyticsTracker.reportScreenView("Chat", "with", person?.id
                ?: "")

        // Restores the saved pending text only when the field is empty, so text the user has typed
        // is not overwritten.
        if (message.text.toString().isEmpty()) {
            message.setText(PendingMessages.pull(person?.id ?: ""))
        }

        if (!isInitialScrollDone) {
            // Uses a separate Handler, so the removeCallbacks call in onPause does not cancel this
            // one-second delayed scroll.
            Handler().postDelayed({
                scrollToBottom(true)
            }, 1000)
            isInitialScrollDone = true
        }


    }


    override fun onPause() {
        super.onPause()
        // Read markers are sent on leaving only when a local dialog with this person exists.
        if (dialog != null) {
            sendReadLatest();
        }

        Screen.leftScreen()
        Screen.setChatWith("")
        // Clearing the flag and removing callbacks together stop the pending reload, and any
        // reload that a running request still schedules returns at once.
        isUpdaterEnabled = false;
        handler.removeCallbacks(updaterExecutor)
        AnalyticsTracker.reportScreenLeft("Chat")
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.chat, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Blocking asks for confirmation first and calls ignoreUser only on yes.
        if (item != null && item.itemId == R.id.menuChatBlockUser) {
            AlertDialog.Builder(this)
                    .setMessage("Are you sure you want to block this user? This action cannot be undone")
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, { _, _ ->
                        ignoreUser();
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show()
        }

        if (item != null && item.itemId == R.id.menuCommunityInfo) {
            // Returns false when no community is loaded; otherwise it fetches the join info HTML
            // and opens JoinCommunityDialogActivity with the community and an Ok button.
            if (community == null) {
                return false
            }

            NetworkFacade.joinCommunityInfo(communityId!!).toUiThread()
                    .continueWith {
                        showLoading(false)
                        if (it.isFaulted) {
                            handleError(it.error)
                            return@continueWith;
                        }
                        startActivity(Intent(this, JoinCommunityDialogActivity::class.java)
                                .putExtra(JoinCommunityDialogActivity.KEY_COMMUNITY, community)
                                .putExtra(JoinCommunityDialogActivity.KEY_HTML, it.result.htmlData)
                                .putExtra(JoinCommunityDialogActivity.KEY_BUTTON_NAME, "Ok")
                        )
                    }
        }

        // Both handled items still fall through to the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.let {
            menu.findItem(R.id.menuChatBlockUser)?.let {
                it.isVisible = person?.role == null;//show only for users without a role
            }
        }
        menu?.let {
            menu.findItem(R.id.menuCommunityInfo)?.let {
                // Shown only for managers whose community status is pending or rejected; a null
                // community matches neither status.
                it.isVisible = (person?.role == UserRoles.MANAGER.id) && (arrayOf(CommunityStatus.PENDING.id, CommunityStatus.REJECTED.id).contains(community?.status))
            }
        }

        return super.onPrepareOptionsMenu(menu)
    }

    var longPressedItem: ChatAdapter.AbstractChatItem? = null;

    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // Builds a menu only for the chat list, and only after a long press has stored an item.
        if (menu == null || v != log || longPressedItem == null) return

        menu.setHeaderTitle("Actions");

        if (longPressedItem!!.dbMessage.hasText) {
            menuInflater.inflate(R.menu.chat_row_text, menu)
        }

        if (longPressedItem!!.dbMessage.hasVenue) {
            // Venue entries appear only when the venue is in VenueStorage; the copy website and
            // copy address entries are hidden when those fields are null.
            VenueStorage[longPressedItem!!.dbMessage.venueId].ifPresent {
                menuInflater.inflate(R.menu.chat_row_venue, menu);
                menu.findItem(R.id.menuChatRowVenueCopyWebsite).isVisible = it.contacts?.website != null
                menu.findItem(R.id.menuChatRowVenueCopyAddress).isVisible = it.location.address != null
            }
        }
    }

    /**
     * Copy actions read the message of the item stored on long press; the item is then passed to
     * the superclass in every case.
     */
    override fun onContextItemSelected(item: MenuItem?): Boolean {
        val copyText = CopyText(this);
        val copyVenue = CopyVenueField(copyText)
        longPressedItem?.let {
            it.dbMessage?.let {
                when (item?.itemId) {
                    R.id.menuChatRowTextCopy -> copyText.invoke(it.text)
                    R.id.menuChatRowVenueCopyName -> copyVenue.invoke(it.venueId, VenueName)
                    R.id.menuChatRowVenueCopyAddress -> copyVenue.invoke(it.venueId, VenueAddress)
                    R.id.menuChatRowVenueCopyWebsite -> copyVenue.invoke(it.venueId, VenueWebsite)
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Shows a progress dialog while the ignore request runs. On success, the user is recorded as
     * ignored locally before onResponse closes the chat; on error, the dialog is dismissed and the
     * chat stays open.
     */
    private fun ignoreUser() {
        val progressDialog = ProgressDialog.show(this, "Please wait", "", true);
        AsyncRequest<ResponseOk>()
                .onExec  { API.instance.ignore(person?.id ?: "") }
                .onError {
                    Log.e(TAG, "Error while executing 'ignore user' requestI", it)
                    handleError(it)
                    progressDialog.dismiss()
                }
                .onPreResponse {
                    StorageManager.ignoreUser(person!!.id);
                }
                .onResponse {
                    finish()
                    progressDialog.dismiss()
                }
                .query()
    }

    private fun blockUserInput(isBlock: Boolean) {
        // Disabling the field also stops onSendMessage, which ignores taps while the field is
        // disabled.
        arrayOf<View>(message, sendButton).onEach { it.isEnabled = !isBlock }
    }

    private fun bindPersonToUI() {
        // Input is enabled only here and after a send finishes, so it stays off until the person
        // is known.
        blockUserInput(false)
        Picasso.with(this).loadUserpicInto(person!!.userpic, actionbarViewUserpic)
        actionbarViewName.text = person?.displayName
        chatAdapter.commonExcuseIds = sharedExcuseIds()
    }


    private fun InterestsSectionView.fillSharedInterests(): InterestsSectionView {
        sharedExcuseIds().forEach {addInterest(it)}
        return this;
    }

    /**
     * Keeps the person's interests that also appear in the own profile, in the person's order, and
     * treats a missing list as empty; for example, own [a, b] and person [b, c, a] give [b, a].
     */
    fun sharedExcuseIds(): List<String> {
        val myInterests = MyProfile.data.interests ?: listOf<String>()
        val userInterests = person?.interests ?: listOf<String>()
        return userInterests.filter { it in myInterests}
    }

    /**
     * Sends the read marker, then fetches the profile and resets the local unread counter for the
     * returned user id; a failed fetch is passed to handleException and leaves the counter
     * unchanged.
     */
    fun sendReadLatest() {
        NetworkFacade.sendReadLatest(personId)
        NetworkFacade.profile(personId, false) { err, prof ->
            err?.let { handleException(err) };

            prof?.let {
                UnreadStorage.reset(it.userId);
            }
        }
    }

    fun animateAndHidePanel(view: View) {
        val animation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        animation.animationListener(HidePanelOnAnimationEnd(view))
        view.startAnimation(animation);
    }

    fun showGreetPane() {
        // Greet suggestions are never shown in community chats, and only once per screen.
        if (communityId != null || greetPane != null) return

        // Refreshes the stored greets before the pane offers them; a ViewStub can be inflated only
        // once, which the greetPane check above ensures.
        NetworkFacade.updateGreets();
        greetPane = greetPaneStubView.inflate();
        (greetPane!!.findViewById(R.id.chatGreetPaneInterests) as InterestsSectionView)
                .fillSharedInterests()
                .setTitle("")
                .onInterestClick {
                    // A random greet for the tapped interest fills the message field, or an empty
                    // string when none is stored, and the pane then slides away.
                    val greet = GreetsStorage.randomGreetByInterest(it)?.text.or("")
                    AnalyticsTracker.sendEvent("firstGreet", "interestId", it, "text", greet)
                    message.setText(greet)
                    animateAndHidePanel(greetPane!!)
                }
    }

    override fun onBackPressed() {
        // Missing extras or a missing flag count as false; without the flag, back opens the main
        // activity, clears the activities above it and finishes this one.
        if (intent?.extras?.getBoolean(EXTRA_NORMAL_BACK_BEHAVIOR, false) ?: false)
             super.onBackPressed()
        else {
            startActivity(Intent(this, AppBase.flavor.getMainActivity()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_TASK_ON_HOME))
            finish()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate.
        newMessageReceiver.unregister(this);
    }

    /**
     * Looked up with the current personId on first access and then cached by lazy, so later reads
     * return that same result.
     */
    val dialog: DbDialog? by lazy {dialogDAO.findByCompanionId(personId)}

    /**
     * Ignores clicks while a send has input blocked, which keeps one message from being sent
     * twice; empty text only shows a toast.
     */
    private val onSendMessage = {
        if (message.isEnabled) {
            val txt = message.text.toString()
            if (txt.isEmpty()) {
                toastLong("Text should not be empty")
            } else {
                AnalyticsTracker.sendEvent("Chat - send message")
                doSendMessage(txt)
            }
        }
    }
    companion object {
        val EXTRA_PERSON = "person"
        val EXTRA_COMMUNITY_ID = "communityId"
        val EXTRA_USER_ID = "userId"
        val EXTRA_MESSAGES = "messages"
        val EXTRA_NORMAL_BACK_BEHAVIOR = "isNormalBackBehavior"

        /**
         * Puts the full profile in the intent so that onCreate skips the profile fetch;
         * REORDER_TO_FRONT brings an existing instance of the screen forward instead of creating
         * another.
         */
        fun factory(activity: Activity, person: BasicProfile, communityId: String? = null) = Intent(activity, ChatActivity::class.java)
                .putExtra(EXTRA_PERSON, person)
                .putExtra(EXTRA_COMMUNITY_ID, communityId)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    }

    /**
     * Every new-message broadcast sends the read marker, even one from another user; only messages
     * whose userId1 matches this person are appended, and a visible greet pane is then hidden.
     */
    val newMessageReceiver = NEW_MESSAGE.broadcastReceiver(this){
        sendReadLatest()
        if(it.userId1 == person?.id){
            processNewMessage(it)
            greetPane?.let { if (it.isVisible()) it.setVisibility(false) }
        }
    }
}
