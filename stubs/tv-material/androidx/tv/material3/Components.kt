/*
 * Stand-in for androidx.tv:tv-material (package androidx.tv.material3): Text, Icon, Button and
 * Card as this app calls them. Buttons and cards are focusable and clickable (D-pad centre, Enter,
 * touch); a focused button takes its focused colours, a focused card its scale and border.
 */
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

val LocalContentColor = staticCompositionLocalOf { Color.White }

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
) {
    val shown = if (color != Color.Unspecified) color else style.color.takeIf { it != Color.Unspecified } ?: LocalContentColor.current
    BasicText(
        text, modifier,
        style = style.merge(TextStyle(color = shown, fontSize = fontSize, fontWeight = fontWeight)),
        overflow = overflow, maxLines = maxLines,
    )
}

@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) {
    // The stub always applies a tint filter, even for Color.Unspecified. The library Icon applies
    // no filter in that case, so the vector keeps its own colours there.
    Image(imageVector, contentDescription, modifier, colorFilter = ColorFilter.tint(tint))
}

class ButtonColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
)

object ButtonDefaults {
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContentColor: Color = MaterialTheme.colorScheme.surface,
    ) = ButtonColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)
}

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.colors(),
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    content: @Composable RowScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(50)
    CompositionLocalProvider(LocalContentColor provides if (focused) colors.focusedContentColor else colors.contentColor) {
        // A disabled button here is only drawn at half opacity over its usual colours.
        // tv-material's Button has separate disabled colours instead.
        Row(
            modifier
                .alpha(if (enabled) 1f else 0.5f)
                .clip(shape)
                .background(if (focused) colors.focusedContainerColor else colors.containerColor, shape)
                .clickable(interaction, null, enabled = enabled, onClick = onClick)
                .padding(contentPadding),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

class Border(val border: BorderStroke, val shape: Shape = RoundedCornerShape(8.dp))
class CardShape(val shape: Shape)
class CardColors(val containerColor: Color)
class CardScale(val focusedScale: Float)
class CardBorder(val focusedBorder: Border?)

object CardDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp)) = CardShape(shape)
    /**
     * The default container colour here is fixed. tv-material's CardDefaults.colors takes its
     * default from the theme's colour scheme, so changing MaterialTheme does not recolour stub
     * cards.
     */
    fun colors(containerColor: Color = Color(0xFF2B2930)) = CardColors(containerColor)
    fun scale(focusedScale: Float = 1.1f) = CardScale(focusedScale)
    fun border(focusedBorder: Border? = null) = CardBorder(focusedBorder)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    shape: CardShape = CardDefaults.shape(),
    colors: CardColors = CardDefaults.colors(),
    scale: CardScale = CardDefaults.scale(),
    border: CardBorder = CardDefaults.border(),
    content: @Composable ColumnScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val s = if (focused) scale.focusedScale else 1f
    val edge = border.focusedBorder?.takeIf { focused }
    Column(
        modifier
            .graphicsLayer { scaleX = s; scaleY = s }
            .then(if (edge != null) Modifier.border(edge.border, edge.shape) else Modifier)
            .clip(shape.shape)
            .background(colors.containerColor, shape.shape)
            .combinedClickable(interaction, null, onLongClick = onLongClick, onClick = onClick),
        content = content,
    )
}
