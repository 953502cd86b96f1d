/*
 * Adapts a two-argument key function to index-only form by looking up the source at that index.
 */
package com.rennedex.tv.ui

import com.rennedex.tv.data.Source

class FilmItemKey(
    private val key: Function2<Int, Source, Any>,
    private val items: List<Source>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
