package com.rennedex.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

val Accent = Color(0xFFFF5722)
val Bg = Color(0xFF0F0C0A)
val SurfaceDark = Color(0xFF1E1916)
val TextMain = Color(0xFFF6EEE8)
/**
 * Same color as TextMain with alpha 0x99, which is 153/255, about 60% opacity.
 */
val TextDim = Color(0x99F6EEE8)

@Composable
fun KghdTheme(content: @Composable () -> Unit) {
    // Color slots not passed here keep the darkColorScheme defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent, onPrimary = Color.White,
            background = Bg, onBackground = TextMain,
            surface = SurfaceDark, onSurface = TextMain,
            surfaceVariant = Color(0xFF2A231F), onSurfaceVariant = TextDim,
            border = Accent,
        ),
        content = content,
    )
}
