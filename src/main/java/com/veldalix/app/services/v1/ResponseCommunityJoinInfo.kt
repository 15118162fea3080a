/*
 * Holds the HTML text for joining a community, empty by default.
 */
package com.veldalix.app.services.v1

class ResponseCommunityJoinInfo(
        val htmlData: String = ""
) : ResponseResult
