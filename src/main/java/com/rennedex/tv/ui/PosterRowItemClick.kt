/*
 * Binds one item to onClick, so invoking it with no arguments clicks that item.
 */
package com.rennedex.tv.ui

import com.rennedex.tv.data.Item

internal class PosterRowItemClick(
    private val onClick: (Item) -> Unit,
    private val item: Item,
) : Function0<Unit> {
    override fun invoke() {
        onClick(item)
    }
}
