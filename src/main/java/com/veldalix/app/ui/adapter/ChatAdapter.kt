/*
 * Feeds a RecyclerView with a chat as one flat list of rows: a header row and a load-earlier row
 * first, then day separators and message rows in the order they are appended. Messages come in
 * through add, addAll or updateAll. The last two drop messages whose id is already shown, then
 * pass the rest to wrapDbMessages, which inserts a DateItem wherever the day changes and lets
 * chatRowFactory pick the row type. Each row's ViewType ordinal serves as the RecyclerView view
 * type, so onCreateViewHolder inflates that type's layout and builds the matching holder, and
 * onBindViewHolder hands the item to it and wires the click callbacks. Times are shifted by one
 * time zone offset, computed once, before they are formatted or compared by day.
 */
package com.veldalix.app.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import bolts.Continuation
import bolts.Task

import com.veldalix.app.R
import com.veldalix.app.entity.DbCommunity
import com.veldalix.app.entity.DbMessage
import com.veldalix.app.misc.formatDistanceVenues
import com.veldalix.app.misc.bestProvider
import com.veldalix.app.misc.toUiThread
import com.veldalix.app.network.NetworkFacade
import com.veldalix.app.services.v1.CommunityStatus
import com.veldalix.app.services.v1.MessageTypes
import com.veldalix.app.services.v1.Venue
import com.veldalix.app.storage.MyProfile
import com.veldalix.app.ui.activity.GooglePlayActivity
import com.veldalix.app.ui.component.InterestsSectionView
import com.veldalix.app.ui.component.loadMapInto
import com.squareup.picasso.Picasso

import java.util.Date
import java.util.HashMap
import java.util.TimeZone

import kotlin.LazyThreadSafetyMode

import vc.rux.kotan.onClick
import vc.rux.kotan.onLongClick
import vc.rux.kotan.setVisible
import vc.rux.kotan.setVisibility

/**
 * Every public method that changes list ends with a notify call. Assigning commonExcuseIds or
 * communityList notifies nothing and changes no existing row.
 */
class ChatAdapter(val activity: GooglePlayActivity) : RecyclerView.Adapter<ChatAdapter.AbstractItemViewHolder<ChatAdapter.AbstractItem>>() {

