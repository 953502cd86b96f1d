/*
 * Defines the app's color palette and wraps content in a dark TV Material theme built from it.
 */
package com.rennedex.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

val accent = Color(0xFFFF5722)
val bg = Color(0xFF0F0C0A)
val surfaceDark = Color(0xFF1E1916)
val textMain = Color(0xFFF6EEE8)
/**
 * Same color as textMain with alpha 0x99, which is 153/255, about 60% opacity.
 */
val textDim = Color(0x99F6EEE8)

@Composable
fun KghdTheme(content: @Composable () -> Unit) {
    // Maps palette colors to scheme roles: text on primary is white, surfaceVariant uses a color
    // outside the named palette, and borders use the accent.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = accent, onPrimary = Color.White,
            background = bg, onBackground = textMain,
            surface = surfaceDark, onSurface = textMain,
            surfaceVariant = Color(0xFF2A231F), onSurfaceVariant = textDim,
            border = accent,
        ),
        content = content,
    )
}
