package com.telrerix.eventsential.model

/**
 * One of the account's email addresses and whether the user has confirmed it.
 */
class ESEmailAddress(val emailAddress: String, val isVerified: Boolean)
