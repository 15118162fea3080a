/*
 * Carries one page of users, dialogs and nearby user ids, with paging counters and an optional
 * manager id.
 */
package com.veldalix.app.services.v1

class ResponseAllData (
        var totalPages: Int,
        var currentPageNo: Int,
        var users: List<BasicProfile> = ArrayList(),
        var dialogs: List<SimpleDialogItem> = ArrayList(),
        var nearbyUserIds: List<String> = ArrayList(),
        var managerId:String? = null
): ResponseResult
