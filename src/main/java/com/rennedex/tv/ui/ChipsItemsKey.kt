/*
 * Maps a list index to the key computed from the string at that index.
 */
package com.rennedex.tv.ui

class ChipsItemsKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
