/*
 * Runs a one-to-one chat screen with a single companion: it resolves who the companion is, shows
 * the stored message history, sends text and venue messages, and offers nearby venues and a
 * greeting helper. The companion comes from the launching intent or, with no extras, from the
 * manager returned by a global community join; onPersonLoaded then starts history, input, venues
 * and community lookup. Network results are written to local storage in onPreResponse, and the
 * list is rebuilt from that storage, so the DAOs are the source the adapter reads. A
 * Handler-posted updater fetches history while the screen is resumed, gated by isUpdaterEnabled.
 * Broadcast receivers registered in onCreate and removed in onDestroy add incoming messages and
 * venue sends.
 */
package com.veldalix.app.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Fragment
import android.app.ProgressDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.support.v13.app.FragmentStatePagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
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
import android.widget.TextView

import com.veldalix.AppBase
import com.veldalix.Screen
import com.veldalix.app.R
import com.veldalix.app.entity.DbCommunity
import com.veldalix.app.entity.DbDialog
import com.veldalix.app.entity.DbMessage
import com.veldalix.app.message.NEW_MESSAGE
import com.veldalix.app.message.SEND_MESSAGE_VENUE
import com.veldalix.app.misc.AnalyticsTracker
import com.veldalix.app.misc.ifNull
import com.veldalix.app.misc.ifPresent
import com.veldalix.app.misc.or
import com.veldalix.app.network.API
import com.veldalix.app.network.AsyncRequest
import com.veldalix.app.network.NetworkFacade
import com.veldalix.app.services.v1.BasicProfile
import com.veldalix.app.services.v1.ResponseCommunityJoin
import com.veldalix.app.services.v1.ResponseMessage
import com.veldalix.app.services.v1.ResponseMessages
import com.veldalix.app.services.v1.ResponseOk
import com.veldalix.app.services.v1.ResponseVenues
import com.veldalix.app.services.v1.UserMessage
import com.veldalix.app.services.v1.UserRoles
import com.veldalix.app.services.v1.Venue
import com.veldalix.app.storage.Attention
import com.veldalix.app.storage.GreetsStorage
import com.veldalix.app.storage.MyProfile
import com.veldalix.app.storage.PendingMessages
import com.veldalix.app.storage.StorageManager
import com.veldalix.app.storage.UnreadStorage
import com.veldalix.app.storage.VenueStorage
import com.veldalix.app.storage.CommunityDAO
import com.veldalix.app.storage.dialogDAO
import com.veldalix.app.storage.messageDAO
import com.veldalix.app.ui.adapter.UserVerificationAdapter
import com.veldalix.app.ui.component.InterestsSectionView
import com.veldalix.app.ui.fragment.VenueFragment
import com.veldalix.app.ui.notifications.Notifications

import java.net.SocketTimeoutException
import java.util.Date

import kotlin.properties.Delegates

import retrofit.RetrofitError

import vc.rux.kotan.ExtendedBroadcastReceiver
import vc.rux.kotan.animationListener
import vc.rux.kotan.isVisible
import vc.rux.kotan.onClick
import vc.rux.kotan.setVisibility
import vc.rux.kotan.toastLong
import vc.rux.kotan.toastShort
import vc.rux.kotan.LazyView

class UserVerificationActivity : BaseActivity() {
    /**
     * Asks the server to join the given community and adopts the returned manager as the
     * companion. An empty id does nothing, and a response without a manager leaves the screen
     * waiting with no companion.
     */
    fun sendJoinRequest(communityId: String) {
        if (communityId.isNotEmpty()) {
            AsyncRequest<ResponseCommunityJoin>()
                    .onExec { API.instance.communityJoinGlobal( communityId ) }
                    .onResponse { response ->
                        response.manager?.let {
                            // Assigning person first makes the personId getter return the
                            // manager's id; the setter only fills the fallback used while person
                            // is null.
                            person = it
                            personId = it.id
                            if (person == null)
                                loadPersonProfile(personId)
                            else
                                onPersonLoaded()
                        }
                    }
                    .onError { err ->
                        // Without the manager the chat cannot run, so the error is reported and
                        // the screen closes, as when the companion's profile fails to load.
                        handleError( err )
                        finish()
                    }
                    .onFinish { }
                    .query()
        }
    }

