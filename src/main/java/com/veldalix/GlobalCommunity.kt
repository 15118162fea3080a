package com.veldalix

import vc.rux.kotan.Preferences

/**
 * Id of the app-wide community, stored under "globalCommunity"; first access needs
 * AppBase.instance to be set.
 */
object GlobalCommunity : Preferences(AppBase.instance, "globalCommunity") {
    var globalCommunityId: String by StringValue("")
}
