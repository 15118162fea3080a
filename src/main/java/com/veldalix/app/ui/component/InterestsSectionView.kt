/*
 * A FlowLayout that inflates a titled section and fills its inner container with TagView children,
 * one per interest. Interests are added either as objects or as ids, and ids are looked up through
 * InterestsStorage. Each tag gets the plus flag passed with the call, or the section-wide isPlus
 * default when none is passed. Clicks on any tag forward that interest's id to one replaceable
 * callback. The query methods read the container's children back as TagView, so the container must
 * hold only tags.
 */
package com.veldalix.app.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import com.veldalix.app.R
import com.veldalix.app.hzqtc.flowlayout.FlowLayout
import com.veldalix.app.services.v1.Interest
import com.veldalix.app.storage.InterestsStorage

import vc.rux.kotan.LazyView
import vc.rux.kotan.onClick
import vc.rux.kotan.setVisibility

class InterestsSectionView : FlowLayout {
	
	constructor(context: Context) : super(context) {
		init()
	}
	
	constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
		init()
	}
	
	/**
	 * The three-argument constructor runs init() first, so the title view exists by the time the
	 * styled attributes are applied.
	 */
	constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0) {
		val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.InterestsSectionView, 0, 0)
		try {
			typedArray.getString(R.styleable.InterestsSectionView_sectionTitle)?.let { setTitle(it) }
			// The hasValue check leaves isPlus null when the attribute is absent, because
			// getBoolean would otherwise turn that case into false.
			typedArray.takeIf { it.hasValue(R.styleable.InterestsSectionView_showPlus) }?.getBoolean(R.styleable.InterestsSectionView_showPlus, false)?.let {
				isPlus = it
			}
		} finally {
			typedArray.recycle()
		}
	}
	
	val interestsContainer: FlowLayout by LazyView(R.id.interestsViewItems)
	/**
	 * Each child is cast to TagView, so any other kind of child would throw ClassCastException.
	 */
	fun getInterests(): Array<TagView> = Array(interestsContainer.childCount, { i -> interestsContainer.getChildAt(i) as TagView })
	fun getInterestIds(): List<String> = getInterests().map { it.id }
	fun getInterestCount(): Int = interestsContainer.childCount
	/**
	 * A tag whose isPlus is null counts as not selected.
	 */
	fun getSelectedInterests(): List<TagView> = getInterests().filter { it.isPlus ?: false }
	
	val titleView: TextView by LazyView(R.id.interestsViewTitle)
	
	fun init() {
		View.inflate(context, R.layout.interests_view, this)
		if (isInEditMode) {
			addInterests(arrayListOf("Some", "Excuses", "For Demo", "In IDE"), true)
		}
	}
	
	fun setTitle(s: CharSequence?): InterestsSectionView {
		titleView.text = s
		// The title is hidden when the text is null or empty.
		titleView.setVisibility(s != null && s.isNotEmpty())
		return this
	}
	
	/**
	 * Unlike the CharSequence overload, this one leaves the title's visibility unchanged.
	 */
	fun setTitle(s: Int): InterestsSectionView {
		titleView.setText(s)
		return this
	}
	
	/**
	 * This default is read only when tags are added, so changing it does not update tags that
	 * already exist.
	 */
	var isPlus: Boolean? = null
	
	fun addInterest(interest: Interest, plus: Boolean? = null): TagView {
		// For example, plus = null with isPlus = true gives true, while plus = false overrides the
		// default to false.
		val v = TagView(context, interest, plus ?: isPlus)
		// The callback property is read at click time, so a callback registered after the tags
		// were added still receives their clicks.
		v.onClick { onInterestClick(interest.id) }
		interestsContainer.addView(v)
		return v
	}
	
	fun addInterest(interestId: String, plus: Boolean? = null): TagView {
		return addInterest(InterestsStorage.get(interestId), plus)
	}
	
	fun addInterests(interestsIds: List<String>, plus: Boolean? = null) {
		interestsIds.forEach { addInterest(it, plus) }
	}
	
	fun removeAll() {
		interestsContainer.removeAllViews()
	}
	
	fun replaceAllInterests(interests: List<String>, plus: Boolean? = null) {
		removeAll()
		addInterests(interests, plus)
	}
	
	private var onInterestClick: (id: String) -> Unit = {}
	
	fun onInterestClick(cb: (id: String) -> Unit) {
		onInterestClick = cb
	}
	
	/**
	 * If ids repeat, only the first matching tag is returned.
	 */
	fun getInterestById(interestId: String): TagView? {
		return getInterests().firstOrNull {
			it.id == interestId
		}
	}
	
	fun removeInterestById(interestId: String) {
		interestsContainer.removeView(getInterestById(interestId))
	}
	
}