    /**
     * Log tag built from the runtime class's simple name.
     */
    val TAG = this.javaClass.simpleName
    
    companion object {
        /**
         * Intent extra keys; onCreate reads EXTRA_PERSON, EXTRA_COMMUNITY_ID and EXTRA_USER_ID.
         */
        val EXTRA_PERSON = "person"
        val EXTRA_USER_ID = "userId"
        val EXTRA_NORMAL_BACK_BEHAVIOR = "isNormalBackBehavior"
        val EXTRA_COMMUNITY_ID = "communityId"
        val EXTRA_MESSAGES = "messages"

        /**
         * onCreate reads the person back with extras.get. A null communityId leaves the chat
         * outside any community.
         */
        fun factory( activity: Activity, person: BasicProfile, communityId: String? = null ): Intent =
                Intent(activity, UserVerificationActivity::class.java)
                        .putExtra(EXTRA_PERSON, person)
                        .putExtra(EXTRA_COMMUNITY_ID, communityId)
    }

    /**
     * Fetches the companion's full profile by id. On failure the error is reported and the screen
     * closes, because nothing else can run without the companion.
     */
    private fun loadPersonProfile( userId: String ) {
        NetworkFacade.fullProfile( userId, false ) { err, data ->
            if (err != null) {
                handleError( err )
                finish()
                return@fullProfile
            }

            person = data

            // Marks this chat as the active one only when no chat is recorded yet, so an existing
            // entry is not overwritten.
            if (Screen.isInChatUndefined())
                Screen.setChatWith( personId )

            onPersonLoaded(  )
        }
    }
    /**
     * Holds the companion id until the profile arrives, for example when only EXTRA_USER_ID was
     * passed.
     */
    private var fallbackPersonId: String = ""
    var greetPane: View? = null
    /**
     * Reads prefer the loaded profile: with person null and personId set to "42" the getter
     * returns "42"; once a profile with id "7" is loaded it returns "7" whatever the fallback
     * holds.
     */
    var personId: String
        get() = person?.id ?: fallbackPersonId
        set(value) { fallbackPersonId = value }

    var person: BasicProfile? = null
    var community: DbCommunity? = null
    /**
     * Looked up once, on first access, with the personId current at that moment; later companion
     * changes do not refresh it.
     */
    val dialog: DbDialog? by lazy {
        dialogDAO.findByCompanionId(personId)
    }

    val handler = Handler()
    /**
     * Cleared in onPause so an update run that is already queued or re-posted after an error does
     * nothing while the screen is hidden.
     */
    var isUpdaterEnabled = true

    /**
     * Every assignment, even of an equal list, shakes the events button to draw attention to fresh
     * venues.
     */
    private var venuesNearby: List<Venue> by Delegates.observable( arrayListOf<Venue>() ) { _, _, _ ->
        doBlinkVenueButton()
    }

    fun doBlinkVenueButton() {
        val animation = AnimationUtils.loadAnimation( this, R.anim.shaking_animatioon )
        eventsButton.startAnimation( animation )
    }

    private fun loadVenues() {
        // Needs fine location permission; without it no venues are loaded and the button never
        // shakes.
        if (!checkLocationPermission())
            return

        // Uses only the network provider's cached fix, so no location request is started here and
        // a missing fix simply ends the load.
        val loc: Location? = locService.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

        if (loc == null) {
            Log.i(TAG, "loadVenues() got no location")
            return
        }

        // Venues are cached in VenueStorage before onResponse, so showVenue and the context menu
        // can find them by id later.
        AsyncRequest<ResponseVenues>()
                .onExec { API.instance.venues(loc) }
                .onPreResponse { it.venues.forEach { venue -> VenueStorage[venue.id] = venue } }
                .onError { err -> handleError(err) }
                .onResponse { response -> this.venuesNearby = response.venues }
                .query()
    }

    /**
     * The inflated venues panel; a ViewStub can be inflated once, so this keeps the result for
     * later calls.
     */
    private var venuesView: View? = null
    val venuesStubView: ViewStub by LazyView( R.id.chatActivityVenuesStub )

