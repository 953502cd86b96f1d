/*
 * Lists the app's screens, each carrying a string key.
 */
package com.rennedex.tv.ui

import com.rennedex.tv.data.Item

sealed class Screen(val key: String) {
    data object Home : Screen("home")
    data object Search : Screen("search")
    data object Settings : Screen("settings")
    data object AdLog : Screen("adlog")
    data object Setup : Screen("setup")
    /**
     * The key is "film:" followed by the item id, so each item gets its own key.
     */
    data class Details(val item: Item) : Screen("film:" + item.id)
}
