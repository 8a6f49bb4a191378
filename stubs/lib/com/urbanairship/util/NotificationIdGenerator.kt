// Stand-in for Airship's NotificationIdGenerator: the real library is not served. It hands out
// increasing notification ids, one per call, for the whole process.
package com.urbanairship.util

import java.util.concurrent.atomic.AtomicInteger

object NotificationIdGenerator {

    private val last = AtomicInteger(1000)

    @JvmStatic
    fun nextID(): Int = last.incrementAndGet()
}
