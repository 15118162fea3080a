/*
 * Turns stored chat messages into the rows of a RecyclerView: a "load earlier messages" row at the
 * top, then message bubbles with a day header inserted wherever the calendar day changes. New
 * messages go through add, addAll or updateAll, which use chatRowFactory and wrapDbMessages to
 * append items to the shared list and then notify the adapter. Each item's ViewType ordinal picks
 * the layout and holder in onCreateViewHolder, and bindItem fills that holder. All displayed times
 * are shifted by timeZoneOffset before they are compared or formatted. Venue rows fetch their
 * venue on every bind and ignore a result that arrives after the holder has been rebound.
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
import com.veldalix.app.ui.component.loadMapInto
import com.squareup.picasso.Picasso

import java.util.Date
import java.util.TimeZone

import vc.rux.kotan.onClick
import vc.rux.kotan.onLongClick
import vc.rux.kotan.setVisible
import vc.rux.kotan.setVisibility

/**
 * RecyclerView adapter for chat messages
 * - plain text messages
 * - venue messages (distance to venue, venue name, venue map)
 * - community status messages
 * - date
 * - load earlier messages
 */
class UserVerificationAdapter(val activity: GooglePlayActivity) : RecyclerView.Adapter<UserVerificationAdapter.AbstractItemViewHolder<UserVerificationAdapter.AbstractItem>>() {
    /**
     * Tag for the log line written by addAll.
     */
    val TAG = this.javaClass.simpleName
    private var list = ArrayList<AbstractItem>()
    private val myId = MyProfile.data.id
    private var ballonSpacing: Int = activity.resources.getDimensionPixelSize(R.dimen.ballonMargin)
    /**
     * Lazy without locking: the LocationManager is looked up on first access and reused after
     * that.
     */
    private val locService: LocationManager by lazy(LazyThreadSafetyMode.NONE) {
        activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }
    private val inflater = LayoutInflater.from(activity)!!

    /**
     * Read by chatRowFactory when an item is created, so a change here only affects items created
     * afterwards.
     */
    var communityList: Map<String, DbCommunity> = HashMap()
    var venueList: Map<String, Venue> = emptyMap()
    /**
     * Called for chat rows and for the load-earlier row; day headers get no click listener.
     */
    var onMessageItemClick: (AbstractItem) -> Unit = {}
    /**
     * The Boolean is returned to the long-click listener and tells the view whether the long click
     * was consumed.
     */
    var onMessageItemLongClick: (AbstractChatItem) -> Boolean = { false }

    init {
        // RecyclerView throws if stable ids are switched on after an observer is registered, so
        // this runs in the constructor before the adapter can be attached.
        setHasStableIds(true)
        list = initList()
    }

    override fun getItemCount() = list.size

    /**
     * Ids come from the items' hashCode, so two chat items for the same message and community name
     * get the same id on every rebuild of the list.
     */
    override fun getItemId(position: Int) = list[position].hashCode().toLong()

    /**
     * The enum ordinal is the view type, and onCreateViewHolder turns it back into the enum. For
     * example, DAY has ordinal 3, so values()[3] gives DAY and inflates its date layout.
     */
    override fun getItemViewType(position: Int) = list[position].viewType.ordinal

    override fun onBindViewHolder(holder: AbstractItemViewHolder<AbstractItem>, position: Int) {
        val item = list[position]
        holder.bindItem(item)

        if (item is AbstractChatItem) {
            // Listeners are set again on every bind and cleared in onViewRecycled, so a recycled
            // view never reports the item it showed before.
            holder.itemView.onClick { onMessageItemClick(item) }
            holder.itemView.onLongClick { onMessageItemLongClick(item) }
        }

        if (item is LoadEarlierMessagesItem) {
            holder.itemView.onClick { onMessageItemClick(item) }
        }
    }

