package com.veldalix.app.services.v1

class PushPeopleAround(val people: List<BaseUser>?, val distance: Int?) : PushBase() {
    /**
     * A null list gives an empty list; otherwise the ids keep the order of people.
     */
    val peopleIds: List<String> get() = (people ?: emptyList()).map { item -> item.id }
}