    companion object {
        /**
         * Takes the zone's raw offset, and adds its DST savings only if the zone uses daylight
         * time and is in it right now. For example, a raw offset of 3,600,000 ms with 3,600,000 ms
         * of savings gives 7,200,000 ms during summer time and 3,600,000 ms otherwise.
         */
        private fun calculateTimeZoneOffset() =
                TimeZone.getDefault().let {
                    if (!it.useDaylightTime() || !it.inDaylightTime(Date())) it.rawOffset
                    else it.rawOffset + it.dstSavings
                }

        /**
         * Computed once, when the companion is initialized. A later change of time zone, or a DST
         * switch while the process runs, is not picked up.
         */
        private val timeZoneOffset = calculateTimeZoneOffset()


        /**
         * Adds timeZoneOffset before both the today check and the formatting. A shifted time that
         * falls on today shows only the clock time; any other time shows weekday, date, year and
         * time, all abbreviated.
         */
        private fun formatTimestamp(ctx: Context, timestamp: Date): String {
            val time = timestamp.time + timeZoneOffset
            return if (DateUtils.isToday(time)) {
                DateUtils.formatDateTime(ctx, time, DateUtils.FORMAT_SHOW_TIME)
            } else {
                DateUtils.formatDateTime(ctx, time, DateUtils.FORMAT_SHOW_TIME or
                        DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_YEAR or
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_ALL)
            }
        }

        /**
         * Used by wrapDbMessages to decide where a new DateItem starts.
         */
        private fun isSameDay(date1: Date, date2: Date): Boolean {
            // The deprecated Date getters read fields in the default time zone, of the times
            // shifted like formatTimestamp's. year counts from 1900.
            val d1 = Date(date1.time + timeZoneOffset)
            val d2 = Date(date2.time + timeZoneOffset)
            return d1.year == d2.year && d1.month == d2.month && d1.date == d2.date
        }

        private fun formatDay(ctx: Context, date: Date): String {
            val day = date.time + timeZoneOffset
            // Like formatTimestamp, this shifts the time by timeZoneOffset. The "TODAY" label is a
            // fixed literal.
            return if (DateUtils.isToday(day)) {
                "TODAY"
            } else {
                // Other days show weekday, date and year, abbreviated, with no clock time.
                DateUtils.formatDateTime(ctx, day, DateUtils.FORMAT_SHOW_WEEKDAY or
                        DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE or
                        DateUtils.FORMAT_ABBREV_ALL)
            }
        }

        /**
         * Returns null when the venue has no location or there is no last known location from
         * bestProvider. Otherwise the straight-line distance in metres is truncated to an Int and
         * passed to formatDistanceVenues. Without location permission, getLastKnownLocation throws
         * SecurityException.
         */
        @SuppressLint("MissingPermission")
        fun formatDistanceVenue(context: Context, venueLocation: Venue.Location?): String? {
            if (venueLocation == null) return null
            val locationService = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val myLocation = locationService.getLastKnownLocation(locationService.bestProvider)
            return if (myLocation == null) {
                null
            } else {
                // The provider name only labels this Location; the object just carries the venue's
                // coordinates into distanceTo.
                val location = Location(LocationManager.GPS_PROVIDER)
                location.latitude = venueLocation.latitude
                location.longitude = venueLocation.longitude
                formatDistanceVenues(location.distanceTo(myLocation).toInt())
            }
        }
    }

    abstract class AbstractItem(val viewType: ViewType) {
        override fun hashCode(): Int = viewType.hashCode()
    }

    abstract class AbstractChatItem(viewType: ViewType, val dbMessage: DbMessage, val communityName: String?) : AbstractItem(viewType) {
        /**
         * Two chat items are equal when they have the same view type and messageId, whatever their
         * other fields. The contains check in add relies on this.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AbstractChatItem) return false
            if (this.viewType != other.viewType) return false
            return this.dbMessage.messageId == other.dbMessage.messageId
        }

        /**
         * Each step computes result += 31 * result + h, which is 32 * result + h. With view type
         * hash v, message hash m and name hash c, the result is 32 * (32 * v + m) + c, and a null
         * name adds 0. This value becomes the row's id through getItemId.
         */
        override fun hashCode(): Int {
            var result = super.hashCode()
            result += 31 * result + dbMessage.hashCode()
            result += 31 * result + (communityName?.hashCode() ?: 0)
            return result
        }
    }

    /**
     * Also wraps messages of an unknown type, through chatRowFactory's fallback.
     */
    class ChatMessageItem(dbMessage: DbMessage, communityName: String?) : AbstractChatItem(ViewType.MESSAGE_TEXT, dbMessage, communityName)
    class CommunityStatusMessageItem(dbMessage: DbMessage, communityName: String?) : AbstractChatItem(ViewType.MESSAGE_COMMUNITY_STATUS, dbMessage, communityName)
    /**
     * chatRowFactory always passes a null venue and distance; VenueViewHolder fetches the venue
     * itself on each bind.
     */
    class VenueMessageItem(dbMessage: DbMessage, communityName: String?, val venue: Venue?, val distance: String?) : AbstractChatItem(ViewType.MESSAGE_VENUE, dbMessage, communityName)
    /**
     * Mixing in the date gives separators for different times different ids.
     */
    class DateItem(val date: Date) : AbstractItem(ViewType.DAY) {
        override fun hashCode(): Int = 31 * super.hashCode() + date.hashCode()
    }
    /**
     * Keeps the list it was given at creation. A later assignment to commonExcuseIds reaches the
     * header only when initList runs again.
     */
    class ChatHeaderItem(val excuseIds: List<String>) : AbstractItem(ViewType.HEADER)
    /**
     * isLoading is changed in place by showLoadEarlierMessagesLoadingProgress and read when the
     * row is bound.
     */
    class LoadEarlierMessagesItem(val activity: GooglePlayActivity, var isLoading: Boolean) : AbstractItem(ViewType.LOAD_EARLIER_MESSAGES)

