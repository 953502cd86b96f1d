package com.rennedex.tv.player

/**
 * Rebuild after a server change; same AdBlock.rebuild call as the others.
 */
private suspend fun serverChangedRebuild() = AdBlock.rebuild()
