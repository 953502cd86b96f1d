/*
 * Draws one poster card as a full-size box of layers, each later one painted over the earlier
 * ones: the cover image, a title in place of a missing cover, a rating badge, a "not in catalog"
 * label and a bottom progress bar. The dim flag fades the image to 35% opacity and adds the label,
 * and progress decides whether the bar appears and how much of it is filled.
 */
package com.rennedex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import coil.compose.AsyncImage

import com.rennedex.tv.data.Item

/** Содержимое карточки постера: обложка, рейтинг, пометка «нет в каталоге» и полоса прогресса. */
class PosterCardContent(
    private val item: Item,
    private val dim: Boolean,
    private val progress: Float,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Box(
            modifier = Modifier.fillMaxSize(),
        ) {
            // A blank poster string is passed to the image loader as null instead of as an empty
            // address, and the title text below stands in for it.
            val poster = item.poster
            AsyncImage(
                model = poster.takeIf { it.isNotBlank() },
                contentDescription = item.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(if (dim) 0.35f else 1f),
            )
            // At most four lines keep a long title inside the card.
            if (poster.isBlank()) {
                Text(
                    text = item.title,
                    style = MaterialTheme.typography.bodySmall,
                    color = textDim,
                    maxLines = 4,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(8.dp),
                )
            }
            val rating = item.rating
            // The badge background depends on the rating parsed as a number: 7 or more takes the
            // first color, 5 up to 7 the second, anything lower the last; unparseable text counts
            // as 0, so "8.1" takes the first, "6" the second and "N/A" the last.
            if (rating.isNotBlank()) {
                Text(
                    text = rating,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .background(
                            when {
                                (rating.toFloatOrNull() ?: 0f) >= 7f -> Color(0xFF2E9E4F)
                                (rating.toFloatOrNull() ?: 0f) >= 5f -> Color(
                                    0xFF8A8A8A
                                )

                                else -> Color(0xFFC0392B)
                            },
                            RoundedCornerShape(4.dp),
                        )
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                )
            }
            // Also centered, so on a card with a blank poster it overlaps the title text.
            if (dim) {
                Text(
                    text = "нет в каталоге",
                    fontSize = 12.sp,
                    color = textMain,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(6.dp),
                )
            }
            // Progress at or below 0.01 shows no bar at all; at 0.4 the filled part covers 40% of
            // the width.
            if (progress > 0.01f) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(4.dp)
                        .background(Color(0x66000000)),
                ) {
                    // The fraction is taken of the full-width translucent track drawn behind it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .height(4.dp)
                            .background(accent),
                    )
                }
            }
        }
    }
}
