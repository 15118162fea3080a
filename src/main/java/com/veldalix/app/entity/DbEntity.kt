/*
 * Declares a stored row: its id and its column values.
 */
package com.veldalix.app.entity

import android.content.ContentValues

import java.io.Serializable

interface DbEntity : Serializable {
    val _id: Int
    fun toContentValues(): ContentValues
}
