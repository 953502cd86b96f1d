/*
 * Orders log entries by their last value, largest first, by swapping the compared arguments.
 */
package com.rennedex.tv.player

internal class LastSeenDescending : Comparator<AdBlock.LogEntry> {
    override fun compare(a: AdBlock.LogEntry, b: AdBlock.LogEntry): Int = compareValues(b.last, a.last)
}