    /**
     * The cast is needed because holders are contravariant in their item type. It is sound only
     * while getItemViewType pairs each item with the holder built for its ViewType; any other
     * pairing fails with a ClassCastException in bindItem.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractItemViewHolder<AbstractItem> {
        val vt = ViewType.values()[viewType]
        // The RecyclerView attaches the row itself, so it is inflated with attachToRoot false and
        // only takes its layout params from the parent.
        val view = inflater.inflate(vt.layoutId, parent, false)!!
        return when (vt) {
            ViewType.MESSAGE_TEXT -> TextViewHolder(view)
            ViewType.MESSAGE_VENUE -> VenueViewHolder(view)
            ViewType.MESSAGE_COMMUNITY_STATUS -> CommunityStatusViewHolder(view)
            ViewType.DAY -> DateViewHolder(view)
            ViewType.LOAD_EARLIER_MESSAGES -> LoadEarlierMessagesViewHolder(view)
            else -> TextViewHolder(view)
        } as AbstractItemViewHolder<AbstractItem>
    }

    override fun onViewRecycled(holder: AbstractItemViewHolder<AbstractItem>) {
        // Clears the click and long-click listeners that onBindViewHolder installed before the
        // holder goes back to the pool.
        holder.itemView.setOnLongClickListener(null)
        holder.itemView.setOnClickListener(null)
        super.onViewRecycled(holder)
    }

    /**
     * Appends a new message if it's not in the list yet.
     */
    fun add(msg: DbMessage) {
        val item = chatRowFactory(msg)
        // contains uses AbstractChatItem.equals, so a row with the same view type and message id
        // counts as a duplicate even if its text changed. Unlike addAll, this path appends no day
        // header.
        if (list.contains(item)) return
        list.add(item)
        notifyItemInserted(list.lastIndex)
    }

    /** Appends the messages that aren't in the list yet */
    fun addAll(messages: List<DbMessage>) {
        Log.i(TAG, "addAll called with ${messages.size} items")
        // Keying by messageId keeps one message per id, the last one in input order. The messages
        // are then appended in input order.
        val messageMap = LinkedHashMap<Any?, DbMessage>()
        // For example, input A(id1), B(id2), C(id1) leaves the entries id1→C and id2→B. If the
        // list already shows id2, only C is appended.
        messages.forEach { messageMap.put(it.messageId, it) }
        list.forEach {
            if (it is AbstractChatItem && messageMap.containsKey(it.dbMessage.messageId))
                messageMap.remove(it.dbMessage.messageId)
        }

        appendToList(messageMap.values)
        // The whole list is rebound because appended day headers and rows are not tracked
        // individually.
        notifyDataSetChanged()
    }

    /**
     * Adds messages, skipping already loaded
     * ones unless [isReplace] is set
     * @param isReplace Set to true to use new
     * items list
     */
    fun updateAll(messages: Collection<DbMessage>, isReplace: Boolean = false) {
        val resultList = if (isReplace) {
            // The list must be reset before wrapDbMessages runs, because wrapDbMessages reads its
            // last row. After the reset that row is the load-earlier item, so the first message
            // always gets a day header. Replacement messages are used as given: they are not
            // sorted or deduplicated.
            list = initList()
            messages
        } else {
            // Oldest first, as the chat shows them (DbMessage's natural order is newest first).
            // Only messages whose ids are not already in the list survive.
            val newMessages = messages.sortedBy { it.timestamp }
            val messageMap = LinkedHashMap<Any?, DbMessage>()
            newMessages.forEach { messageMap.put(it.messageId, it) }
            list.forEach {
                if (it is AbstractChatItem && messageMap.containsKey(it.dbMessage.messageId))
                    messageMap.remove(it.dbMessage.messageId)
            }
            messageMap.values
        }
        list.addAll(wrapDbMessages(resultList))
        notifyDataSetChanged()
    }

    fun getTopMessageTimestamp(): Long {
        list.forEach {
            if (it is AbstractChatItem)
                // The first chat row is the topmost one below the load-earlier row and any day
                // header. Its time is returned already shifted by timeZoneOffset, so with a UTC+1
                // offset a timestamp of 1000 ms gives 3601000. The function returns 0 when the
                // list has no chat rows.
                return it.dbMessage.timestamp.time + timeZoneOffset
        }
        return 0
    }

