/*
 * Broadcast of PushPersonNearby payloads, sent for every nearby-person push.
 */
package com.veldalix.app.message

import com.veldalix.app.services.v1.PushPersonNearby

import vc.rux.kotan.Broadcast

object PERSON_NEARBY : Broadcast<PushPersonNearby>()
