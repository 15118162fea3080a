/*
 * Turns topics, communities and an optional support user into one flat list of rows for a
 * RecyclerView. setItems builds the rows once. getItemViewType, onCreateViewHolder and
 * onBindViewHolder then map each row to a view type, a layout and its data. View holders pass
 * clicks as adapter positions to onRowClick, which looks up the row and calls the callback set
 * through setOnItemClick or setOnCommunitySupportClick. Topic rows ignore clicks. Until setItems
 * is called the list is empty, and the default callbacks do nothing.
 */
package com.veldalix.app.ui.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.veldalix.app.R
import com.veldalix.app.services.v1.BasicProfile
import com.veldalix.app.services.v1.CommunityEntity
import com.veldalix.app.services.v1.CommunityTopic
import com.veldalix.app.ui.component.loadCommunityPictureInto
import com.squareup.picasso.Picasso

import vc.rux.kotan.visible

/**
 * Communities under their topic headers, topics by ascending weight, then a support button row
 * when there is a support user.
 */
class CommunitiesAdapter(context: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * onCreateViewHolder treats any unmatched type as a support row, so these three values must
     * stay distinct.
     */
    private val VIEW_TYPE_TOPIC = 1
    private val VIEW_TYPE_COMMUNITY = 2
    private val VIEW_TYPE_SUPPORT = 3

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Sealed, so the when expressions over a row must name every kind of row.
     */
    private sealed class Row {
        class Topic(val topic: CommunityTopic) : Row()
        class Community(val community: CommunityEntity) : Row()
        class Support(val user: BasicProfile) : Row()
    }

    private var rows: List<Row> = emptyList()

    /**
     * onRowClick reads these fields when a click happens, so setting a callback after the holders
     * exist still takes effect.
     */
    private var onItemClick: (CommunityEntity) -> Unit = { _ -> }
    private var onCommunitySupportClick: (BasicProfile) -> Unit = { _ -> }

    fun setOnItemClick(cb: (CommunityEntity) -> Unit) {
        onItemClick = cb
    }

    fun setOnCommunitySupportClick(cb: (BasicProfile) -> Unit) {
        onCommunitySupportClick = cb
    }

    /**
     * Community rows shown; a community listed under two topics counts twice.
     */
    val communitiesInList: Int
        get() = rows.count { it is Row.Community }

    /**
     * A topic without communities gets no header. Communities in no given topic are listed last,
     * without a header.
     */
    fun setItems(topics: List<CommunityTopic>, communities: List<CommunityEntity>, supportUser: BasicProfile?) {
        val newRows = ArrayList<Row>()
        // Used only for the final step, which lists a community when none of its topic ids matches
        // a given topic.
        val topicIds = topics.map { it.id }.toSet()
        // sorted() relies on CommunityTopic's natural order.
        for (topic in topics.sorted()) {
            // For example, topics A and B and a community with topicIds [A, B] give the rows A,
            // community, B, community.
            val members = communities.filter { topic.id in it.topicIds }
            if (members.isEmpty()) continue
            newRows.add(Row.Topic(topic))
            members.forEach { newRows.add(Row.Community(it)) }
        }
        // A community with empty topicIds also lands here, since none() on an empty list is true.
        communities.filter { it.topicIds.none { id -> id in topicIds } }.forEach { newRows.add(Row.Community(it)) }
        supportUser?.let { newRows.add(Row.Support(it)) }
        rows = newRows
        // The rows are replaced as a whole, so the whole list is redrawn.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is Row.Topic -> VIEW_TYPE_TOPIC
        is Row.Community -> VIEW_TYPE_COMMUNITY
        is Row.Support -> VIEW_TYPE_SUPPORT
    }

    /**
     * adapterPosition is RecyclerView.NO_POSITION (-1) while the layout is changing, so such
     * clicks are dropped.
     */
    private val onRowClick: (Int) -> Unit = {
        when (val row = rows.getOrNull(it)) {
            is Row.Community -> onItemClick(row.community)
            is Row.Support -> onCommunitySupportClick(row.user)
            else -> {}
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        VIEW_TYPE_TOPIC -> TopicViewHolder(inflater.inflate(R.layout.community_topic_row, parent, false))
        VIEW_TYPE_COMMUNITY -> CommunityViewHolder(inflater.inflate(R.layout.community_row, parent, false), onRowClick)
        else -> SupportViewHolder(inflater.inflate(R.layout.community_support_row, parent, false), onRowClick)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        // Support rows bind nothing, because onRowClick finds their user by position when clicked.
        when (row) {
            is Row.Topic -> (holder as TopicViewHolder).bind(row.topic)
            is Row.Community -> (holder as CommunityViewHolder).bind(row.community)
            is Row.Support -> {}
        }
    }

    class TopicViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = itemView.findViewById(R.id.communityTopicRowName) as TextView

        fun bind(topic: CommunityTopic) {
            name.text = topic.name
        }
    }

    class CommunityViewHolder(view: View, val onClick: (Int) -> Unit) : RecyclerView.ViewHolder(view) {
        val picture: ImageView = itemView.findViewById(R.id.communityRowPicture) as ImageView
        val name: TextView = itemView.findViewById(R.id.communityRowName) as TextView
        val unread: TextView = itemView.findViewById(R.id.communityRowUnread) as TextView

        init {
            // The position is read at click time, so a holder reused for another row reports the
            // row it shows now.
            itemView.setOnClickListener { onClick(adapterPosition) }
        }

        fun bind(community: CommunityEntity) {
            name.text = community.name
            // A null count shows as 0 and hides the badge.
            val unreadCount = community.unreadDialogsCount ?: 0
            unread.text = unreadCount.toString()
            unread.visible = unreadCount > 0
            // An empty logo is passed as null, since Picasso rejects an empty path.
            Picasso.with(itemView.context).loadCommunityPictureInto(community.logo.ifEmpty { null }, picture)
        }
    }

    class SupportViewHolder(view: View, val onClick: (Int) -> Unit) : RecyclerView.ViewHolder(view) {
        val button: View = itemView.findViewById(R.id.communitySupportRowButton)

        init {
            // Only the button takes clicks, not the rest of the row.
            button.setOnClickListener { onClick(adapterPosition) }
        }
    }
}
