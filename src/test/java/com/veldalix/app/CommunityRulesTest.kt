/*
 * Checks two storage rules through the `CommunityDAO` and `StorageManager` objects. Community rows
 * are upserted by remote id and can be found by remote id, by manager id or by a list of ids.
 * Dialog pages are stored per community, where page 1 replaces what is stored and later pages add
 * to it. Each test writes through the storage API and then reads back, so the order of the writes
 * inside a test decides what the assertions see. The `count()` check assumes the table holds no
 * other rows when the test starts.
 */
package com.veldalix.app

import com.veldalix.app.services.v1.BasicProfile
import com.veldalix.app.services.v1.CommunityEntity
import com.veldalix.app.services.v1.ResponseAllData
import com.veldalix.app.services.v1.SimpleDialogItem
import com.veldalix.app.services.v1.UserMessage
import com.veldalix.app.storage.CommunityDAO
import com.veldalix.app.storage.StorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Date

/** The rules the community jobs rest on: the community table, community dialogs storage. */
class CommunityRulesTest : AppTest() {

    /**
     * Sets both status and state to `state`, and the manager id defaults to "m-" plus the id, so
     * `community("c2", …)` gets manager "m-c2", which the manager lookup below depends on.
     */
    private fun community(id: String, state: String, managerId: String = "m-$id") =
        CommunityEntity(id = id, name = "Community $id", managerId = managerId, status = state, state = state)

    @Test
    fun communityDaoUpdatesAndLooksUpByIdAndManager() {
        CommunityDAO.update(listOf(community("c1", "none"), community("c2", "pending")))
        // The `!!` makes a missing row fail the test with a NullPointerException rather than an
        // assertion message.
        val first = CommunityDAO.findByRemoteId("c1")!!
        assertEquals(listOf("Community c1", "none", "m-c1"), listOf(first.name, first.status, first.managerId))
        assertEquals("c2", CommunityDAO.findByManagerId("m-c2")!!.communityId)
        // A second update changes the row in place: same local id, new state, no duplicate.
        CommunityDAO.update(listOf(community("c1", "joined")))
        assertEquals(first._id, CommunityDAO.findByRemoteId("c1")!!._id)
        assertEquals("joined", CommunityDAO.findByRemoteId("c1")!!.status)
        assertEquals(2, CommunityDAO.count())
        // "c9" was never stored, so a lookup by a list drops unknown ids instead of failing; the
        // result is compared as a set because the order of returned rows is not asserted.
        assertEquals(setOf("c1", "c2"), CommunityDAO.findByRemoteIds(listOf("c1", "c2", "c9")).map { it.communityId }.toSet())
        assertNull(CommunityDAO.findByRemoteId("c9"))
        assertNull(CommunityDAO.findByManagerId("nobody"))
    }

    /**
     * The companion id is the dialog's key, and its id is "d-" plus it; `n` sets both the unread
     * count and the last message date (n million ms after the epoch), so a larger `n` is a newer
     * dialog, and the reads below come back in descending `n`.
     */
    private fun dialog(with: String, n: Int) = SimpleDialogItem(
        userProfile = BasicProfile(with, "Name $with", "S", null, null, listOf("maa"), null, 0, null),
        id = "d-$with", userIds = listOf("me", with), unreadCount = n,
        lastMessage = UserMessage("m-$with-$n", with, "d-$with", "me", Date(1_000_000L * n), text = "text $n"))

    /**
     * Every page reports two pages in total; only the page number varies, and whether it is 1 is
     * what decides between replacing and appending.
     */
    private fun page(no: Int, vararg dialogs: SimpleDialogItem) = ResponseAllData(totalPages = 2, currentPageNo = no, dialogs = dialogs.toList())

    /**
     * `getDialogs` returns a task; waiting for it on the test thread before reading `result` gives
     * a settled list, reduced to companion id, display name and message text; a null community id
     * reads the global dialogs.
     */
    private fun stored(communityId: String?) = StorageManager.getDialogs(communityId).apply { waitForCompletion() }.result
        .map { Triple(it.companionId, it.user?.displayName, it.lastMessage?.text) }

    @Test
    fun afterDialogsDataForCommunity() {
        CommunityDAO.update(listOf(community("c1", "joined")))
        // No community id, so this dialog goes to the global list that the community's reads must
        // never include.
        StorageManager.afterDialogsData(page(1, dialog("g", 1)))
        StorageManager.afterDialogsData(page(1, dialog("a", 2), dialog("b", 3)), "c1")
        assertEquals(listOf(Triple("b", "Name b", "text 3"), Triple("a", "Name a", "text 2")), stored("c1"))
        // A later page adds; the community's dialogs stay apart from the global ones.
        StorageManager.afterDialogsData(page(2, dialog("c", 4)), "c1")
        assertEquals(listOf("c", "b", "a"), stored("c1").map { it.first })
        assertEquals(listOf("g"), stored(null).map { it.first })
        // A first page again replaces the community's dialogs.
        StorageManager.afterDialogsData(page(1, dialog("d", 5)), "c1")
        assertEquals(listOf(Triple("d", "Name d", "text 5")), stored("c1"))
        assertEquals(listOf("g"), stored(null).map { it.first })
    }
}
