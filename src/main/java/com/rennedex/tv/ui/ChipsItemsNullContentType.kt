/*
 * One-argument function that ignores its input and always returns null.
 */
package com.rennedex.tv.ui

object ChipsItemsNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
