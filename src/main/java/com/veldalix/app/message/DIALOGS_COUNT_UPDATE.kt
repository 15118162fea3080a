/*
 * Broadcast with an Int payload, declared as one shared object.
 */
package com.veldalix.app.message

import vc.rux.kotan.Broadcast

object DIALOGS_COUNT_UPDATE : Broadcast<Int>()
