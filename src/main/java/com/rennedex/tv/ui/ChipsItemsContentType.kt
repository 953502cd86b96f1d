package com.rennedex.tv.ui

class ChipsItemsContentType constructor(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    /**
     * Maps a list index to its hint's content type; bad indexes throw.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
