/*
 * Holds a list of greeting messages in a Cache and picks greetings by interest id. save(list)
 * replaces the whole stored list with the given one, wrapped as GreetMessages.
 */
package com.veldalix.app.storage

import com.veldalix.app.misc.getRandom
import com.veldalix.app.services.v1.GreetMessage

object GreetsStorage : Cache<GreetsStorage.GreetMessages>("greets") {
    override val defaultValue = GreetMessages()
    override val className: Class<GreetMessages> = GreetMessages::class.java

    fun greetsByInterest(interestId: String): List<GreetMessage> = data.filter { it.interestId == interestId }
    /**
     * Returns null when no greeting matches, so getRandom is only called on a non-empty list.
     */
    fun randomGreetByInterest(interestId: String): GreetMessage? = greetsByInterest(interestId).takeIf { it.isNotEmpty() }?.getRandom()
    fun save(list: List<GreetMessage>) = super.save(GreetMessages(list))

    /**
     * Both constructors exist so the list can be built empty for defaultValue or from an existing
     * list in save.
     */
    class GreetMessages : ArrayList<GreetMessage> {
        constructor(list: List<GreetMessage>) : super(list)
        constructor() : super()
    }
}
