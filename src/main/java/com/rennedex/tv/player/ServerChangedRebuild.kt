/*
 * Runs a full AdBlock.rebuild and suspends until it completes.
 */
package com.rennedex.tv.player

internal suspend fun onServerChangedTask() = AdBlock.rebuild()
