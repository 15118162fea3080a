/*
 * Backs a RecyclerView of dialogs that can be narrowed by companion name. appendAll builds
 * fullList page by page and resets shownList to it. The Filter replaces shownList with the matches
 * from fullList, and rows always bind from shownList. A row click travels from the holder's
 * adapterPosition through onItemPositionClick, which checks bounds, to the callback given to
 * setOnItemClick. That callback is read at click time, so it may be set after rows exist.
 */
package com.veldalix.app.ui.adapter

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import com.veldalix.app.R
import com.veldalix.app.services.v1.MessageTypes
import com.veldalix.app.services.v1.SimpleDialogItem
import com.veldalix.app.ui.component.loadUserpicInto
import com.squareup.picasso.Picasso

/**
 * Dialogs in the order the server gives them, newest first. The rows shown are the dialogs whose
 * companion name matches the last filter query; unread counts always cover the full list.
 */
class DialogAdapter(ctx: Context) : RecyclerView.Adapter<DialogAdapter.DialogViewHolder>(), Filterable {

    /**
     * Shared by every holder; bind picks one by whether unreadCount is above zero.
     */
    companion object {
        val typefaceUnread: Typeface = Typeface.DEFAULT_BOLD
        val typefaceRead: Typeface = Typeface.DEFAULT
    }

    private val inflater: LayoutInflater = LayoutInflater.from(ctx)

    /**
     * Only appendAll replaces this list, and it is never changed in place.
     */
    var fullList: List<SimpleDialogItem> = emptyList()
        private set
    /**
     * Rows, item count and clicks all read this list; appendAll and publishResults replace it.
     */
    private var shownList: List<SimpleDialogItem> = emptyList()

    /**
     * A no-op until setOnItemClick is called, so earlier taps do nothing.
     */
    private var onItemClick: (SimpleDialogItem) -> Unit = { _ -> }

    fun setOnItemClick(cb: (SimpleDialogItem) -> Unit) {
        onItemClick = cb
    }

    /**
     * adapterPosition is RecyclerView.NO_POSITION (-1) while the layout is changing, so such
     * clicks are dropped.
     */
    private val onItemPositionClick: (Int) -> Unit = {
        if (it >= 0 && it < shownList.size) {
            // Positions index shownList, so with a filter active a tap yields the filtered row's
            // dialog.
            onItemClick(shownList[it])
        }
    }

    /**
     * Page 1 or lower starts over; later pages are appended. The shown rows become the full list
     * until the next filter.
     */
    fun appendAll(currentPage: Int, totalPages: Int, dialogs: List<SimpleDialogItem>) {
        // Page 1 copies the given list with toList, and later pages build a new list with plus, so
        // fullList never shares the caller's list; pages of 20 and 15 give 35 items.
        fullList = if (currentPage <= 1) dialogs.toList() else fullList + dialogs
        // Appending drops any active filter; a narrowed view needs the filter run again.
        shownList = fullList
        notifyDataSetChanged()
    }

    /**
     * Counts filtered-out dialogs as well: unread counts of 3, 0 and 2 give 5 even if only the
     * second row is shown.
     */
    fun getUnreadCount(): Int = fullList.sumOf { it.unreadCount }

    override fun getItemCount(): Int = shownList.size

    /**
     * Every holder gets the same bounds-checking lambda.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialogViewHolder =
            DialogViewHolder(inflater.inflate(R.layout.dialog_row, parent, false), onItemPositionClick)

    override fun onBindViewHolder(holder: DialogViewHolder, position: Int) {
        holder.bind(shownList[position])
    }

    /**
     * A new Filter on each call; Android runs performFiltering off the main thread and
     * publishResults on it.
     */
    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // A null or blank query becomes empty and keeps every dialog.
            val query = constraint?.toString()?.trim().orEmpty()
            // Read once, so the filtering works on one list even if appendAll replaces fullList
            // meanwhile.
            val source = fullList
            val matched = if (query.isEmpty())
                source
            else
                source.filter { it.userProfile?.name?.contains(query, ignoreCase = true) ?: false }
            return FilterResults().apply {
                values = matched
                count = matched.size
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // The cast holds because performFiltering always stores a List here.
            shownList = results.values as List<SimpleDialogItem>
            notifyDataSetChanged()
        }
    }

    class DialogViewHolder(view: View, val onItemClick: (Int) -> Unit) : RecyclerView.ViewHolder(view), View.OnClickListener {
        /**
         * Looked up once per holder and reused on every bind.
         */
        val userPicture: ImageView = itemView.findViewById(R.id.dialogRowUserpic) as ImageView
        val name: TextView = itemView.findViewById(R.id.dialogRowName) as TextView
        val lastMessage: TextView = itemView.findViewById(R.id.dialogRowLastMessage) as TextView

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(item: SimpleDialogItem) {
            name.text = item.userProfile?.name
            // Venue messages may carry no text, so they show a fixed label instead.
            lastMessage.text = if (item.lastMessage.type == MessageTypes.VENUE && item.lastMessage.text.isNullOrEmpty())
                itemView.context.getString(R.string.dialogRowVenueMessage)
            else
                item.lastMessage.text

            // Both text fields switch together, so a recycled row never keeps the bold face of its
            // previous dialog.
            val typeface = if (item.unreadCount > 0) typefaceUnread else typefaceRead
            name.typeface = typeface
            lastMessage.typeface = typeface

            Picasso.with(itemView.context).loadUserpicInto(item.userProfile?.userpic, userPicture)
        }

        override fun onClick(v: View) {
            // May pass -1 during layout changes; the adapter's lambda ignores it.
            onItemClick(adapterPosition)
        }
    }
}
