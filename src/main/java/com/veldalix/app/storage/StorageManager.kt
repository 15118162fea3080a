/*
 * Keeps locally stored dialogs, messages, profiles and communities in step with network responses
 * and serves them back to the UI. Each network page enters through afterDialogsData: the first
 * page clears old dialogs, then profiles, last messages and dialogs are written, and community
 * pages also link their dialogs to the community. Reads go through getDialogs, which attaches each
 * dialog's profile and last message in a background Task. Most operations run inside measureTime,
 * which logs their duration in milliseconds.
 */
package com.veldalix.app.storage

import android.util.Log

import bolts.Task

import com.veldalix.app.entity.DbDialog
import com.veldalix.app.entity.DbMessage
import com.veldalix.app.services.v1.CommunityEntity
import com.veldalix.app.services.v1.ResponseAllData
import com.veldalix.app.services.v1.SimpleDialogItem

object StorageManager {

    val TAG = this.javaClass.simpleName

    //reset unreadCount in dialog and in UnreadStorage
    fun resetDialogUnreadCount(dialog: DbDialog) {
        Log.d(TAG, "resetDialogUnreadCount called for ${dialog.dialogId}")
        // A null dialogId is passed as an empty string rather than skipped.
        dialogDAO.resetUnreadCount(dialog.dialogId ?: "")
        UnreadStorage.reset(dialog.companionId)
    }

    fun ignoreUser(userId: String) {
        // The companion's dialog is deleted before the profile; a matching dialog with a null
        // dialogId throws here.
        dialogDAO.findByCompanionId(userId)?.let {
            dialogDAO.deleteById(it.dialogId!!)
        }
        ProfileDAO.deleteById(userId)
    }

    /**
     * load dialogs with their profiles and last messages in background
     * @param communityId if null then GLOBAL dialogs
     */
    fun getDialogs(communityId: String? = null): Task<List<DbDialog>> {
        return Task.callInBackground {
            measureTime("getDialogs") {
                val dialogs = if (communityId == null) {
                    dialogDAO.getGlobalDialogs()
                } else {
                    val communityEntDb = CommunityDAO.findByRemoteId(communityId)
                    // An unknown community yields an empty list rather than an error.
                    if (communityEntDb == null) ArrayList<DbDialog>() else dialogDAO.getCommunityDialogs(communityEntDb._id)
                }

                //find profiles and messages by ids
                val profileIds = dialogs.map { it.companionId }
                // Profiles and messages are fetched in two batch queries instead of one per
                // dialog; with duplicate keys, toMap keeps the last entry.
                val profileMap = ProfileDAO.findByRemoteIds(profileIds).map { it.userId to it }.toMap()
                val messageMap = messageDAO.getByIds(dialogs.map { it.lastMessageId }).map { it.messageId to it }.toMap()

                //mount references
                dialogs.forEach {
                    // Lookup uses the string id because messageMap is keyed by messageId; a dialog
                    // whose message is not found gets a null lastMessage.
                    val message = messageMap.get(it.lastMessageStringId)
                    it.lastMessage = message
                    it.user = profileMap[it.companionId]
                }

                //return mounted dialogs
                return@measureTime dialogs
            }
        }
    }

    /**
     * delete dialogs from db.
     * call it before update after fetch from internet
     */
    fun deleteDialogs(communityId: String? = null): Task<Any> {
        return Task.callInBackground {
            measureTime("deleteDialogs") {
                if (communityId == null) {
                    dialogDAO.deleteGlobalDialogs()
                } else {
                    CommunityDAO.findByRemoteId(communityId)?.let {
                        dialogDAO.deleteCommunityDialogs(it._id)
                    }
                    // Unit gives this branch a value even when the community is not found, so both
                    // branches of the if produce a result for Task<Any>.
                    Unit
                }
            }
        }
    }

