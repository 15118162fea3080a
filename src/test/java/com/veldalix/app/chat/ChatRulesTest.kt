/*
 * Checks the storage and model rules the chat screens depend on, using the database and singletons
 * inherited through AppTest. A UserMessage becomes a DbMessage, which works out companion and
 * direction from the saved own profile, and is then stored through messageDAO, where the message
 * id is the key for both rows and equality. Drafts live in PendingMessages and distances are
 * rounded inside BaseUser. StorageManager.onNewMessage both stores a message and moves its stored
 * dialog forward.
 */
package com.veldalix.app.chat

import com.veldalix.app.AppTest
import com.veldalix.app.entity.*
import com.veldalix.app.services.v1.*
import com.veldalix.app.storage.*
import org.junit.Assert.*
import org.junit.Test
import java.util.Date

/** The rules the chats rest on: message rows, drafts, distances, a dialog's last message. */
class ChatRulesTest : AppTest() {
    /**
     * Fixed send time shared by the messages below, so stored timestamps can be compared exactly.
     */
    private val t = Date(1_700_000_000_000)

    /**
     * Every message lands in dialog d1 and community c1 with text "text <id>"; a venue id makes it
     * type 2, otherwise type 1, which the row checks below rely on.
     */
    private fun msg(id: String, from: String, to: String, at: Date = t, venueId: String? = null, status: String? = null) =
        UserMessage(id, from, "d1", to, at, venueId, if (venueId != null) 2 else 1, "text $id", "c1", status)

    @Test
    fun messagesAreStoredFromUserMessagesOneRowPerIdAndListedOldestFirst() {
        // The saved own profile id me lets a DbMessage tell an outgoing message, whose companion
        // is the recipient, from an incoming one, whose companion is the sender.
        MyProfile.save(BasicProfile("me", "Anna", "Berg", null, null, listOf("maa"), null, 0, null))
        val mine = DbMessage(msg("m2", "me", "bob", Date(t.time + 1000)))
        messageDAO.insertNew(listOf(mine, DbMessage(msg("m1", "bob", "me", venueId = "v-cafe", status = "joined")), DbMessage(msg("m9", "eve", "me"))))
        assertEquals(listOf("bob", true), listOf(mine.companionId, mine.outgoing))

        val row = messageDAO.getOneById("m1")!!
        assertEquals(listOf("m1", "bob", false, t, "text m1", 2, "v-cafe", "c1", "d1", "joined"), listOf(row.messageId, row.companionId,
            row.outgoing, row.timestamp, row.text, row.type, row.venueId, row.communityId, row.dialogId, row.extra?.communityStatus))
        // m2 carries no status, so no extra is stored for it.
        assertNull(messageDAO.getOneById("m2")!!.extra)

        // A second insert with message id m1 updates that row in place: the count stays three, the
        // local _id is kept and only the text changes.
        messageDAO.insertNew(DbMessage("m1", "bob", false, t, text = "edited"))
        assertEquals(3, messageDAO.count())
        assertEquals(row._id, messageDAO.getOneById("m1")!!._id)
        // list(companion) gives only bob's messages, m1 at t before m2 at t + 1 s; eve's m9 is
        // left out.
        assertEquals(listOf("edited", "text m2"), messageDAO.list("bob").map { it.text })
        // one message id is one message in a set too
        assertEquals(1, hashSetOf(row, messageDAO.getOneById("m1")!!, DbMessage("m1", "bob", false, t)).size)
        assertEquals(1, hashSetOf(msg("m1", "bob", "me"), msg("m1", "bob", "me").copy(text = "edited")).size)
    }

    @Test
    fun pendingMessagesKeepOneDraftPerUserUntilPulled() {
        PendingMessages.set("bob", "See you")
        PendingMessages.set("eve", "Hi")
        // pull hands back the draft and clears it, so a second pull gives an empty string; get
        // reads without clearing.
        assertEquals(listOf("See you", "", "Hi"), listOf(PendingMessages.pull("bob"), PendingMessages.pull("bob"), PendingMessages.get("eve")))
        PendingMessages.reset("eve")
        assertEquals("", PendingMessages.get("eve"))
    }

    @Test
    fun distanceIsRoundedDownToZeroHundredsOrThousands() {
        // Below 500, negatives included, gives 0; up to 999 rounds down to hundreds (750 to 700);
        // from 1000 rounds down to thousands (2499 to 2000, 15600 to 15000); null stays null.
        assertEquals(listOf(null, 0, 0, 500, 700, 900, 1000, 2000, 15_000),
            listOf(null, -5, 499, 500, 750, 999, 1000, 2499, 15_600).map { BaseUser("u", "A", "B", it).distance })
        // The setter rounds the same way as the constructor.
        assertEquals(700, BaseUser("u", "A", "B").apply { distance = 789 }.distance)
    }

    @Test
    fun onNewMessageUpdatesItsDialogsLastMessageAndUnreadCount() {
        messageDAO.insertNew(DbMessage(msg("m1", "bob", "me")))
        // Seeds dialog d1 for bob with m1 as its last message and one unread.
        dialogDAO.update(mapOf("m1" to messageDAO.getOneById("m1")!!), listOf(DbDialog("bob", lastMessageStringId = "m1", unreadCount = 1, lastUpdate = t, dialogId = "d1")))

        val later = Date(t.time + 60_000)
        // onNewMessage returns a task, and waiting on it lets the asserts see the result: last
        // message m2 by string and local id, update time taken from the message, unread up from 1
        // to 2.
        StorageManager.onNewMessage(DbMessage(msg("m2", "bob", "me", later))).waitForCompletion()
        val dialog = dialogDAO.findByRemoteId("d1")!!
        assertEquals(listOf("m2", messageDAO.getOneById("m2")!!._id, later, 2),
            listOf(dialog.lastMessageStringId, dialog.lastMessageId, dialog.lastUpdate, dialog.unreadCount))

        // a message of a dialog not stored is kept, and no dialog appears
        StorageManager.onNewMessage(DbMessage(UserMessage("m3", "eve", "d9", "me", later))).waitForCompletion()
        assertEquals("eve", messageDAO.getOneById("m3")!!.companionId)
        assertNull(dialogDAO.findByRemoteId("d9"))
    }
}
