/*
 * Three actions for history records; because the constant names are lowercase, valueOf needs
 * exactly these spellings.
 */
package com.veldalix.app.services.v1

enum class HistoryRecordAction {
    joinInfo,
    joinCanceled,
    status
}
