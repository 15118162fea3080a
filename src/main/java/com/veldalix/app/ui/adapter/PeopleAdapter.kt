/*
 * A RecyclerView adapter that shows a paged list of profiles and, while more pages remain, adds a
 * blank row and a loading row after them. Each loaded page comes in through appendAll, which
 * records the paging state, drops ids already seen, and refreshes the whole list. The view type,
 * holder creation and binding all decide the row kind by comparing the position with items.size. A
 * click travels from the holder's adapterPosition through onItemPositionClick to onItemClick as a
 * profile.
 */
package com.veldalix.app.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.veldalix.app.R
import com.veldalix.app.misc.formatDistanceHumans
import com.veldalix.app.services.v1.BasicProfile
import com.veldalix.app.ui.component.loadUserpicInto
import com.squareup.picasso.Picasso

import java.util.ArrayList
import java.util.HashMap

import vc.rux.kotan.visible

class PeopleAdapter(ctx: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val VIEW_TYPE_MEMBER: Int = 1
    private val VIEW_TYPE_PROGRESS: Int = 2
    private val VIEW_TYPE_BLANK: Int = 3

    private val inflater: LayoutInflater = LayoutInflater.from(ctx)

    /**
     * Keyed by profile id; it is used only as a set of ids already added, so that duplicates
     * across pages are skipped.
     */
    var mapUsers: HashMap<String, Boolean> = hashMapOf()
    var items: ArrayList<BasicProfile> = arrayListOf()
    var currentPage = 0
    var totalPages = 0
    var onItemClick: ((BasicProfile) -> Unit) = { _ -> }

    /**
     * adapterPosition can be -1 while a layout is pending, and the list can shrink after a holder
     * was bound, so out-of-range positions are ignored.
     */
    private val onItemPositionClick: ((Int) -> Unit) = {
        if (it >= 0 && it < items.size) {
            onItemClick.invoke(items[it])
        }
    }

    init {
        setHasStableIds(true)
    }

    /**
     * Uses equality, so before any load (0 == 0) the list counts as finished and no loading row is
     * shown; on page 2 of 5 the two extra rows appear.
     */
    fun isLastPage(): Boolean = currentPage == totalPages

    override fun getItemViewType(position: Int): Int {
        // These positions exist only when getItemCount adds the two extra rows.
        if (position == items.size) {
            return VIEW_TYPE_BLANK
        }
        if (position == items.size + 1) {
            return VIEW_TYPE_PROGRESS
        }
        return VIEW_TYPE_MEMBER
    }

    // Until the last page is loaded, a blank row and a progress row follow the items
    override fun getItemCount(): Int =
            if (isLastPage())
                items.size
            else
                items.size + 2

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == items.size) {
            (holder as BlankViewHolder).bind()
        }
        else if (position == items.size + 1) {
            (holder as ProgressViewHolder).bind()
        }
        else {
            (holder as UserItemViewHolder).bind(items[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_MEMBER) {
            val v = inflater.inflate(R.layout.person_view_cell, parent, false)
            return UserItemViewHolder(v, onItemPositionClick)
        }
        if (viewType == VIEW_TYPE_PROGRESS) {
            val v = inflater.inflate(R.layout.view_load_more_progress, parent, false)
            return ProgressViewHolder(v)
        }

        val v = inflater.inflate(R.layout.view_blank, parent, false)
        return BlankViewHolder(v)
    }

    /**
     * Stable ids are enabled, so each profile row takes its id's hash, while the blank and loading
     * rows share 0.
     */
    override fun getItemId(position: Int): Long {
        return if (position >= items.size) {
            0
        }
        else {
            items[position].id.hashCode().toLong()
        }
    }

    fun appendAll(currentPage: Int, totalPages: Int, users: List<BasicProfile>) {
        this.currentPage = currentPage
        this.totalPages = totalPages

        // A page number of 1 or lower counts as a fresh load, so old rows and seen ids are dropped
        // first.
        if (currentPage <= 1) {
            mapUsers.clear()
            items.clear()
        }

        for (item in users) {
            // A profile whose id already came on an earlier page is not added again.
            if (mapUsers[item.id] == null) {
                mapUsers[item.id] = true
                items.add(item)
            }
        }

        // A full refresh covers new rows and the two extra rows vanishing once the last page
        // arrives.
        notifyDataSetChanged()
    }

    class BlankViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bind() {
        }
    }

    class ProgressViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar) as ProgressBar

        fun bind() {
        }
    }

    class UserItemViewHolder(view: View, val onItemClick: (Int) -> Unit) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val name: TextView = itemView.findViewById(R.id.personViewName) as TextView
        val userPicture: ImageView = itemView.findViewById(R.id.personViewUserpic) as ImageView
        val distance: TextView = itemView.findViewById(R.id.personViewDistance) as TextView
        val distanceIcon: View = itemView.findViewById(R.id.personViewDistanceIcon)

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(item: BasicProfile) {
            name.text = item.name
            // A null unread count counts as zero and gets the read typeface.
            name.typeface = if ((item.unreadCount ?: 0) > 0)
                DialogAdapter.typefaceUnread
            else
                DialogAdapter.typefaceRead

            distance.text = formatDistanceHumans(item.distance)
            distance.visible = true
            // The distance text is always shown, but the icon only for profiles with no role and a
            // known distance.
            distanceIcon.visible = item.role == null && item.distance != null

            Picasso.with(itemView.context).loadUserpicInto(item.userpic, userPicture)
        }

        override fun onClick(v: View) {
            onItemClick(adapterPosition)
        }
    }
}
