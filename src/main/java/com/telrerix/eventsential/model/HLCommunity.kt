package com.telrerix.eventsential.model

/**
 * A third-party community's details for its login screen. Colours are opaque ARGB.
 */
class HLCommunity(var name: String, var tenantCode: String, var iamKey: String, var tenantKey: String) {
    var siteUrl: String? = null
    var logoUrl: String? = null
    var mainColor: Int = 0
    var highlightColor: Int = 0
}
