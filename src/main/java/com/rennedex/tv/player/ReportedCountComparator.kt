/*
 * Sorts entries by count minus reported, largest first, so 9-2=7 comes before 5-0=5.
 */
package com.rennedex.tv.player

internal class ReportedCountComparator : Comparator<AdBlock.LogEntry> {
    override fun compare(a: AdBlock.LogEntry, b: AdBlock.LogEntry): Int =
        compareValues(b.count - b.reported, a.count - a.reported)
}