    /**
     * getItemViewType returns the ordinal, and onCreateViewHolder turns it back into an entry with
     * values(). Every entry therefore needs a holder in that when.
     */
    enum class ViewType(val layoutId: Int) {
        HEADER(R.layout.chat_row_header),
        MESSAGE_TEXT(R.layout.chat_row_text),
        MESSAGE_VENUE(R.layout.chat_row_venue),
        MESSAGE_COMMUNITY_STATUS(R.layout.chat_row_community_status),
        DAY(R.layout.chat_row_date),
        LOAD_EARLIER_MESSAGES(R.layout.chat_row_load_earlier_messages)
    }

    val TAG = this.javaClass.simpleName
    /**
     * Rows in display order. Position 0 is the header and position 1 the load row, until
     * removeLoadEarlierMessagesItem drops the load row.
     */
    private var list = ArrayList<AbstractItem>()
    private val myId = MyProfile.data.id
    private var ballonSpacing: Int
    /**
     * Created on first use by getMyLoc, with no locking around that first access.
     */
    private val locService by lazy(LazyThreadSafetyMode.NONE) { activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    private val inflater = LayoutInflater.from(activity)
    /**
     * Read only by initList, when it builds the header row.
     */
    var commonExcuseIds: List<String> = emptyList()
    /**
     * chatRowFactory looks up msg.communityId here and copies the name into the row when the row
     * is built. An id missing from the map gives a null name, and the row shows no community
     * stamp.
     */
    var communityList: Map<String, DbCommunity> = HashMap()
    var venueList: Map<String, Venue> = emptyMap()
    /**
     * Called when a chat row or the load row is tapped. The long-click callback is wired only to
     * chat rows.
     */
    var onMessageItemClick: (AbstractItem) -> Unit = {}
    var onMessageItemLongClick: (AbstractChatItem) -> Boolean = { false }
    
    /**
     * setHasStableIds must be called before the adapter gets observers, so it runs here in the
     * constructor. The init block runs after the property initializers, so the first header row
     * gets commonExcuseIds while it is still empty.
     */
    init {
        ballonSpacing = activity.resources.getDimensionPixelSize(R.dimen.ballonMargin)
        setHasStableIds(true)
        list = initList()
    }

    /**
     * Counts only message rows, leaving out the header, the load row and the day separators.
     */
    fun getMessagesCount() = list.count { it is AbstractChatItem }
    override fun getItemCount(): Int = list.size
    /**
     * Ids come from hashCode, so items that hash alike share an id. A DateItem hashes its date
     * too; the header and load row hash to their ViewType alone.
     */
    override fun getItemId(position: Int): Long = list[position].hashCode().toLong()
    override fun getItemViewType(position: Int): Int = list[position].viewType.ordinal

    /**
     * Listeners are set again on every bind so that they capture the current item. Header and date
     * rows get none.
     */
    override fun onBindViewHolder(holder: AbstractItemViewHolder<AbstractItem>, position: Int) {
        val item = list[position]
        holder.bindItem(item)
        if (item is AbstractChatItem) {
            holder.itemView.onClick { onMessageItemClick(item) }
            holder.itemView.onLongClick { onMessageItemLongClick(item) }
        }
        if (item is LoadEarlierMessagesItem) {
            holder.itemView.onClick { onMessageItemClick(item) }
        }
    }

    /**
     * The unchecked cast is needed because each holder binds only its own item type. It works only
     * while every item's viewType selects the holder built here; a mismatched pair fails at
     * bindItem with a ClassCastException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractItemViewHolder<AbstractItem> {
        val type = ViewType.values()[viewType]
        val v = inflater.inflate(type.layoutId, parent, false)
        val holder = when (type) {
            ViewType.MESSAGE_TEXT -> TextViewHolder(v)
            ViewType.MESSAGE_VENUE -> VenueViewHolder(v)
            ViewType.MESSAGE_COMMUNITY_STATUS -> CommunityStatusViewHolder(v)
            ViewType.HEADER -> ChatHeaderViewHolder(v)
            ViewType.DAY -> DateViewHolder(v)
            ViewType.LOAD_EARLIER_MESSAGES -> LoadEarlierMessagesViewHolder(v)
            else -> TextViewHolder(v)
        }
        @Suppress("UNCHECKED_CAST")
        return holder as AbstractItemViewHolder<AbstractItem>
    }

    /**
     * Clearing both listeners drops the lambdas that capture the old item before the holder is
     * reused.
     */
    override fun onViewRecycled(holder: AbstractItemViewHolder<AbstractItem>) {
        holder.itemView.setOnLongClickListener(null)
        holder.itemView.setOnClickListener(null)
        super.onViewRecycled(holder)
    }

    /**
     * Appends one row at the end with no DateItem before it, even when the message starts a new
     * day. A message already shown with the same id and row type is ignored.
     */
    fun add(msg: DbMessage) {
        val item = chatRowFactory(msg)
        if (list.contains(item)) return
        list.add(item)
        notifyItemInserted(list.lastIndex)
    }

    /**
     * Duplicate ids in messages collapse to one entry: associateBy keeps the last message for an
     * id, at the position of the first. So [a1, b, a2] becomes [a2, b].
     */
    fun addAll(messages: List<DbMessage>) {
        Log.i(TAG, "addAll called with ${messages.size} items")
        // keyed map keeps the incoming message order
        val messageMap = messages.associateBy { it.messageId }.toMutableMap()
        // Removes from the map each incoming message whose id already has a chat row; rows of
        // other types are passed over.
        list.forEach { item ->
            if (item !is AbstractChatItem) return@forEach
            if (!messageMap.containsKey(item.dbMessage.messageId)) return@forEach
            messageMap.remove(item.dbMessage.messageId)
        }
        // The batch opens with a DateItem only when its first message is from another day than
        // the last shown message.
        appendToList(messageMap.values)
        notifyDataSetChanged()
    }

    /**
     * With isReplace, initList rebuilds the list using the current commonExcuseIds, and the
     * messages are appended unsorted and without the id check. The last row is then the load row,
     * so wrapDbMessages starts from Date(0), and the first message gets a DateItem unless it falls
     * on that same day.
     */
    fun updateAll(messages: Collection<DbMessage>, isReplace: Boolean = false) {
        var messageList = messages
        if (isReplace) {
            this.list = initList()
        } else {
            // keyed map keeps the sorted order: oldest first, as the chat shows them (DbMessage's
            // natural order is newest first)
            val messageMap = messages.sortedBy { it.timestamp }.associateBy { it.messageId }.toMutableMap()
            list.forEach { item ->
                if (item !is AbstractChatItem) return@forEach
                if (!messageMap.containsKey(item.dbMessage.messageId)) return@forEach
                messageMap.remove(item.dbMessage.messageId)
            }
            messageList = messageMap.values
        }
        // The new rows always go after the existing ones, whatever their timestamps.
        this.list.addAll(wrapDbMessages(messageList))
        notifyDataSetChanged()
    }

    /**
     * Takes the first chat row in list order and shifts its time by timeZoneOffset. For example, a
     * timestamp of 1,000 ms with an offset of 3,600,000 ms returns 3,601,000. Returns 0 when no
     * message is shown.
     */
    fun getTopMessageTimestamp(): Long {
        val topMessage: AbstractChatItem? = list.asSequence().filterIsInstance(AbstractChatItem::class.java).firstOrNull()
        return if (topMessage != null) {
            topMessage.dbMessage.timestamp.time + timeZoneOffset
        } else {
            0L
        }
    }

    /**
     * Updates only the first LoadEarlierMessagesItem; the return leaves the whole function after
     * it. If there is no such row, nothing happens.
     */
    fun showLoadEarlierMessagesLoadingProgress(isLoading: Boolean) {
        list.asSequence()
                .mapIndexed { idx, item -> Pair(idx,item) }
                .filter { it.second is LoadEarlierMessagesItem }
                .forEach { (idx, item) ->
                    (item as LoadEarlierMessagesItem).isLoading = isLoading
                    notifyItemChanged(idx)
                    return
                }
    }

    /**
     * Removes the first load row and returns at once. Returning ends the sequence's pass over
     * list, which was just changed and would throw on its next step. After this,
     * showLoadEarlierMessagesLoadingProgress finds nothing until an isReplace update rebuilds the
     * list.
     */
    fun removeLoadEarlierMessagesItem() {
        list.asSequence()
                .mapIndexed { idx, item -> Pair(idx,item) }
                .filter { it.second is LoadEarlierMessagesItem }
                .forEach { (idx) ->
                    (list.removeAt(idx))
                    notifyDataSetChanged()
                    return
                }
    }



    @SuppressLint("MissingPermission")
    private fun resolveVenue(venueId: String?): Task<Pair<Venue, String?>> =
            NetworkFacade.venueTask(venueId ?: "", false).apply { waitForCompletion() }
            .continueWith(Continuation<Venue, Pair<Venue, String?>> { venue ->
                val myLoc = locService.getLastKnownLocation(locService.bestProvider) ?:
                        return@Continuation Pair(venue.result, null)
                val location = Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = venue.result.location.latitude
                    longitude = venue.result.location.longitude
                }
                return@Continuation Pair(venue.result, formatDistanceVenues(location.distanceTo(myLoc).toInt()))
            })