    /**
     * Runs f on the calling thread and returns its result unchanged; if f throws, nothing is
     * logged.
     */
    fun <T> measureTime(operationName: String, f: () -> T): T {
        val start = System.currentTimeMillis()
        val value = f()
        Log.d(TAG, "Time measurement for $operationName: ${System.currentTimeMillis() - start}ms")
        return value
    }

    //trigger after dialogs fetched
    fun afterDialogsData(allData: ResponseAllData, communityId: String? = null) {
        measureTime("afterDialogsData") {
            // Only page 1 clears stored dialogs, so later pages add to the list instead of
            // replacing it.
            if (allData.currentPageNo == 1) {
                // waitForCompletion blocks until the background delete finishes, so the delete
                // cannot remove rows written by the update below.
                deleteDialogs(communityId).waitForCompletion() //remove old data
            }
            updateDialogsFromNetwork(allData.dialogs) // add current run

            if (communityId == null) {
                afterAllDataGlobal(allData)
            } else {
                afterAllDataCommunity(allData.dialogs, communityId)
            }
        }
    }

    private fun afterAllDataGlobal(allData: ResponseAllData) {
    }

    /**
     * add dialogs to community
     */
    private fun afterAllDataCommunity(dialogs: List<SimpleDialogItem>, communityId: String) {

        //1) add/update dialogs to given community
        CommunityDAO.findByRemoteId(communityId)?.let {
            // Links use the local row id, not the remote community id.
            val dbCommunityId = it._id

            //link all given dialogs to the community
            val dialogDbIds = dialogDAO.findIdsByRemoteIds(dialogs.map { it.id })
            // Only dialogs already stored by updateDialogsFromNetwork get local ids, so linking
            // must run after that step.
            DialogCommunityDAO.update(dialogDbIds, dbCommunityId)
        }

    }

    fun afterCommunityList(communities: List<CommunityEntity>) {
        CommunityDAO.update(communities)
    }

    /**
     * full update dialog list from network model
     */
    private fun updateDialogsFromNetwork(dialogs: List<SimpleDialogItem>) {
        measureTime("updateDialogsFromNetwork") {
            //1) update all dialog user profiles
            ProfileDAO.update(dialogs.mapNotNull { it.userProfile })

            //2) update messages
            //convert last messages of network dialogs to db messages
            val messages = dialogs.map { it.lastMessage }.map { DbMessage(it) }
            messageDAO.insertNew(messages) //update messages
            // Messages are read back after insertion so dialogDAO.update receives stored rows
            // keyed by messageId.
            val messageMap = messageDAO.getByMessageIds(messages.map { it.messageId }).map { it.messageId to it }.toMap()

            //3) update dialogs
            //map dialogs to messages
            val dbDialogs = dialogs.map { DbDialog(it) }
            dialogDAO.update(messageMap, dbDialogs)
        }
    }

    fun onNewMessage(msg: DbMessage): Task<Unit> {
        return Task.callInBackground {
            measureTime("onNewMessage") {
                messageDAO.insertNew(msg)
                // The stored copy is re-read to get its local _id for the dialog's lastMessageId.
                val message = messageDAO.getOneById(msg.messageId ?: "")
                val dialog = dialogDAO.findByRemoteId(msg.dialogId ?: "")
                // If the message or dialog cannot be found, the dialog is left unchanged.
                if (message == null || dialog == null) return@measureTime

                //update caller dialog fields
                dialog.lastMessageId = message._id
                dialog.lastMessageStringId = message.messageId
                dialog.lastUpdate = message.timestamp
                // Each new message raises the unread count by one; resetDialogUnreadCount sets it
                // back.
                dialog.unreadCount += 1

                //update in storage
                dialogDAO.update(hashMapOf(message.messageId to message), listOf(dialog))
            }
        }
    }

    fun afterGlobalMembersData(respMembers: ResponseAllData, communityId: String? = null) {
        measureTime("afterGlobalMembersData") {
            // Only the user profiles from the response are stored.
            ProfileDAO.update(respMembers.users)
        }
    }

}
