package com.veldalix.app.services.v1

data class RequestMessage(
        var recipientId: String? = null,
        var text: String? = null,
        var type: Int? = 1,
        // Venue id
        val venueId: String? = null,
        var communityId: String? = null,
        var communityStatus: String? = null,
        var communityOrganizerId: String? = null
) {
    init {
        // Default to type 1; a non-blank venue id switches the message to type 2
        if (type == null)
            type = 1

        // A non-blank venue id overrides any type passed in, even an explicit one; blank ids keep
        // it.
        if(venueId != null && venueId.isNotBlank())
            type = 2
    }
}