    private fun wrapDbMessages(messages: Collection<DbMessage>): List<AbstractItem> {
        val list = ArrayList<AbstractItem>(messages.size + 10)
        // Starting from the last shown message (or the epoch) gives the batch a DateItem only on a
        // new day. A new DateItem follows only when the day changes from the previous message, so
        // input must be time-ordered for one header per day.
        var lastDate = (this.list.lastOrNull() as? AbstractChatItem)?.dbMessage?.timestamp ?: Date(0)
        // Suppose the last shown message is on day 1 at 23:00 and the batch holds day 2 at 09:00,
        // day 2 at 10:00 and day 3 at 08:00. The batch then yields DateItem, row, row, DateItem,
        // row.
        messages.forEach {
            if (!isSameDay(it.timestamp, lastDate)) {
                lastDate = it.timestamp
                list.add(DateItem(it.timestamp))
            }
            list.add(chatRowFactory(it))
        }
        return list
    }

    private fun chatRowFactory(msg: DbMessage): AbstractItem {
        val commName = communityList[msg.communityId]?.name
        return when (msg.type) {
            // Any other value falls back to a text row.
            MessageTypes.TEXT -> ChatMessageItem(msg, commName)
            MessageTypes.VENUE -> VenueMessageItem(msg, commName, null, null)
            MessageTypes.COMMUNITY_STATUS -> CommunityStatusMessageItem(msg, commName)
            else -> ChatMessageItem(msg, commName)
        }
    }

