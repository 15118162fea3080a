/*
 * Names user roles, each paired with a string id; USER alone has a null id.
 */
package com.veldalix.app.services.v1

enum class UserRoles(val id: String?) {

    USER(null),
    FEEDBACK("feedback"),
    COMMUNITY_SUPPORT("communitySupport"),
    MANAGER("manager")

}
