package com.telrerix.eventsential.model

/**
 * A member profile from the third-party community service. Every field is optional.
 */
class HLPerson {
    var firstName: String? = null
    var lastName: String? = null
    var displayName: String? = null
    var title: String? = null
    var companyName: String? = null
    var primaryEmail: String? = null
    var emailAddresses: List<String>? = null
    var phoneNumbers: List<PhoneNumber>? = null
    var website: String? = null
    var address1: String? = null
    var address2: String? = null
    var address3: String? = null
    var city: String? = null
    var state: String? = null
    var postalCode: String? = null
    var country: String? = null
    var bio: String? = null
    var photoUrl: String? = null
    var education: String? = null
    var jobHistory: String? = null
    var demographics: List<Demographic>? = null

    inner class PhoneNumber(val number: String?, val label: String?)

    /** A profile question and the member's answers, one per line. */
    inner class Demographic(val label: String?, val content: String)
}
