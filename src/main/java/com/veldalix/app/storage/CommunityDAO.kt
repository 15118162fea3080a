/*
 * Lazily creates one shared CommunityDAOImpl, with no locking on first access.
 */
package com.veldalix.app.storage

val CommunityDAO by lazy(LazyThreadSafetyMode.NONE) {
  CommunityDAOImpl()
}
