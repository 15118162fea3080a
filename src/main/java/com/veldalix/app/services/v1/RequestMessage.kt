package com.veldalix.app.services.v1

data class RequestMessage(
        var recipientId: String? = null,
        var text: String? = null,
        var type: Int? = MessageTypes.TEXT,
        // Venue id
        val venueId: String? = null,
        var communityId: String? = null,
        var communityStatus: String? = null,
        var communityOrganizerId: String? = null
) {
    init {
        // Default to a text message; a non-blank venue id switches it to a venue message
        if (type == null)
            type = MessageTypes.TEXT

        // A non-blank venue id overrides any type passed in, even an explicit one; blank ids keep
        // it.
        if(venueId != null && venueId.isNotBlank())
            type = MessageTypes.VENUE
    }
}