    /**
     * Shows the given venues as swipeable pages; canSend is handed to each VenueFragment.
     */
    fun showVenuesPanel( venues: List<Venue>, canSend: Boolean = false) {
        venuesView = venuesView.or { venuesStubView.inflate() }

        venuesView?.setVisibility( true )

        venuesView!!.apply {
            // A new adapter is built on every call, so the pager always reflects the list passed
            // in, not an earlier one.
            val pagerAdapter = object : FragmentStatePagerAdapter(this@UserVerificationActivity.fragmentManager) {
                override fun getCount() = venues.size

                override fun getItem(position: Int): Fragment =
                        VenueFragment.newInstance(venues[position], canSend)

                override fun getPageTitle(position: Int): CharSequence? = venues[position].name
            }
            val fragmentPager =
                    findViewById(R.id.chatVenuesPaneFragmentPager) as ViewPager

            fragmentPager.adapter = pagerAdapter

            val viewPagerNavigation = Pair(
                    findViewById( R.id.chatVenuesPaneGoLeft ) as TextView,
                    findViewById( R.id.chatVenuesPaneGoRight ) as TextView )

            val viewPagerIndicator =
                    findViewById( R.id.chatVenuesPaneFragmentTitle ) as TextView

            // Keeps the title and arrows in step with the page: with 3 venues, page 0 hides the
            // left arrow, page 2 hides the right one, page 1 shows both.
            val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    viewPagerIndicator.text = pagerAdapter.getPageTitle(position)
                    viewPagerNavigation.first.setVisibility( position > 0 )
                    viewPagerNavigation.second.setVisibility( position < venues.size - 1 )
                }
            }

            fragmentPager.setOnPageChangeListener( pageChangeListener )
            // The listener is not told about the page already shown, so it is called by hand to
            // set the initial title and arrows.
            pageChangeListener.onPageSelected( fragmentPager.currentItem )

            viewPagerNavigation.first.onClick {
                fragmentPager.currentItem = fragmentPager.currentItem - 1
            }

            viewPagerNavigation.second.onClick {
                // The right arrow checks the upper bound itself; the left arrow relies on being
                // hidden on the first page.
                if (fragmentPager.currentItem < pagerAdapter.count - 1)
                    fragmentPager.currentItem = fragmentPager.currentItem + 1
            }

