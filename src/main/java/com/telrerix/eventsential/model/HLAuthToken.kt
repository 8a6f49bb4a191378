package com.telrerix.eventsential.model

import java.util.Date

/**
 * A session token of the third-party community service, the IAM key and provider it was issued
 * for, and when it was obtained (tokens are renewed after 22 hours).
 */
class HLAuthToken(val token: String, val iamKey: String, val provider: String, val createdOn: Date)
