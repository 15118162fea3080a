/*
 * Keeps hint counters and a last-interaction time in the "attention" preference store, and derives
 * flags from them.
 */
package com.veldalix.app.storage

import com.veldalix.AppBase
import com.veldalix.Constants
import vc.rux.kotan.Preferences

object Attention : Preferences(AppBase.instance, "attention") {

    var venuesShown by IntValue(0)
    var greetSentExplanation by IntValue(0)
    var lastAppInteraction by LongValue(0)
    var shouldShowNearbyDescription by BooleanValue(true)

    /**
     * Turns false once the counter reaches 2.
     */
    val shouldAttractAttentionToVenues: Boolean
        get() = venuesShown < 2

    val shouldShowGreetExplanation: Boolean
        get() = greetSentExplanation < 2

    val shouldNotifyIfUnread: Boolean
        get() {
            // True while the last interaction lies within TIMEOUT_NOTIFY_UNREAD milliseconds of
            // now.
            return lastAppInteraction > System.currentTimeMillis() - Constants.TIMEOUT_NOTIFY_UNREAD
        }
}
