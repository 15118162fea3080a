/*
 * Broadcast of PushPeopleAround payloads, sent before any notification decision.
 */
package com.veldalix.app.message

import com.veldalix.app.services.v1.PushPeopleAround

import vc.rux.kotan.Broadcast

object PEOPLE_AROUND : Broadcast<PushPeopleAround>()
