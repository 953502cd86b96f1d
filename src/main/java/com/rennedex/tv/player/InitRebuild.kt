package com.rennedex.tv.player

/**
 * Startup rebuild; delegates to AdBlock.rebuild like the other rebuild entry points.
 */
private suspend fun initRebuild() = AdBlock.rebuild()
