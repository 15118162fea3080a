/*
 * Gives one shared ProfileDAOImpl, built on first access and reused afterwards.
 */
package com.veldalix.app.storage

val ProfileDAO by lazy { ProfileDAOImpl() }
