/*
 * Links dialogs to communities by writing every (dialogId, communityId) pair in a single multi-row
 * INSERT OR IGNORE statement, so rows that break a constraint are skipped; the second update pairs
 * many dialogs with one community.
 */
package com.veldalix.app.storage

import com.veldalix.app.entity.DbDialogCommunity
import java.util.Collections

class DialogCommunityDAOImpl : DAOBase<DbDialogCommunity>(DbDialogCommunity.TABLE_NAME) {
  fun update(dialogCommunityPairs: Collection<Pair<Int, Int>>): Any = measureTime("update") {
    if (dialogCommunityPairs.isEmpty()) return@measureTime Collections.EMPTY_LIST
    val sql = StringBuilder("INSERT OR IGNORE INTO $tableName (dialogId, communityId) VALUES ")
    dialogCommunityPairs.forEach { (dialogId, communityId) -> sql.append("('$dialogId', '$communityId'),") }
    // Cuts at the last comma to drop the trailing separator, e.g. "('1', '2'),('3', '2')," becomes
    // "('1', '2'),('3', '2')".
    sql.setLength(sql.lastIndexOf(','))
    println(sql)
    writableDb.execSQL(sql.toString())
  }

  fun update(dialogsIds: Collection<Int>, communityId: Int) = measureTime("update") {
    update(dialogsIds.map { Pair(it, communityId) })
  }
}