    fun getMessagesCount() = list.filterIsInstance<AbstractChatItem>().size

    fun showLoadEarlierMessagesLoadingProgress(isLoading: Boolean) {
        list.forEachIndexed { i, it ->
            if (it is LoadEarlierMessagesItem) {
                // Only the first load-earlier row is updated. The return leaves the whole function
                // from inside the inline lambda. Nothing happens if the row was already removed.
                it.isLoading = isLoading
                notifyItemChanged(i)
                return
            }
        }
    }

    fun removeLoadEarlierMessagesItem() {
        list.forEachIndexed { i, it ->
            if (it is LoadEarlierMessagesItem) {
                // LoadEarlierMessagesItem does not override equals, so remove matches this exact
                // object. The loop ends right after the change, so the list is not iterated after
                // it is modified.
                list.remove(list[i])
                notifyDataSetChanged()
                return
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Throws(InterruptedException::class)
    private fun resolveVenue(venueId: String?): Task<Pair<Venue, String?>> {
        val venueTask = NetworkFacade.venueTask(venueId ?: "", false)
        // Blocks the calling thread until the venue request finishes, and throws
        // InterruptedException if that thread is interrupted.
        venueTask.waitForCompletion()
        return venueTask.continueWith(Continuation<Venue, Pair<Venue, String?>> {
            val myLoc = locService.getLastKnownLocation(locService.bestProvider)
            // The distance is null when there is no last known location. Otherwise it is measured
            // from the venue's coordinates to that location, in whole meters.
            Pair(it.result, if (myLoc == null) null else Location(LocationManager.GPS_PROVIDER).apply {
                latitude = it.result.location.latitude
                longitude = it.result.location.longitude
            }.let {
                formatDistanceVenues(it.distanceTo(myLoc).toInt())
            })
        })
    }

    private fun wrapDbMessages(messages: Collection<DbMessage>): List<AbstractItem> {
        // The capacity leaves room for the day headers that are added alongside the messages.
        val list = ArrayList<AbstractItem>(messages.size + 10)
        // Starting from the last shown message (or the epoch) makes the first message open a day
        // header only on a new day. A later header is added only when a message's day differs
        // from the previous header. The input order therefore decides where headers fall.
        var lastDate = (this.list.lastOrNull() as? AbstractChatItem)?.dbMessage?.timestamp ?: Date(0)
        // For example, if the last shown message is from day D and the input holds m1 (D), m2
        // (D+1) and m3 (D+1), the result is m1, DateItem(m2), m2, m3. The local list shadows the
        // field, which is why the line above uses this.list.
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
        // The community name is copied into the item when it is created. Venue items start with no
        // venue and no distance because VenueViewHolder loads the venue when it binds.
        val communityName = communityList[msg.communityId]?.name
        return when (msg.type) {
            // Any other type falls back to a text row.
            MessageTypes.TEXT -> ChatMessageItem(msg, communityName)
            MessageTypes.VENUE -> VenueMessageItem(msg, communityName, null, null)
            MessageTypes.COMMUNITY_STATUS -> CommunityStatusMessageItem(msg, communityName)
            else -> ChatMessageItem(msg, communityName)
        }
    }

    /**
     * Append all messages to list
     */
    private fun appendToList(messages: Collection<DbMessage>) {
        list.addAll(wrapDbMessages(messages))
    }

    /**
     * Index 0 always holds the load-earlier row until removeLoadEarlierMessagesItem drops it. The
     * next replacing updateAll puts it back.
     */
    private fun initList() = ArrayList<AbstractItem>(100)
            .apply { add(LoadEarlierMessagesItem(activity, false)) }

    /**
     * Returns null when the chosen provider has no last known location. Without location
     * permission, getLastKnownLocation throws a SecurityException.
     */
    @SuppressLint("MissingPermission")
    fun getMyLoc(): Location? =
            locService.getLastKnownLocation(locService.bestProvider)

    class TextViewHolder(view: View) : ChatBubbleViewHolder<ChatMessageItem>(view) {
        val text: TextView = itemView.findViewById(R.id.chatRowText) as TextView
        // Both colors are resolved once per holder and picked on each bind by the message's
        // outgoing flag.
        var mineColorText = ContextCompat.getColor(view.context, R.color.chatBubbleTextMine)
        var theirColorText = ContextCompat.getColor(view.context, R.color.chatBubbleTextTheir)

        override fun bindItem(item: ChatMessageItem) {
            super.bindItem(item)
            text.setTextColor(if (item.dbMessage.outgoing) mineColorText else theirColorText)
            text.text = item.dbMessage.text
        }
    }

    class VenueViewHolder(view: View) : ChatBubbleViewHolder<VenueMessageItem>(view) {
        val title: TextView = itemView.findViewById(R.id.chatRowVenueTitle) as TextView
        val venueMap: ImageView = itemView.findViewById(R.id.chatRowVenuePicture) as ImageView
        val distanceView: TextView = itemView.findViewById(R.id.chatRowVenueDistance) as TextView
        /**
         * The item most recently bound to this holder. The async venue result is applied only if
         * this is still the same object.
         */
        private var bound: VenueMessageItem? = null

        override fun bindItem(item: VenueMessageItem) {
            super.bindItem(item)
            bound = item
            title.text = item.dbMessage.text
            // Clears the previous row's map and distance so they are not shown while this venue is
            // loading.
            venueMap.setImageDrawable(null)
            distanceView.setVisible(false)
            NetworkFacade.venueTask(item.dbMessage.venueId ?: "", false)
                .continueWith { venue ->
                    venue.result to
                            Companion.formatDistanceVenue(itemView.context, venue.result?.location)}
            .toUiThread()
            .onSuccess task@ {
                // The row keeps its message text as the title when the request fails or returns no
                // venue, and is left alone once it has been bound to another message.
                if (it.error != null || it.result?.first == null || bound !== item) return@task
                distanceView.text = it.result.second
                distanceView.setVisibility(it.result.second != null)
                title.text = it.result.first.name
                Picasso.with(itemView.context).loadMapInto(
                    it.result.first.location.latitude,
                    it.result.first.location.longitude,
                    300 to 200, venueMap)
            }
        }
    }

    class CommunityStatusViewHolder(view: View) : ChatBubbleViewHolder<CommunityStatusMessageItem>(view) {
        val text: TextView = itemView.findViewById(R.id.chatRowCommunityStatusText) as TextView
        val line: View = itemView.findViewById(R.id.chatRowCommunityStatusLine)
        val action: TextView = itemView.findViewById(R.id.chatRowCommunityStatusAction) as TextView

        override fun bindItem(item: CommunityStatusMessageItem) {
            super.bindItem(item)
            text.text = item.dbMessage.text
            // A missing extra never matches JOINED, so the divider line and action stay hidden.
            val isJoined = CommunityStatus.JOINED.id == item.dbMessage.extra?.communityStatus
            line.setVisible(isJoined)
            action.setVisible(isJoined)
        }
    }

    class DateViewHolder(view: View) : AbstractItemViewHolder<DateItem>(view) {
        val day: TextView = itemView.findViewById(R.id.chatRowDateDate) as TextView

        override fun bindItem(item: DateItem) { day.text = formatDay(itemView.context, item.date)}
    }

    class LoadEarlierMessagesViewHolder(view: View) : AbstractItemViewHolder<LoadEarlierMessagesItem>(view) {
        val buttonLoadEarlierMessages: TextView = itemView.findViewById(R.id.chatRowLoadEarlierMessages) as TextView
        val progressBarSmall: ProgressBar = itemView.findViewById(R.id.progressBarSmall) as ProgressBar

        override fun bindItem(item: LoadEarlierMessagesItem) {
            buttonLoadEarlierMessages.text = item.activity.getText(R.string.load_earlier_messages)
            // The button and the progress bar are shown one at a time, switched by isLoading,
            // which showLoadEarlierMessagesLoadingProgress sets.
            buttonLoadEarlierMessages.setVisibility(!item.isLoading)
            progressBarSmall.setVisibility(item.isLoading)
        }
    }


    /**
     * Contravariance lets a holder of a general item type stand in where a more specific one is
     * expected, which is what onCreateViewHolder's cast relies on.
     */
    abstract class AbstractItemViewHolder<in T : AbstractItem>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bindItem(item: T)
    }

    abstract class ChatBubbleViewHolder<in T : AbstractChatItem>(view: View) : AbstractItemViewHolder<T>(view) {
        val rowContainer: LinearLayout = itemView.findViewById(R.id.chatRow) as LinearLayout
        val balloon: View = rowContainer.findViewById(R.id.chatRowBalloon)
        val timestamp: TextView = rowContainer.findViewById(R.id.chatRowTimestamp) as TextView
        val communityStamp: TextView = rowContainer.findViewById(R.id.chatRowCommunity) as TextView

        fun getScreenWidth() = itemView.context.resources.displayMetrics.widthPixels
        override fun bindItem(item: T) {
            val message = item.dbMessage
            rowContainer.gravity =  if (message.outgoing) Gravity.RIGHT else Gravity.LEFT
            balloon.setBackgroundResource(if (message.outgoing) R.drawable.chat_bubble_mine else R.drawable.chat_bubble_their)
            // The empty space on the side away from the sender is 20% of the screen width. On a
            // 1080 px screen, an outgoing bubble gets a left margin of 216 and a right margin of
            // 0. A message from others gets the reverse.
            val margin = (getScreenWidth() * 0.2).toInt()
            (balloon.layoutParams as LinearLayout.LayoutParams?)?.let {
                it.leftMargin = if (message.outgoing) margin else 0
                it.rightMargin = if (message.outgoing) 0 else margin
            }

            timestamp.setText(formatTimestamp(itemView.context, message.timestamp))
            // display community name if it's provided
            val isCommunity = !item.communityName.isNullOrBlank()
            if (isCommunity)
                communityStamp.setText(" — ${item.communityName}")
            communityStamp.setVisible(isCommunity)
        }
    }



    /**
     * No equals override here, so day headers and the load-earlier row compare by identity.
     */
    abstract class AbstractItem(val viewType: ViewType) {
        /**
         * Items without a message hash only their view type; a DateItem adds its date.
         */
        override fun hashCode() = viewType.hashCode()
    }

    class DateItem(val date: Date) : AbstractItem(ViewType.DAY) {
        /**
         * For example, if the view type hash is h and the date hash is d, the result is 31h + d.
         * Different days therefore usually get different stable ids.
         */
        override fun hashCode() = 31 * super.hashCode() + date.hashCode()
    }

    /**
     * Equality checks only the view type and message id. hashCode also mixes in the whole message
     * and the community name, so getItemId changes if either of them changes.
     */
    abstract class AbstractChatItem(viewType: ViewType, val dbMessage: DbMessage, val communityName: String?) : AbstractItem(viewType) {
        /**
         * @return true if view types and message ids are equal
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other is AbstractChatItem) {
                return viewType == other.viewType && dbMessage.messageId == other.dbMessage.messageId
            }
            return false
        }

        override fun hashCode(): Int {
            var result = super.hashCode()
            // Each step computes result = 32·result + x, with Int overflow wrapping. For example,
            // a super hash of 5 and a message hash of 7 give 5 + 155 + 7 = 167. A null community
            // name then gives 167·32 = 5344.
            result += result * 31 + dbMessage.hashCode()
            result += result * 31 + (communityName?.hashCode() ?: 0)
            return result
        }
    }

    class ChatMessageItem(dbMessage: DbMessage, communityName: String?) : AbstractChatItem(ViewType.MESSAGE_TEXT, dbMessage, communityName)
    class CommunityStatusMessageItem(dbMessage: DbMessage, communityName: String?) : AbstractChatItem(ViewType.MESSAGE_COMMUNITY_STATUS, dbMessage, communityName)
    class VenueMessageItem(dbMessage: DbMessage, communityName: String?, val venue: Venue?, val distance: String?) : AbstractChatItem(ViewType.MESSAGE_VENUE, dbMessage, communityName)
    class LoadEarlierMessagesItem(val activity: GooglePlayActivity, var isLoading: Boolean) : AbstractItem(ViewType.LOAD_EARLIER_MESSAGES)

    /**
     * Each constant's ordinal is the view type number, and layoutId is the row layout that
     * onCreateViewHolder inflates for it.
     */
    enum class ViewType(val layoutId: Int) {
        MESSAGE_TEXT(R.layout.chat_row_text),
        MESSAGE_VENUE(R.layout.chat_row_venue),
        MESSAGE_COMMUNITY_STATUS(R.layout.chat_row_community_status),
        DAY(R.layout.chat_row_date),
        LOAD_EARLIER_MESSAGES(R.layout.chat_row_load_earlier_messages),
    }

    /**
     * The holders are nested but not inner classes, so the helpers they share live here rather
     * than on the adapter.
     */
    companion object {
        /**
         * Evaluated once when the companion is initialized, so it keeps the daylight-saving state
         * of that moment. For example, a raw offset of +3600000 ms during daylight time with
         * 3600000 ms savings gives 7200000.
         */
        private val timeZoneOffset = {
            val tz = TimeZone.getDefault()
            if (tz.useDaylightTime() && tz.inDaylightTime(Date()))
                tz.dstSavings + tz.rawOffset
            else
                tz.rawOffset
        }()

        private fun formatTimestamp(ctx: Context, timestamp: Date): String =
                timestamp.time.let { time ->
                    time + timeZoneOffset
                }.let { time ->
                    if (DateUtils.isToday(time))
                        // A message from today shows only its time. Older ones show the
                        // abbreviated weekday, date, year and time.
                        DateUtils.formatDateTime(ctx, time,
                            DateUtils.FORMAT_SHOW_TIME)
                    else
                        DateUtils.formatDateTime(ctx, time,
                            DateUtils.FORMAT_ABBREV_ALL
                                or DateUtils.FORMAT_SHOW_WEEKDAY
                                or DateUtils.FORMAT_SHOW_YEAR
                                or DateUtils.FORMAT_SHOW_TIME
                                or DateUtils.FORMAT_SHOW_DATE)
                }

        /**
         * The deprecated Date getters read fields in the default time zone, of the times shifted
         * like formatTimestamp's.
         */
        private fun isSameDay(date1: Date, date2: Date): Boolean {
            // Both dates are shifted the same way as in formatTimestamp, so a message and its day
            // header agree on which day it falls on.
            val d1 = Date(date1.time + timeZoneOffset)
            val d2 = Date(date2.time + timeZoneOffset)
            return d1.year == d2.year && d1.month == d2.month && d1.date == d2.date
        }

        /**
         * Today's header is the fixed text "TODAY". Other days show the abbreviated weekday, date
         * and year, with no time.
         */
        private fun formatDay(ctx: Context, date: Date) =
                if (DateUtils.isToday(date.time + timeZoneOffset))
                    "TODAY"
                else
                    DateUtils.formatDateTime(ctx,
                            date.time + timeZoneOffset,
                            DateUtils.FORMAT_ABBREV_ALL
                                or DateUtils.FORMAT_SHOW_WEEKDAY
                                or DateUtils.FORMAT_SHOW_YEAR
                                or DateUtils.FORMAT_SHOW_DATE)

        /**
         * Static, so that VenueViewHolder can call it without an adapter instance. A
         * LocationManager is fetched from the given context on every call.
         */
        @SuppressLint("MissingPermission")
        fun formatDistanceVenue(context: Context, venueLocation: Venue.Location?): String? =
            venueLocation?.let {
                val locService = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // This returns null when there is no venue location or no last known location.
                // Otherwise the result is the formatted distance, e.g. "~700m" or "nearby".
                val myLoc = locService.getLastKnownLocation(locService.bestProvider) ?: return null
                return@let Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = venueLocation.latitude
                    longitude = venueLocation.longitude
                }.let {
                    // Location.distanceTo returns meters as a float. toInt truncates it, so 699.8
                    // m becomes 699 before formatting.
                    formatDistanceVenues(it.distanceTo(myLoc).toInt())
                }
            }
    }
}
