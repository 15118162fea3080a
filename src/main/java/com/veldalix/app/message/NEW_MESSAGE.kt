/*
 * Broadcast of UserMessage; MessageDispatcher sends each pushed message on it.
 */
package com.veldalix.app.message

import com.veldalix.app.services.v1.UserMessage

import vc.rux.kotan.Broadcast

object NEW_MESSAGE : Broadcast<UserMessage>()
