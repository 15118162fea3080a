/*
 * Keeps interests in a Cache-backed map keyed by interest id. update merges new interests into the
 * map, and lookups resolve ids to names or Interest objects.
 */
package com.veldalix.app.storage

import com.veldalix.app.misc.or
import com.veldalix.app.services.v1.Interest
import java.util.Collections

object InterestsStorage : Cache<InterestsStorage.InterestsCollection>("interests") {
    override val className = InterestsCollection::class.java
    override val defaultValue = InterestsCollection()

    val haveData get() = data.isNotEmpty()
    /**
     * sorted() needs Interest to be Comparable, so the order comes from Interest's own comparison.
     */
    val sortedInterests get() = data.values.sorted()

    private fun replace(interests: List<Interest>) {
        super.save(InterestsCollection(interests))
    }

    class InterestsCollection : HashMap<String, Interest> {
        constructor()
        constructor(interests: Collection<Interest>) : this() {
            interests.forEach { put(it.id, it) }
        }
    }

    /**
     * Merges rather than replaces: a new id is added, the same id is overwritten, and other
     * entries stay. The whole map is then saved.
     */
    fun update(interests: List<Interest>) {
        interests.forEach { data[it.id] = it }
        save(data)
    }

    /**
     * Unknown ids return the id itself, so id2name("x") gives "x" when "x" is absent.
     */
    fun id2name(id: String): String {
        return data[id]?.name ?: id
    }

    // Unknown ids fall back to an interest named after its id
    fun get(id: String): Interest = data[id].or { Interest(id, id) }

    // Known interests among the given ids, sorted; unknown ids are skipped
    fun get(srcIds: Iterable<String>?): List<Interest> =
        srcIds.or { Collections.EMPTY_LIST }
            .filter { data.containsKey(it) }
            .map { data[it]!! }
            .sorted()
}
