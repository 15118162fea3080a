/*
 * Broadcast carrying a BroadcastSendVenueMessage: a venue id plus fallback text.
 */
package com.veldalix.app.message

import vc.rux.kotan.Broadcast

object SEND_MESSAGE_VENUE : Broadcast<BroadcastSendVenueMessage>()
