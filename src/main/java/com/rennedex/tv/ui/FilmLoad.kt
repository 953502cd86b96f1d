/*
 * Loads a film screen by passing the model and item straight to filmScreenLoad.
 */
package com.rennedex.tv.ui

import com.rennedex.tv.data.Item

internal suspend fun filmLoad(model: FilmModel, item: Item) {
    filmScreenLoad(model, item)
}
