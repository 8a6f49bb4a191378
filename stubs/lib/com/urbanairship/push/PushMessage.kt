// Stand-in for Airship's PushMessage: the real library is not served. It wraps the extras of a push
// intent; the extra "alert" is the message text, every other extra is a push field.
package com.urbanairship.push

import android.os.Bundle

class PushMessage(val pushBundle: Bundle) {

    val alert: String?
        get() = pushBundle.getString("alert")

    fun getExtra(key: String, defaultValue: String?): String? = pushBundle.getString(key, defaultValue)

    @Suppress("DEPRECATION")
    override fun toString(): String =
        pushBundle.keySet().sorted().joinToString(prefix = "PushMessage{", postfix = "}") { "$it=${pushBundle.get(it)}" }
}
