/*
 * A serializable user base with an id, names and an optional distance that is rounded whenever it
 * is set.
 */
package com.veldalix.app.services.v1

import java.io.Serializable

open class BaseUser(
    val id: String,
    val name: String,
    val surname: String
): Serializable {
    /* rounded: below 500 to 0, below 1000 to hundreds, otherwise to thousands */
    var distance: Int? = null
        set(value) {
            // For example, 499 becomes 0, 750 becomes 700 and 2345 becomes 2000; null stays null.
            field = (value).let field@{
                if (it == null) return@field null
                when {
                    it < 500 ->  0
                    it < 1000 ->  it / 100 * 100
                    else -> it / 1000 * 1000
                }
            }
        }

    constructor(id: String, name: String, surname: String, distance: Int?) : this(
        id,
        name,
        surname
    ) {
        this.distance = distance
    }
}
