package com.rennedex.tv.ui

import com.rennedex.tv.data.Item

class PosterRowItemsContentType constructor(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>,
) : Function1<Int, Any?> {
    /**
     * Maps a list index to its item's content type; bad indexes throw.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
