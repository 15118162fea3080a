/*
 * Tests, below the UI, the pieces the main screen lists are built from: DialogAdapter filtering
 * and unread totals, PeopleAdapter paging, the two paged network facades, and the dialog, message
 * and profile tables joined by StorageManager.getDialogs. The facade tests reach the test server
 * with a token for a signed-in user and a faked last known location, and read results only through
 * each facade's observable, so one request must finish before the next page is asked for. The
 * storage test builds messages first, then dialogs pointing at them by message id, then community
 * links, and tears them down by group.
 */
package com.veldalix.app.main

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.veldalix.Configuration
import com.veldalix.app.AppTest
import com.veldalix.app.entity.DbDialog
import com.veldalix.app.entity.DbMessage
import com.veldalix.app.network.AllDataFacadeBase
import com.veldalix.app.network.DialogsDataFacade
import com.veldalix.app.network.MembersDataFacade
import com.veldalix.app.services.v1.BasicProfile
import com.veldalix.app.services.v1.ResponseAllData
import com.veldalix.app.services.v1.SimpleDialogItem
import com.veldalix.app.services.v1.UserMessage
import com.veldalix.app.storage.DialogCommunityDAO
import com.veldalix.app.storage.MyProfile
import com.veldalix.app.storage.ProfileDAO
import com.veldalix.app.storage.StorageManager
import com.veldalix.app.storage.dialogDAO
import com.veldalix.app.storage.messageDAO
import com.veldalix.app.ui.adapter.DialogAdapter
import com.veldalix.app.ui.adapter.PeopleAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** The rules the main screen rests on: the dialogs filter and unread count, paging, stored dialogs. */
class MainScreenRulesTest : AppTest() {
    /**
     * The Robolectric application, used as context for the adapters and the location service.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun profile(id: String, name: String = id) = BasicProfile(id, name, "S", null, null, listOf("maa"), null, 0, null)
    private fun message(id: String, from: String, time: Long, text: String = "text $id") = UserMessage(id, from, "d-$from", "me", Date(time), text = text)
    /**
     * Each dialog's id is d-<name>, and its last message comes from that name at time 1 ms.
     */
    private fun dialog(name: String, unread: Int) = SimpleDialogItem(profile(name), "d-$name", message("m-$name", name, 1), unreadCount = unread)

    @Test
    fun dialogAdapterFiltersByNameAndCountsAllUnread() {
        val a = DialogAdapter(app)
        // appendAll with page 1 fills the list from scratch.
        a.appendAll(1, 2, listOf(dialog("Anna", 2), dialog("Hanna", 0), dialog("Ben", 1)))
        // The filter is applied later, hence the wait, and ignores case: ANN keeps Anna and Hanna,
        // so two rows show.
        a.filter.filter("ANN")
        waitUntil("filter") { a.itemCount == 2 }
        assertEquals(3, a.getUnreadCount()) // the hidden rows count too
        a.appendAll(2, 2, listOf(dialog("Carl", 4))) // a later page appends and shows every row
        assertEquals(4, a.itemCount)
        // 2 + 0 + 1 + 4 unread across all four dialogs.
        assertEquals(7, a.getUnreadCount())
        // A blank query shows every row again.
        a.filter.filter(" ")
        waitUntil("blank query") { a.itemCount == 4 }
        a.appendAll(1, 1, listOf(dialog("Dora", 0))) // page 1 starts over
        assertEquals(listOf("Dora"), a.fullList.map { it.userProfile!!.name })
        // After the restart only Dora's 0 unread remain.
        assertEquals(0, a.getUnreadCount())
    }

    /**
     * Fetches pages 1 and 2 of a facade and returns them in order, failing on any answer that
     * carries an error.
     */
    private fun pages(facade: AllDataFacadeBase): List<ResponseAllData> {
        val got = ArrayList<ResponseAllData>()
        val observer: (ResponseAllData?, Exception?) -> Unit = { d, e -> assertNull(e); got.add(d!!) }
        facade.observable.addObserver(observer)
        facade.request(1); facade.request(1) // the second call comes while the first runs and is dropped
        // Waiting for the in-progress flag to clear as well keeps the page 2 request below from
        // being dropped the same way.
        waitUntil("page 1") { got.size == 1 && !facade.allDataQueryInProgress }
        facade.request(2)
        waitUntil("page 2") { got.size == 2 && !facade.allDataQueryInProgress }
        facade.observable.deleteObserver(observer)
        assertEquals(listOf(1, 2), got.map { it.currentPageNo })
        return got
    }

    @Test
    fun facadesLoadOnePageAtATimeAndListsAppendLaterPages() {
        val me = server.addUser("Anna", "Berg", 52.52, 13.405)
        Configuration.appToken = server.issueToken(me.id)
        // 23 other users, each 0.001 degrees north of the last, each send a message to the
        // signed-in user, so they show up both as people nearby and as dialogs.
        repeat(23) { server.sendMessage(server.addUser("P$it", "S", 52.52 + it * 0.001, 13.405).id, me.id, "hi $it") }
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Both providers report the signed-in user's own point, whichever one the members facade
        // reads.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach {
            lm.setLastKnownLocation(it, Location(it).apply { latitude = 52.52; longitude = 13.405 })
        }

