package com.rennedex.tv.ui

/**
 * Ignores its argument and always returns null.
 */
object PosterRowItemsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
