package com.telrerix.eventsential.model

/**
 * The stored credentials of the signed-in account. Each field is kept encrypted in the account
 * preferences and may be missing.
 */
class ESAccountInfo {
    var id: String? = null
    var email: String? = null
    var password: String? = null
}
