/*
 * Maps a list index to the key the given function computes for that item.
 */
package com.rennedex.tv.ui

import com.rennedex.tv.data.Item

class PosterRowItemsKey(
    private val key: (Item) -> Any,
    private val items: List<Item>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
