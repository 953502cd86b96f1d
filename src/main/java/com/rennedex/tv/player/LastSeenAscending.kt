/*
 * Orders log entries by their last value, smallest first, using compareValues.
 */
package com.rennedex.tv.player

internal class LastSeenAscending : Comparator<AdBlock.LogEntry> {
    override fun compare(a: AdBlock.LogEntry, b: AdBlock.LogEntry): Int = compareValues(a.last, b.last)
}
