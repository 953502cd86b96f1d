/*
 * Maps a list index to the content type the given function returns for that item.
 */
package com.rennedex.tv.ui

import com.rennedex.tv.data.Item

class PosterRowItemsContentType(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
