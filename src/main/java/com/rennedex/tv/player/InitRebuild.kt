/*
 * Delegates initialization to AdBlock.rebuild, suspending until the rebuild finishes.
 */
package com.rennedex.tv.player

internal suspend fun initTask() = AdBlock.rebuild()