            setVisibility( true )
        }
    }

    val inputManager
        by lazy { getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager }

    /**
     * Does nothing when no view has focus, since the keyboard is hidden through the focused view's
     * window token.
     */
    private fun hideKeyboard() =
        currentFocus.ifPresent {
            inputManager.hideSoftInputFromWindow(
                    it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }

    val clipboard
        by lazy { getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }

    val locService
        by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    /**
     * Views are resolved lazily by id, so they may only be touched after setContentView in
     * onCreate.
     */
    val sendButton: View by LazyView( R.id.chatSend )
    val eventsButton: View by LazyView( R.id.chatEvents )
    val message: EditText by LazyView( R.id.chatMessage )
    val log: RecyclerView by LazyView( R.id.chatLog )
    val greetPaneStubView: ViewStub by LazyView( R.id.chatActivityGreetPaneStub )

    val userVerificationChatAdapter by lazy {
        UserVerificationAdapter( this ) }

    private fun initUI() {
        sendButton.onClick( onSendMessage )
        // Opens the nearby venues with sending allowed and counts how often the list was shown.
        eventsButton.onClick {
            hideKeyboard()
            showVenuesPanel( venuesNearby, true )

            Attention.venuesShown += 1

            AnalyticsTracker.sendEvent( "Chat - open venues list",
                    "venuesAmount", venuesNearby.size,
                    "venuesShownTimes", Attention.venuesShown )
        }

        // Sends on the layout's configured IME action or on an Enter key-down; returning true
        // consumes the event so the field does not insert a newline.
        message.setOnEditorActionListener { _, actionId, event ->
            if (actionId == resources.getInteger( R.integer.chatSendActionId )
                    || (event != null
                        && event.keyCode == KeyEvent.KEYCODE_ENTER
                        && event.action == KeyEvent.ACTION_DOWN)
            ) {
                onSendMessage()
                true
            }
            else false
        }

        log.layoutManager = LinearLayoutManager(this)
        log.adapter = userVerificationChatAdapter

        userVerificationChatAdapter.onMessageItemClick = ItemClickHandler(this)
        // The long-pressed row is stored before the menu opens because onCreateContextMenu and
        // onContextItemSelected read it from here.
        userVerificationChatAdapter.onMessageItemLongClick = {
            longPressedItem = it

            openContextMenu( log )

            true
        }

        // Registration lets openContextMenu(log) above show a menu for the list.
        registerForContextMenu(log)
    }

    /**
     * Posts the next history fetch after 200 ms, or after 800 ms (200 × 4) when wasError is true.
     */
    protected fun scheduleUpdate(wasError: Boolean = false) {
        handler.postDelayed(updaterExecutor, if (wasError) 200L * 4L else 200L)
    }

    private val onSendMessage: () -> Unit = {
        if (message.isEnabled) {
            val text = message.text.toString()

            if (text.isEmpty())
                this@UserVerificationActivity.toastLong("Text should not be empty")
            else {
                AnalyticsTracker.sendEvent( "Chat - send message" )
                doSendMessage(text)
            }
        }
    }

    /**
     * Input starts blocked until a companion exists; this unblocks it.
     */
    private fun bindPersonToUI() {
        blockUserInput( false )
    }

    /**
     * Guards against a second earlier-history request starting while one is running, and drives
     * the adapter's progress item.
     */
    private var isLoadingEarlierMessages = false
    private fun setLoadingEarlierMessages( value: Boolean ) {
        isLoadingEarlierMessages = value
        userVerificationChatAdapter.showLoadEarlierMessagesLoadingProgress( value )
    }
    /**
     * Fetches messages older than the given timestamp and stores them locally; the list is then
     * rebuilt from storage.
     */
    fun loadEarlierMessages( timestamp: Long ) {
        if (isLoadingEarlierMessages)
            return

        setLoadingEarlierMessages( true )

        AsyncRequest<ResponseMessages>()
                .onExec { API.instance.loadEarlierMessages( personId, timestamp ) }
                .onPreResponse { it.messages.forEach { m -> messageDAO.insertNew( DbMessage( m ) ) } }
                .onError {
                    // The flag is cleared on every error path, including the silent ones below, or
                    // no later load could start.
                    setLoadingEarlierMessages( false )
                    scheduleUpdate( false )
                    // A socket timeout and an HTTP 304 are treated as quiet outcomes and are not
                    // reported.
                    if (it.cause is SocketTimeoutException)
                        return@onError // shouldn't display error

                    if (it is RetrofitError) {
                        val status = it.response?.status
                        if (status == 304)
                            return@onError
                    }

                    handleError( it )
                }
                .onResponse {
                    setLoadingEarlierMessages( false )

                    // An empty page means no older messages exist, so the load-earlier row is
                    // removed instead of reloading.
                    if (it.messages.isNotEmpty())
                        loadCachedHistory( true, isScrollToBottom = false )
                    else
                        userVerificationChatAdapter.removeLoadEarlierMessagesItem()
                }.query()
    }

    /**
     * Set by the list's long-click handler and read by the context menu callbacks.
     */
    var longPressedItem: UserVerificationAdapter.AbstractChatItem? = null
    var longPressedMessage: DbMessage? = null
    /**
     * Null means a one-to-one chat; a value routes sends into that community and suppresses the
     * greet pane.
     */
    var communityId: String? = null

    /**
     * Shows a single stored venue without the send option; an id missing from VenueStorage only
     * logs a warning.
     */
    @SuppressLint("NewApi")
    fun showVenue(venueId: String) {
        VenueStorage[venueId].ifPresent {
            showVenuesPanel(arrayListOf(it), false)
        }.ifNull { Log.w(TAG, "showVenue(): venue $venueId is not stored") }
    }

    private fun afterSendAnyMessage() {
        blockUserInput(false)
    }

    /**
     * Stores the text as a pending draft first, so onResume can put it back if the send does not
     * complete.
     */
    private fun doSendMessage(txt: String) {
        PendingMessages.set(personId, txt)

        blockUserInput(true)

        // onFinish unblocks input after both success and error, so the field never stays disabled.
        AsyncRequest<ResponseMessage>()
                .onExec { API.instance.sendGlobalMessageText(personId, txt, communityId) }
                .onPreResponse {
                    // The sent message is saved, the draft cleared and the dialog's unread count
                    // reset before the UI is updated in onResponse.
                    messageDAO.insertNew(DbMessage(it.message))
                    PendingMessages.reset(personId)

                    dialog?.apply {
                        StorageManager.resetDialogUnreadCount(this)
                    }
                }
                .onError { err ->
                    if (err is RetrofitError && err.kind === RetrofitError.Kind.NETWORK)
                        this@UserVerificationActivity.toastShort("Can't send message due network issue. Please check your internet connection")
                    else
                        handleError(err)
                }
                .onResponse { response ->
                    message.setText("")

                    processNewMessage(response.message)
                }
                .onFinish(::afterSendAnyMessage)
                .query()
    }

    /**
     * Appends a message straight to the adapter without reloading storage, then scrolls to it.
     */
    private fun processNewMessage(msg: UserMessage) {
        userVerificationChatAdapter.add(DbMessage(msg))
        scrollToBottom()
    }

    /**
     * Proxies the change-animation switch of a SimpleItemAnimator; with any other animator reads
     * give false and writes are ignored.
     */
    var listAnimations: Boolean
        get() {
            with (log.itemAnimator) {
                if (this != null && this is SimpleItemAnimator)
                    return supportsChangeAnimations
            }

            return false
        }
        set(value) {
            with (log.itemAnimator) {
                if (this != null && this is SimpleItemAnimator)
                    supportsChangeAnimations = value
            }
        }

    private fun scrollToBottom(smooth: Boolean = true) = if (smooth)
        log.smoothScrollToPosition(log.adapter.itemCount - 1)
    else
        log.scrollToPosition(log.adapter.itemCount - 1)

    private fun scrollToTop(smooth: Boolean = true) = if (smooth)
        log.smoothScrollToPosition(0)
    else log.scrollToPosition(0)

    /**
     * Sends a venue message; unlike text sends it keeps no pending draft and leaves the text field
     * as it is.
     */
    private fun doSendVenueMessage(venueId: String, alternativeText: String) {
        blockUserInput(true)

        AsyncRequest<ResponseMessage>()
                .onExec { API.instance.sendMessageVenue(personId, venueId, alternativeText, communityId) }
                .onPreResponse {
                    messageDAO.insertNew(DbMessage(it.message))
                    PendingMessages.reset(personId)

                    dialog?.apply {
                        StorageManager.resetDialogUnreadCount(this)
                    }
                }
                .onError { err ->
                    if (err is RetrofitError && err.kind === RetrofitError.Kind.NETWORK)
                        this@UserVerificationActivity.toastShort("Can't send venue information due network issue. Please check your internet connection")
                    else
                        handleError(err)
                }
                .onResponse { response ->
                    processNewMessage(response.message)
                }
                .onFinish(::afterSendAnyMessage)
                .query()
    }

    /**
     * Fetches history only while enabled; loadHistory itself re-posts this runnable only from its
     * error path.
     */
    private val updaterExecutor: Runnable = object : Runnable {
        override fun run() {
            if (!isUpdaterEnabled)
                return

            loadHistory()
        }
    }

    // A venue card's "send to chat" posts the venue to this chat.
    val sendVenueReceiver: ExtendedBroadcastReceiver = SEND_MESSAGE_VENUE.broadcastReceiver( this ) {
        doSendVenueMessage(it.venueId, it.alternativeText)
    }

    /**
     * Marks messages read on every NEW_MESSAGE broadcast, but only messages whose userId1 is the
     * current companion's id are shown here.
     */
    val newMessageReceiver: ExtendedBroadcastReceiver = NEW_MESSAGE.broadcastReceiver( this ) {
        sendReadLatest()

        if (it.userId1 != person?.id)
            return@broadcastReceiver

        processNewMessage(it)

        // An incoming message makes the greeting helper unnecessary, so a visible pane is hidden.
        with (greetPane) {
            if (this != null && isVisible())
                greetPane?.setVisibility( false )
        }
    }

    /**
     * Rebuilds the list from every stored message with this companion, together with the
     * communities those messages belong to.
     */
    private fun loadCachedHistory(replaceCurrent: Boolean = false, isScrollToBottom: Boolean = false) {
        val messages = messageDAO.list(personId)

        // Collects each distinct non-null community id, so a community shared by many messages is
        // looked up once.
        val communityIds = messages.mapNotNullTo(HashSet()) { it.communityId }
        val communities = CommunityDAO.findByRemoteIds(communityIds.toList())

        // Maps community id to community for the adapter; messages whose community is not stored
        // locally have no entry.
        val communitiesMap = communities.map { Pair(it.communityId, it)  }.toMap()

        userVerificationChatAdapter.communityList = communitiesMap

        // Change animations are turned off before the bulk update.
        listAnimations = false

        userVerificationChatAdapter.updateAll(messages, replaceCurrent)

        if (isScrollToBottom)
            scrollToBottom(false)
        else // used while loading earlier messages
            scrollToTop( false )
    }

    /**
     * A new Date at the epoch on each read, so every history request sends the same starting time.
     */
    val lastUpdate: Date get() = Date(0)

    /**
     * Fetches the whole history with the companion, stores it, and refreshes the list and the
     * greet pane.
     */
    private fun loadHistory() {
        AsyncRequest<ResponseMessages>()
                .onExec { API.instance.loadGlobalHistory(personId, lastUpdate) }
                .onPreResponse { it.messages.forEach { m -> messageDAO.insertNew( DbMessage( m ) ) } }
                .onError {
                    // A retry is scheduled after any error, so a failing or unchanged fetch leads
                    // to another run while the updater is enabled.
                    scheduleUpdate(false)
                    // A socket timeout or an HTTP 304 skips reporting and falls through to the
                    // greet-pane check; any other error is reported and stops here.
                    if (it.cause !is SocketTimeoutException) {
                        if (it !is RetrofitError || it.response?.status != 304) {
                            handleError( it )
                            return@onError
                        }
                    }

                    if (userVerificationChatAdapter.getMessagesCount() == 0)
                        showGreetPane()
                }
                .onResponse {
                    // Only a non-empty response rebuilds the list, replacing it and jumping to the
                    // newest message.
                    if (it.messages.isNotEmpty())
                        loadCachedHistory(true, true)

                    if (userVerificationChatAdapter.getMessagesCount() == 0)
                        showGreetPane()

                    // The conversation is on screen, so notifications for this companion are
                    // cleared and the latest messages marked read.
                    Notifications(this).cancelForUser(personId)
                    sendReadLatest()
                }
                .query()
    }

    /**
     * Resolves the companion in one of three ways: no extras joins the global community and uses
     * its manager; a person extra is used directly; otherwise only EXTRA_USER_ID is read and the
     * profile is fetched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.title =  getString(R.string.str_user_verification)

        // Must precede initUI, which resolves views from this layout.
        setContentView(R.layout.activity_user_verification)
        
        initUI()

        val extras = intent.extras
        
        if (extras == null) {
            communityId = AppBase.globalCommunity.globalCommunityId
            sendJoinRequest(AppBase.globalCommunity.globalCommunityId)
        }
        else {
            communityId = extras.getString(EXTRA_COMMUNITY_ID)
            person = extras.get(EXTRA_PERSON) as BasicProfile?

            if (person == null) {
                // The id goes into the fallback because person is still null here.
                personId = extras.getString(EXTRA_USER_ID)

                loadPersonProfile(personId)
            } else {
                onPersonLoaded()
            }
        }

        // Receivers are registered last and unregistered in onDestroy.
        newMessageReceiver.register(this)
        sendVenueReceiver.register(this)
    }

    /**
     * Runs once the companion is known; each step reads personId or person.
     */
    private fun onPersonLoaded() {
        loadHistory()
        bindPersonToUI()
        loadVenues()
        loadCommunity()
    }

    /**
     * An explicit community id is looked up locally; otherwise a companion with the manager role
     * is matched to the community they manage, and its id is adopted.
     */
    private fun loadCommunity() {
        if (communityId != null) {
            community = CommunityDAO.findByRemoteId(communityId!!)
        }
        else {
            if (person?.role == UserRoles.MANAGER.id) {
                community = CommunityDAO.findByManagerId(person!!.id)

                communityId = community?.communityId
            }
        }

        // Without a stored community the options menu is not refreshed.
        if (community == null)
            return

        onCommunityLoaded()
    }

    private fun onCommunityLoaded() {
        invalidateOptionsMenu()
    }

    /**
     * Toggles the text field, send button and events button together; a disabled field also turns
     * onSendMessage into a no-op.
     */
    private fun blockUserInput( isBlock: Boolean ) {
        listOf( message, sendButton, eventsButton ).forEach { it.isEnabled = !isBlock }
    }

    override fun onCreateOptionsMenu( menu: Menu? ): Boolean {
        menuInflater?.inflate( R.menu.user_verification, menu )
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Opens the user's own profile with interest filtering off; the event still passes on to
        // the base class.
        if (item?.itemId == R.id.menuProfile) {
            startActivity(Intent(this, ProfileActivity::class.java)
                    .putExtra(ProfileActivity.EXTRA_PERSON, MyProfile.data)
                    .putExtra(ProfileActivity.EXTRA_FILTER_INTERESTS, false))
            AnalyticsTracker.sendEvent("Menu item: My Profile")
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Adds each shared interest id to the section and returns it so calls can be chained.
     */
    private fun fillSharedInterests( interestsContainer: InterestsSectionView ) =
            interestsContainer.apply {
                sharedExcuseIds().forEach { addInterest(it) }
            }

    fun showGreetPane() {
        // The pane is only offered in one-to-one chats, and at most once per screen.
        if (communityId != null || greetPane != null) // no greet pane in community chats
            return

        // Greets are refreshed before the pane offers them.
        NetworkFacade.updateGreets()

        // The stub can be inflated only once; the check above keeps a later poll from inflating it
        // again.
        greetPane = greetPaneStubView.inflate()!!

        greetPane!!
                .let { it.findViewById(R.id.chatGreetPaneInterests) as InterestsSectionView }
                .run {
                    fillSharedInterests(this)
                            .setTitle("")
                            .onInterestClick {
                                // Falls back to "Hello!" when no stored greet matches the tapped
                                // interest.
                                val greet = GreetsStorage.randomGreetByInterest(it)?.text.or("Hello!")

                                AnalyticsTracker.sendEvent("firstGreet", "interestId", it, "text", greet)

                                // The greeting is only put into the field; the user still sends
                                // it.
                                message.setText(greet)

                                animateAndHidePanel(greetPane!!)
                            }
                }
    }

    /**
     * Slides the view down; the listener passed to the animation sets it GONE.
     */
    fun animateAndHidePanel( view: View ) {
        val animation = AnimationUtils.loadAnimation(
                this,
                R.anim.slide_down)

        animation.animationListener { view.visibility = View.GONE }
        view.startAnimation(animation)
    }

    /**
     * Returns the companion's interests that the user also has, in the companion's order: mine [a,
     * b] and theirs [b, c, a] give [b, a]. A missing list counts as empty.
     */
    fun sharedExcuseIds(): List<String> {
        val mine = MyProfile.data.interests ?: listOf()
        val his: List<String> = person?.interests ?: listOf()

        return his.filter { mine.contains(it) }
    }

    override fun onResume() {
        super.onResume()

        // Re-enables the updater disabled in onPause and posts the first history fetch after 200
        // ms.
        isUpdaterEnabled = true

        Screen.setChatWith(person?.id ?: "")

        this.handler.postDelayed(updaterExecutor, 200L)

        // Focus moves to the list so the text field does not pop the keyboard on return.
        log.requestFocus()
        hideKeyboard()

        AnalyticsTracker.reportScreenView("Chat", "with", person?.id ?: "" )

        // A saved draft is restored only into an empty field, so text typed before pausing is not
        // overwritten.
        if (this@UserVerificationActivity.message.text.toString().isNotEmpty())
            return

        this@UserVerificationActivity.message.setText(PendingMessages.pull(person?.id ?: ""))
    }

    /**
     * Stops updates in two ways: removeCallbacks drops a queued run, and the flag makes any run
     * re-posted by an in-flight error return at once.
     */
    override fun onPause() {
        super.onPause()

        // Read status is sent only when a stored dialog with this companion exists.
        if (dialog != null)
            sendReadLatest()

        Screen.leftScreen()
        Screen.setChatWith( "" )

        isUpdaterEnabled = false
        handler.removeCallbacks(updaterExecutor)

        AnalyticsTracker.reportScreenLeft("Chat")
    }

    /**
     * Fetches the companion's profile and resets the local unread count for its userId; an error
     * is reported but a returned profile is still handled.
     */
    fun sendReadLatest() {
        NetworkFacade.profile( personId, false ) { err, data ->
            if (err != null)
                handleException( err )

            if (data == null)
                return@profile

            UnreadStorage.reset(data.userId)
        }
    }

    /**
     * Checks fine location, which loadVenues requires.
     */
    fun checkLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)

        if (menu == null)
            return

        // Builds the menu only for a long-pressed row of the list; text rows get a copy item, and
        // venue rows get venue items only when the venue is in VenueStorage.
        if (v == log && longPressedItem != null) {
            menu.setHeaderTitle("Actions")

            if (longPressedItem!!.dbMessage.hasText)
                menuInflater.inflate(R.menu.chat_row_text, menu)

            if (longPressedItem!!.dbMessage.hasVenue) {
                val venue = VenueStorage[longPressedItem!!.dbMessage.venueId]

                venue?.let {
                    menuInflater.inflate(R.menu.chat_row_venue, menu)

                    // Copy website and copy address are hidden when the venue lacks that field.
                    menu.findItem(R.id.menuChatRowVenueCopyWebsite)
                            .isVisible = venue.contacts?.website != null

                    menu.findItem(R.id.menuChatRowVenueCopyAddress)
                            .isVisible = venue.location.address != null
                }
            }
        }
    }

    /**
     * Copies the chosen field of the long-pressed message to the clipboard; if its venue is no
     * longer in storage nothing is copied.
     */
    override fun onContextItemSelected(item: MenuItem?): Boolean {
        val onContextItemCopyText = { text: String? ->
            clipboard.text = text
        }
        val onContextItemVenueCopy = { venueId: String?, field: (Venue) -> String? ->
            VenueStorage[venueId]?.let { onContextItemCopyText(field(it)) }
        }

        if (longPressedItem?.dbMessage == null)
            return super.onContextItemSelected(item)

        val dbMessage = longPressedItem!!.dbMessage
        when (item?.itemId) {
            R.id.menuChatRowTextCopy -> onContextItemCopyText(dbMessage.text)
            R.id.menuChatRowVenueCopyName -> onContextItemVenueCopy( dbMessage.venueId, { it.name } )
            R.id.menuChatRowVenueCopyAddress -> onContextItemVenueCopy( dbMessage.venueId, { it.location.address } )
            R.id.menuChatRowVenueCopyWebsite -> onContextItemVenueCopy( dbMessage.venueId, { it.contacts?.website } )
        }

        return super.onContextItemSelected(item)
    }

    private fun ignoreUser() {
        // The dialog is indeterminate and dismissed on both error and success.
        val progressDialog = ProgressDialog.show( this, "Please wait", "", true)

        AsyncRequest<ResponseOk>()
                .onExec { API.instance.ignore( person?.id ?: "" ) }
                .onError { err ->
                    Log.e( TAG, "Error while executing 'ignore user' requestI", err )
                    // The user is stored as ignored in onPreResponse, before the screen closes in
                    // onResponse.
                    handleError( err )
                    progressDialog.dismiss()
                }
                .onPreResponse { StorageManager.ignoreUser( person!!.id ) }
                .onResponse {
                    finish()
                    progressDialog.dismiss()
                }
                .query()
    }

    /**
     * Unregisters the receivers registered in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        newMessageReceiver.unregister( this )
        sendVenueReceiver.unregister( this )
    }
}
