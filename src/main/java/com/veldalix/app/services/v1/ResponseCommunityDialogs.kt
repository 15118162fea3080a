/*
 * Passes the community dialog items unchanged to the ResponseDialogs constructor.
 */
package com.veldalix.app.services.v1

class ResponseCommunityDialogs(
        dialogs: List<DialogItem>): ResponseDialogs(dialogs)
