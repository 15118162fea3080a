package com.veldalix.app.ui.activity

import com.veldalix.app.services.v1.Venue.Event
import com.veldalix.app.storage.Attention
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import vc.rux.kotan.isVisible
import vc.rux.kotan.postDelayed
import vc.rux.kotan.setVisibility

// Shows the events button for a non-empty list and draws attention to it when needed
internal class EventsVisibilityObservable(val initialValue: List<Event>?,
		value: List<Event>?,
		private val activity: UserVerificationActivity
) : ObservableProperty<List<Event>?>(value) {

	/**
	 * A null list is treated as empty, so the button hides. Each change while the button is
	 * visible and attention is wanted schedules another blink.
	 */
	override fun afterChange(property: KProperty<*>, oldValue: List<Event>?, newValue: List<Event>?) {
		// Show button when value isn't empty
		activity.eventsButton.setVisibility(newValue.orEmpty().isEmpty().not())

		if (activity.eventsButton.isVisible() && Attention.shouldAttractAttentionToVenues) {
			// The blink runs 3 seconds after the change, on the button's own queue.
			activity.eventsButton.postDelayed(3_000) { activity.doBlinkVenueButton() }
		}
	}
}
