/*
 * Holds a venue as a tree of Serializable classes: its location, contacts, pictures, and event
 * dates or place opening hours. isEvent and isPlace show which of the last two are set.
 * Hours.today picks the current weekday's Day. Day turns its hour and minute fields into Dates on
 * today's local date, so the current time can be compared with the opening window.
 */
package com.veldalix.app.services.v1

import java.io.Serializable
import java.util.Calendar
import java.util.Date

/**
 * A place or an event sent in chat. Every field has a default, so any may be omitted in JSON.
 */
class Venue constructor(var id: String? = null,
                        var name: String = "",
                        var location: Location = Location(),
                        var contacts: Contacts? = null,
                        var pictures: List<Picture> = arrayListOf(),
                        var event: Event? = null,
                        var place: Place? = null) : Serializable {

    /**
     * event and place are set independently, so both flags can be true or both false.
     */
    val isEvent: Boolean get() = event != null
    val isPlace: Boolean get() = place != null

    class Location constructor(var address: String? = null,
                               var latitude: Double = 0.0,
                               var longitude: Double = 0.0) : Serializable

    class Contacts constructor(var email: String? = null,
                               var phone: String? = null,
                               var website: String? = null) : Serializable

    class Picture constructor(var url: String? = null) : Serializable

    class Event constructor(var dateStart: Date? = null,
                            var dateEnd: Date? = null) : Serializable

    class Place constructor(var hours: Hours = Hours()) : Serializable

    /**
     * Opening hours by weekday; a missing day has no hours.
     */
    class Hours constructor(var monday: Day? = null,
                            var tuesday: Day? = null,
                            var wednesday: Day? = null,
                            var thursday: Day? = null,
                            var friday: Day? = null,
                            var saturday: Day? = null,
                            var sunday: Day? = null) : Serializable {
        /**
         * The entry for the current local weekday.
         */
        val today: Day?
            get() = when (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
                Calendar.MONDAY -> monday
                Calendar.TUESDAY -> tuesday
                Calendar.WEDNESDAY -> wednesday
                Calendar.THURSDAY -> thursday
                Calendar.FRIDAY -> friday
                // Only Sunday reaches else, since Calendar.DAY_OF_WEEK runs from SUNDAY to
                // SATURDAY.
                Calendar.SATURDAY -> saturday
                else -> sunday
            }
    }

    /**
     * Open from fromHours:fromMinutes to toHours:toMinutes, local time.
     */
    class Day constructor(var valid: Boolean? = null,
                          var fromHours: Int = 0,
                          var fromMinutes: Int = 0,
                          var toHours: Int = 0,
                          var toMinutes: Int = 0) : Serializable {
        /**
         * Built anew on each read from the current time, so after midnight the result falls on the
         * new date.
         */
        val todayFrom: Date get() = todayAt(fromHours, fromMinutes)
        /**
         * Both ends use today's date, so for hours 22:00 to 02:00, todayTo comes before todayFrom.
         */
        val todayTo: Date get() = todayAt(toHours, toMinutes)

        /**
         * Seconds and milliseconds are zeroed, so 9:30 gives exactly 09:30:00.000 today. Because
         * Calendar is lenient by default, a value such as 24:00 rolls over to 00:00 of the next
         * day.
         */
        private fun todayAt(hours: Int, minutes: Int): Date = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hours)
            set(Calendar.MINUTE, minutes)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time
    }
}
