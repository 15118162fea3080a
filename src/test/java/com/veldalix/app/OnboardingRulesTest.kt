/*
 * Checks three rules below the onboarding screens. DynamicConfiguration keeps a minimum and a
 * maximum and asks for a refresh only when its stored day differs from today. InterestsStorage
 * orders interests by weight and looks them up by id. NetworkFacade sends a location only when
 * signed in and skips a repeat of the place it last sent. The location test first resets the
 * facade's fields because they live on a shared object.
 */
package com.veldalix.app

import android.location.Location
import com.veldalix.DynamicConfiguration
import com.veldalix.app.network.NetworkFacade
import com.veldalix.app.services.v1.CommunityTopic
import com.veldalix.app.services.v1.Interest
import com.veldalix.app.services.v1.ResponseConfiguration
import com.veldalix.app.storage.InterestsStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

/** The rules the onboarding jobs rest on: configuration limits, interests order, location sending. */
class OnboardingRulesTest : AppTest() {

    @Test
    fun configurationIsStoredAndNeededAgainOnlyOnAnotherDay() {
        assertTrue(DynamicConfiguration.getNeedUpdate())
        DynamicConfiguration.update(ResponseConfiguration(3, 7))
        assertEquals(3, DynamicConfiguration.minExcuses)
        assertEquals(7, DynamicConfiguration.maxExcuses)
        assertFalse(DynamicConfiguration.getNeedUpdate())

        // The null minimum leaves the stored 3 in place while the maximum moves to 4, so the
        // update goes field by field.
        DynamicConfiguration.update(ResponseConfiguration(null, 4))
        assertEquals(3, DynamicConfiguration.minExcuses)
        assertEquals(4, DynamicConfiguration.maxExcuses)

        @Suppress("DEPRECATION")
        val yesterday = Date(System.currentTimeMillis() - 24 * 3600 * 1000L).let { "${it.date}/${it.month}/${it.year}" }
        DynamicConfiguration.lastUpdate = yesterday
        assertTrue(DynamicConfiguration.getNeedUpdate())
    }

    @Test
    fun interestsAndTopicsAreOrderedByWeight() {
        InterestsStorage.save(InterestsStorage.InterestsCollection(listOf(
            Interest("c", "C", 3.0), Interest("a", "A", 1.0), Interest("maa", "Meet anyone", 0.0), Interest("b", "B", 2.0), Interest("d", "D", 0.5))))
        // Ascending weight gives maa 0.0, d 0.5, a 1.0, b 2.0, c 3.0; `get` returns the stored
        // order rather than the asked order and drops the unknown id.
        assertEquals(listOf("maa", "d", "a", "b", "c"), InterestsStorage.sortedInterests.map { it.id })
        assertEquals(listOf("a", "c"), InterestsStorage.get(listOf("c", "unknown", "a")).map { it.id })

        // Raising a's weight to 5.0 moves it last, so `update` replaces the weight of an id that
        // is already stored.
        InterestsStorage.update(listOf(Interest("a", "A", 5.0)))
        assertEquals(listOf("maa", "d", "b", "c", "a"), InterestsStorage.sortedInterests.map { it.id })
        // CommunityTopic also sorts ascending by weight: b at 1.0 comes before a at 1.5.
        assertEquals(listOf("b", "a"), listOf(CommunityTopic("a", "A", 1.5), CommunityTopic("b", "B", 1.0)).sorted().map { it.id })
    }

    @Test
    fun locationIsSentOnlyWithAuthAndNotTwice() {
        NetworkFacade.lastLocation = null
        NetworkFacade.isSendingLocation = false
        val me = server.addUser("Ann", "Lee")
        fun at(latitude: Double) = Location("network").apply { this.latitude = latitude; longitude = 13.4; time = System.currentTimeMillis() }
        // Waits until the server has a location and the facade's sending flag is cleared, so the
        // next send starts from an idle facade.
        fun sentAndSettled() = waitUntil("sent") { server.user(me.id)!!.location != null && !NetworkFacade.isSendingLocation }

        NetworkFacade.sendLocation(at(52.5))
        // There is no event to wait on when nothing should be sent, so a fixed sleep gives an
        // unwanted send time to show up.
        Thread.sleep(300)
        assertNull(server.user(me.id)!!.location)

        signedInAs(me)
        NetworkFacade.sendLocation(at(52.5))
        sentAndSettled()

        // Clearing the server's copy makes it visible whether the next call sends anything at all.
        server.user(me.id)!!.location = null
        NetworkFacade.sendLocation(at(52.5))   // the same place, a later fix
        Thread.sleep(300)
        assertNull(server.user(me.id)!!.location)

        NetworkFacade.sendLocation(at(52.6))
        sentAndSettled()
        assertEquals(52.6, server.user(me.id)!!.location!!.latitude, 0.0)

        // The zombie send leaves the server with no location, and the wait also checks that the
        // sending flag is down before the next send.
        NetworkFacade.sendZombieLocation()
        waitUntil("zombie flag") { server.user(me.id)!!.location == null && !NetworkFacade.isSendingLocation }
        NetworkFacade.sendLocation(at(52.6)) // the place sent before the flag is sent again
        sentAndSettled()
    }
}
