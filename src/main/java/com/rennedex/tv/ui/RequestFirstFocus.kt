/*
 * Waits one frame, then requests focus on the requester and swallows any exception it throws.
 */
package com.rennedex.tv.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestFirstFocus(firstFocus: FocusRequester) {
    withFrameNanos { }
    try {
        firstFocus.requestFocus()
    } catch (e: Throwable) { }
}