        val members = pages(MembersDataFacade)
        val people = PeopleAdapter(app)
        // P20 comes here with page 1 and again with page 2, yet the list keeps it once.
        people.appendAll(1, 2, members[0].users + members[1].users.take(1)) // a repeat is kept once
        people.appendAll(2, 2, members[1].users)
        assertEquals((0 until 23).map { "P$it" }, people.items.map { it.name })
        // Page 1 again clears the list, leaving just the three users given.
        people.appendAll(1, 2, members[1].users)
        assertEquals(listOf("P20", "P21", "P22"), people.items.map { it.name })

        val dialogs = pages(DialogsDataFacade)
        // Dialogs come newest message first, so the last sender P22 leads.
        assertEquals((22 downTo 0).map { "P$it" }, dialogs.flatMap { it.dialogs }.map { it.userProfile!!.name })

        // a failed page is told to the observers once
        server.stop()
        val errors = ArrayList<Exception?>()
        val observer: (ResponseAllData?, Exception?) -> Unit = { _, e -> errors.add(e) }
        DialogsDataFacade.observable.addObserver(observer)
        DialogsDataFacade.request(1)
        waitUntil("failed page") { errors.isNotEmpty() }
        // The pause and idle give a second, late error report time to arrive before the count is
        // checked.
        Thread.sleep(300); idle()
        DialogsDataFacade.observable.deleteObserver(observer)
        assertEquals(1, errors.size)
    }

    @Test
    fun storedDialogsJoinTheirProfilesAndLastMessages() {
        MyProfile.save(profile("me", "Anna"))
        ProfileDAO.update(listOf(profile("a", "Ann"), profile("b", "Bob")))
        // m3 is sent by me, and setting userId2 to a makes a its companion.
        messageDAO.insertNew(listOf(DbMessage(message("m1", "a", 1000)), DbMessage(message("m2", "b", 3000, "new")),
            DbMessage(message("m3", "me", 2000, "mine").apply { userId2 = "a" })))
        val first = messageDAO.getOneById("m1")!!
        messageDAO.insertNew(DbMessage(message("m1", "a", 1000, "old"))) // same message id: updated in place
        assertEquals(3, messageDAO.count())
        // getByIds skips the unknown local id 999.
        assertEquals(listOf("old"), messageDAO.getByIds(listOf(first._id, 999)).map { it.text })
        assertEquals(listOf("m1", "m3"), messageDAO.list("a").map { it.messageId }) // oldest first

        // dialogDAO.update looks up each dialog's last message in this map by message id.
        val stored = messageDAO.getByMessageIds(listOf("m1", "m2", "m3")).associateBy { it.messageId }
        // d1 and d3 both belong to companion a, with d3 updated later.
        dialogDAO.update(stored, listOf(DbDialog("a", 0, "m1", 2, Date(1000), "d1"), DbDialog("b", 0, "m2", 0, Date(3000), "d2"),
            DbDialog("a", 0, "m3", 0, Date(2000), "d3")))
        dialogDAO.update(stored, listOf(DbDialog("a", 0, "m1", 5, Date(1000), "d1"))) // same dialog id: updated in place
        assertEquals(3, dialogDAO.count())
        assertEquals("d3", dialogDAO.findByCompanionId("a")!!.dialogId)
        val dialogs = StorageManager.getDialogs().apply { waitForCompletion() }.result
        assertEquals(listOf("d2", "d3", "d1"), dialogs.map { it.dialogId }) // newest first
        // Each dialog carries its companion's profile and its last message; d1's text shows the
        // in-place update to old.
        assertEquals(listOf("Bob", "Ann", "Ann"), dialogs.map { it.user!!.displayName })
        assertEquals(listOf("new", "mine", "old"), dialogs.map { it.lastMessage!!.text })
        assertEquals(5, dialogs[2].unreadCount)
        ProfileDAO.update(BasicProfile("n", "Nia", "S", null, null, null, null, 0, null)) // no interests: none read back
        assertEquals(listOf<String>(), ProfileDAO.findByRemoteId("n")!!.toBasicProfile().interests)
        // Resetting clears the 5 unread set on d1 above.
        dialogDAO.resetUnreadCount("d1")
        assertEquals(0, dialogDAO.findByRemoteId("d1")!!.unreadCount)

        // Links d2 and d3 to community 7; the unknown id nope yields no row id.
        DialogCommunityDAO.update(dialogDAO.findIdsByRemoteIds(listOf("d2", "d3", "nope")), 7)
        // Global dialogs are those with no community link.
        assertEquals(listOf("d1"), dialogDAO.getGlobalDialogs().map { it.dialogId })
        assertEquals(listOf("d2", "d3"), dialogDAO.getCommunityDialogs(7).map { it.dialogId })
        assertEquals(emptyList<DbDialog>(), StorageManager.getDialogs("unknown community").apply { waitForCompletion() }.result)
        // Deleting global dialogs leaves the two community ones, which then go with their
        // community.
        dialogDAO.deleteGlobalDialogs()
        assertEquals(2, dialogDAO.count())
        dialogDAO.deleteCommunityDialogs(7)
        assertEquals(0, dialogDAO.count())
    }
}
