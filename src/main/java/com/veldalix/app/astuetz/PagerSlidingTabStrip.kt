/*
 * Builds a horizontally scrolling row of tabs from a ViewPager's adapter and keeps it in step with
 * the pager in both directions. Setting viewPager moves the page-change listener to the new pager
 * and rebuilds the tabs. After that, page selections reach selectTab, which highlights one tab and
 * scrolls it into view. A tab click goes through onTabClicked, which moves the pager and then
 * reports to onTabClickListener. Tabs are built only when viewPager is set, so the adapter must be
 * attached first, and a later change in page count is not picked up.
 */
package com.veldalix.app.astuetz

import android.app.FragmentManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.support.v13.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A row of tabs, one per page of the attached ViewPager, titled by the adapter's page titles.
 * The current page's tab is highlighted; each tab can show a small count badge.
 */
class PagerSlidingTabStrip : HorizontalScrollView {

    /**
     * Called after the pager has moved, with the page shown before the click and the clicked page.
     * Both are equal when the current tab is clicked again.
     */
    interface OnTabClickListener {
        fun onTabClick(oldPage: Int, currentPage: Int)
    }

    abstract class FragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Pixels per dp, used by dp() to size the tab parts; at density 2.0, dp(18) gives 36 pixels.
     */
    private val density = resources.displayMetrics.density
    private val tabsContainer = LinearLayout(context)
    private val tabs = ArrayList<Tab>()

    var onTabClickListener: OnTabClickListener? = null

    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            selectTab(position)
        }
    }

    /**
     * Setting a pager whose adapter is already set builds one tab per page.
     */
    var viewPager: ViewPager? = null
        set(value) {
            // Detaching from the old pager first stops it from driving this strip's highlight once
            // it is replaced.
            field?.removeOnPageChangeListener(pageListener)
            field = value
            value?.addOnPageChangeListener(pageListener)
            buildTabs()
        }

    init {
        isFillViewport = true
        isHorizontalScrollBarEnabled = false
        tabsContainer.orientation = LinearLayout.HORIZONTAL
        addView(tabsContainer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun getTab(position: Int): Tab = tabs[position]

    private fun buildTabs() {
        tabsContainer.removeAllViews()
        tabs.clear()
        // With no pager or no adapter the strip stays empty, since its views and list were cleared
        // above.
        val pager = viewPager ?: return
        val adapter = pager.adapter ?: return
        for (position in 0 until adapter.count) {
            val tab = Tab(position, adapter.getPageTitle(position))
            tabs.add(tab)
            // Width 0 with weight 1 gives every tab an equal share of the strip; with three tabs,
            // each gets a third.
            tabsContainer.addView(tab.view, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        // Highlights the pager's current page, so a pager that is not on page 0 is shown
        // correctly.
        selectTab(pager.currentItem)
    }

    private fun selectTab(position: Int) {
        tabs.forEach { it.highlight(it.position == position) }
        // getOrNull skips the scroll when the position has no tab, as with an adapter of no pages;
        // otherwise the tab's left edge is scrolled to the strip's left.
        tabs.getOrNull(position)?.let { smoothScrollTo(it.view.left, 0) }
    }

    private fun onTabClicked(position: Int) {
        val pager = viewPager ?: return
        val oldPage = pager.currentItem
        // Moving the pager also fires onPageSelected when the page changes, which highlights the
        // tab through pageListener; the listener is told afterwards.
        pager.currentItem = position
        onTabClickListener?.onTabClick(oldPage, position)
    }

    private fun dp(value: Int) = (value * density).toInt()

    inner class Tab internal constructor(val position: Int, title: CharSequence?) {
        val view = LinearLayout(context)
        private val titleView = TextView(context)
        private val badgeView = TextView(context)
        private val indicator = View(context)

        /**
         * Shown next to the title while above 0.
         */
        var badgeNumber: Int = 0
            set(value) {
                field = value
                badgeView.text = value.toString()
                // Zero and negative values hide the badge, though its text is still updated.
                badgeView.visibility = if (value > 0) View.VISIBLE else View.GONE
            }

        init {
            val row = LinearLayout(context)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER

            titleView.text = title
            titleView.setTextColor(Color.WHITE)
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            titleView.typeface = Typeface.DEFAULT_BOLD
            titleView.isSingleLine = true
            row.addView(titleView)

            badgeView.setTextColor(Color.WHITE)
            badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            badgeView.gravity = Gravity.CENTER
            badgeView.minWidth = dp(18)
            badgeView.setPadding(dp(5), 0, dp(5), 0)
            badgeView.background = GradientDrawable().apply {
                setColor(Color.RED)
                cornerRadius = dp(9).toFloat()
            }
            badgeView.visibility = View.GONE
            row.addView(badgeView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(18)).apply {
                leftMargin = dp(6)
            })

            view.orientation = LinearLayout.VERTICAL
            // Height 0 with weight 1 lets the title row take all the height left above the 3 dp
            // indicator.
            view.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            indicator.setBackgroundColor(Color.WHITE)
            view.addView(indicator, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)))
            view.minimumHeight = dp(48)
            view.setPadding(dp(12), dp(12), dp(12), 0)

            // The title takes clicks too, so a click on either the tab or its text switches pages.
            val listener = View.OnClickListener { onTabClicked(position) }
            view.setOnClickListener(listener)
            titleView.setOnClickListener(listener)
        }

        internal fun highlight(selected: Boolean) {
            titleView.alpha = if (selected) 1f else 0.7f
            // INVISIBLE rather than GONE keeps the indicator's 3 dp, so tab contents do not shift
            // when the selection moves.
            indicator.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }
    }
}
