/*
 * Creates one DialogCommunityDAOImpl on first access, without any thread locking.
 */
package com.veldalix.app.storage

val DialogCommunityDAO by lazy(LazyThreadSafetyMode.NONE) {
    DialogCommunityDAOImpl()
}