    private fun appendToList(messages: Collection<DbMessage>) {
        this.list.addAll(wrapDbMessages(messages))
    }

    /**
     * The capacity is only the starting size. The header always comes first and the load row
     * second.
     */
    private fun initList(): ArrayList<AbstractItem> {
        val cap = 100
        return ArrayList<AbstractItem>(cap).apply {
            this += ChatHeaderItem(commonExcuseIds)
            this += LoadEarlierMessagesItem(activity, false)
        }
    }

    @SuppressLint("MissingPermission")
    fun getMyLoc(): Location? {
        return locService.getLastKnownLocation(locService.bestProvider)
    }

    /**
     * Both colours are resolved once per holder; each bind picks one by outgoing.
     */
    class TextViewHolder(view: View) : ChatBubbleViewHolder<ChatMessageItem>(view) {
        val text: TextView = itemView.findViewById(R.id.chatRowText) as TextView
        var mineColorText = ContextCompat.getColor(view.context, R.color.chatBubbleTextMine)
        var theirColorText = ContextCompat.getColor(view.context, R.color.chatBubbleTextTheir)

        override fun bindItem(item: ChatMessageItem) {
            super.bindItem(item)
            if (item.dbMessage.outgoing) text.setTextColor(mineColorText)
            else text.setTextColor(theirColorText)
            text.text = item.dbMessage.text
        }
    }

