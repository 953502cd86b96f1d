/*
 * Rebuilds ad-blocking state by reloading user sets and parsing the bundled host list into
 * builtinHosts. It then builds a FilterSet from the bundled rules plus either the downloaded
 * server file or every .txt asset under filters. Finally it publishes the set and bumps revision.
 */
package com.rennedex.tv.player

import com.rennedex.tv.R

internal suspend fun rebuildTask() {
    AdBlock.reloadUserSets()
    val builtin = HashSet<String>()
    for (ln in AdBlock.readRaw(R.raw.ad_hosts).lineSequence()) {
        // Drops any text after '#', so ' Ads.Example.com #x' becomes 'ads.example.com'.
        val h = ln.substringBefore('#').trim().lowercase()
        if (h.isNotEmpty()) builtin.add(h)
    }
    AdBlock.builtinHosts = builtin

    val b = FilterSet.Builder()
    b.addText(AdBlock.readRaw(R.raw.ad_rules))

    // Downloaded server rules take precedence; otherwise fall back to the bundled filter assets
    val srv = AdBlock.serverFile()
    if (srv.exists()) {
        // A failed read is swallowed, and any lines already added stay in the builder.
        runCatching { srv.useLines { seq -> seq.forEach { b.addLine(it) } } }
    } else {
        // If listing fails, names is null and no asset filters are added.
        val names = runCatching { AdBlock.ctx.assets.list("filters") }.getOrNull()
        names?.filter { it.endsWith(".txt") }?.forEach { name ->
            runCatching {
                AdBlock.ctx.assets.open("filters/$name").bufferedReader().useLines { seq ->
                    seq.forEach { b.addLine(it) }
                }
            }
        }
    }
    AdBlock.set = b.build()
    AdBlock.revision++
}
