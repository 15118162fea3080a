/*
 * Push payload that carries one BasicProfile and adds no fields of its own.
 */
package com.veldalix.app.services.v1

class PushPersonNearby(val person: BasicProfile) : PushBase()
