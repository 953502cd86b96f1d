/*
 * Gives null as the content type for every valid index of the source list.
 */
package com.rennedex.tv.ui

import com.rennedex.tv.data.Source

class FilmItemContentType(
    private val items: List<Source>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
