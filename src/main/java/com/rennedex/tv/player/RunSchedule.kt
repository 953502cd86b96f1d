/*
 * Syncs once five seconds after start, then loops forever and syncs every refresh_hours.
 */
package com.rennedex.tv.player

import kotlinx.coroutines.delay

internal suspend fun scheduleTask() {
    delay(5_000)
    AdBlock.sync(false)
    while (true) {
        // The setting is reread each cycle and clamped, so 0 becomes one hour and 200 becomes 168.
        val hours = AdBlock.sp.getInt("refresh_hours", 6).coerceIn(1, 168)
        delay(hours * 3_600_000L)
        AdBlock.sync(false)
    }
}
