package com.rennedex.tv.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the sync, then hands its result to onDone on the main thread.
internal suspend fun AdBlock.syncInBackgroundTask(force: Boolean, onDone: (String) -> Unit) {
    // Runs on the caller's dispatcher; if it throws, onDone never runs.
    val result = sync(force)
    withContext(Dispatchers.Main) { onDone(result) }
}