    /**
     * bound records the item most recently bound, so a fetch that finishes after the holder was
     * rebound is ignored.
     */
    class VenueViewHolder(view: View) : ChatBubbleViewHolder<VenueMessageItem>(view) {
        val title: TextView = itemView.findViewById(R.id.chatRowVenueTitle) as TextView
        val venueMap: ImageView = itemView.findViewById(R.id.chatRowVenuePicture) as ImageView
        val distanceView: TextView = itemView.findViewById(R.id.chatRowVenueDistance) as TextView
        private var bound: VenueMessageItem? = null
        override fun bindItem(item: VenueMessageItem){
            super.bindItem(item)
            bound = item
            title.text = item.dbMessage.text
            // Clears the picture and hides the distance before the fetch, so a reused holder does
            // not show the previous venue meanwhile. Until the fetch ends, the title shows the
            // message text.
            venueMap.setImageDrawable(null)
            distanceView.setVisible(false)
            // A new fetch starts on every bind, and a missing venueId is sent as an empty string.
            // The distance is worked out in the continuation, and the result then moves to the UI
            // thread.
            NetworkFacade.venueTask(item.dbMessage.venueId ?: "", false)
                    .continueWith { Pair(it.result, formatDistanceVenue(itemView.context, it.result?.location)) }
                    .toUiThread()
                    .onSuccess {
                        // Nothing is updated when the task failed or returned no venue, or the
                        // holder has since been bound to another message.
                        if (it.error != null || it.result?.first == null || bound !== item) return@onSuccess
                        distanceView.text = it.result.second
                        // A null distance, which means no venue location or no device location,
                        // hides the view.
                        distanceView.setVisibility(it.result.second != null)
                        title.text = it.result.first.name
                        val picasso = Picasso.with(itemView.context)
                        val location = it.result.first.location
                        picasso.loadMapInto(location.latitude, location.longitude, Pair(300, 200), venueMap)
                    }
        }
    }

    /**
     * The line and the action are shown only when the message extra's communityStatus equals
     * JOINED's id. A null extra hides both.
     */
    class CommunityStatusViewHolder(view: View) : ChatBubbleViewHolder<CommunityStatusMessageItem>(view) {
        val text: TextView = itemView.findViewById(R.id.chatRowCommunityStatusText) as TextView
        val line: View = itemView.findViewById(R.id.chatRowCommunityStatusLine)
        val action: TextView = itemView.findViewById(R.id.chatRowCommunityStatusAction) as TextView

        override fun bindItem(item: CommunityStatusMessageItem) {
            super.bindItem(item)
            text.text = item.dbMessage.text
            line.setVisible(item.dbMessage.extra?.communityStatus == CommunityStatus.JOINED.id)
            action.setVisible(item.dbMessage.extra?.communityStatus == CommunityStatus.JOINED.id)
        }
    }

