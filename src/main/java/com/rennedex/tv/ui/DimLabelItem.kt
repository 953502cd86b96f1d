/*
 * Shows a single text label in the dimmed text colour as a list item.
 */
package com.rennedex.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

// Приглушённая подпись.

@Composable
internal fun LazyItemScope.DimLabelItem(label: String) {
        Text(label, color = textDim)
    }
