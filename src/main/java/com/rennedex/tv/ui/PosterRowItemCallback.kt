/*
 * Zero-argument function that calls the stored callback with the stored item.
 */
package com.rennedex.tv.ui

import com.rennedex.tv.data.Item

internal class PosterRowItemCallback(
    private val callback: (Item) -> Unit,
    private val item: Item,
) : Function0<Unit> {
    override fun invoke() {
        callback(item)
    }
}