    /**
     * Sets what all message rows share: alignment, bubble, margins, timestamp and community stamp.
     * Subclasses call super.bindItem first.
     */
    abstract class ChatBubbleViewHolder<in T : AbstractChatItem>(view: View) : AbstractItemViewHolder<T>(view) {
        val rowContainer: LinearLayout = itemView.findViewById(R.id.chatRow) as LinearLayout
        val balloon = rowContainer.findViewById(R.id.chatRowBalloon) as View
        val timestamp: TextView = rowContainer.findViewById(R.id.chatRowTimestamp) as TextView
        val communityStamp: TextView = rowContainer.findViewById(R.id.chatRowCommunity) as TextView

        fun getScreenWidth(): Int = itemView.context.resources.displayMetrics.widthPixels

        override fun bindItem(item: T) {
            val message = item.dbMessage
            val outgoing = message.outgoing
            rowContainer.gravity = if (outgoing) Gravity.RIGHT else Gravity.LEFT
            balloon.setBackgroundResource(if (outgoing) R.drawable.chat_bubble_mine else R.drawable.chat_bubble_their)
            // A fifth of the screen width goes on the side away from the sender. With a width of
            // 1080 px, an outgoing bubble gets a 216 px left margin and an incoming one a 216 px
            // right margin.
            val margin = (getScreenWidth() * 0.2).toInt()
            // When the balloon has no layout params, its margins are left unchanged.
            val lp = balloon.layoutParams as LinearLayout.LayoutParams?
            lp?.leftMargin = if (outgoing) margin else 0
            lp?.rightMargin = if (outgoing) 0 else margin
            timestamp.text = formatTimestamp(itemView.context, message.timestamp)

            // A null or blank community name hides the stamp, and its text is set only when it is
            // shown.
            val showCommName = !item.communityName.isNullOrBlank()
            if (showCommName) communityStamp.text = " — ${item.communityName}"
            communityStamp.setVisible(showCommName)
        }
    }

    /**
     * The interests section is refilled on each bind and hidden when the list is empty.
     */
    class ChatHeaderViewHolder(view: View) : AbstractItemViewHolder<ChatHeaderItem>(view) {
        val commonExcuses: InterestsSectionView = itemView.findViewById(R.id.chatRowHeaderCommonExcuses) as InterestsSectionView
        override fun bindItem(item: ChatHeaderItem) {
            commonExcuses.replaceAllInterests(item.excuseIds)
            commonExcuses.setVisible(item.excuseIds.isNotEmpty())

        }
    }

    class DateViewHolder(view: View) : AbstractItemViewHolder<DateItem>(view) {
        val day: TextView = itemView.findViewById(R.id.chatRowDateDate) as TextView
        override fun bindItem(item: DateItem) {
            day.text = formatDay(itemView.context, item.date)
        }
    }

    /**
     * The button and the spinner take turns: when isLoading is true, the text is hidden and the
     * progress bar is shown.
     */
    class LoadEarlierMessagesViewHolder(view: View) : AbstractItemViewHolder<LoadEarlierMessagesItem>(view) {
        val buttonLoadEarlierMessages: TextView = itemView.findViewById(R.id.chatRowLoadEarlierMessages) as TextView
        val progressBarSmall: ProgressBar = itemView.findViewById(R.id.progressBarSmall) as ProgressBar

        override fun bindItem(item: LoadEarlierMessagesItem) {
            buttonLoadEarlierMessages.text = item.activity.getText(R.string.load_earlier_messages)
            buttonLoadEarlierMessages.setVisibility(!item.isLoading)
            progressBarSmall.setVisibility(item.isLoading)
        }
    }

    /**
     * T is contravariant, so each subclass binds its own item type, while the adapter handles
     * every holder as AbstractItemViewHolder<AbstractItem>.
     */
    abstract class AbstractItemViewHolder<in T : AbstractItem>(v: View) : RecyclerView.ViewHolder(v) {
        abstract fun bindItem(item: T)
    }

}
