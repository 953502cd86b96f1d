/*
 * Shared TV screen pieces: poster cards and rows, buttons, chips, centred messages and empty or
 * loading states, plus modifiers for touch taps and focus restoring. Focus restoring runs through
 * a shared FocusMemory. FocusRestoreOnEnter raises its restore flag for 1.2 seconds. Each element
 * tagged with rememberFocus records its key whenever it gains focus. On first composition, a
 * tagged element takes focus back if its key matches the last one recorded while the flag is up.
 * PosterRow and Chips hand the memory to their per-item content builders, and PosterCard and
 * TvButton add tapToClick so touch taps trigger the same callbacks as D-pad clicks.
 */
package com.rennedex.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Button
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.rennedex.tv.data.Item
import kotlinx.coroutines.delay

/**
 * Fades left to right from fully opaque bg, through 92% alpha, to 55% alpha.
 */
internal val scrimBrush = Brush.horizontalGradient(
    listOf(bg, bg.copy(alpha = 0.92f), bg.copy(alpha = 0.55f))
)

/** Remembers the last focused key and requests focus back on it once when restoring is enabled. */
@Composable
fun Modifier.rememberFocus(focusMemory: FocusMemory, key: String): Modifier {
    // Remembered so that the focusRequester modifier below and the effect both use the same
    // instance.
    val requester = remember { FocusRequester() }
    // Keyed on Unit, so the check runs once each time the element enters composition;
    // recompositions never request focus again.
    LaunchedEffect(Unit) {
        if (!focusMemory.restore || focusMemory.last != key) return@LaunchedEffect
        // The flag is cleared before the frame wait, so at most one element claims focus per
        // restore window, even when several share the key.
        focusMemory.restore = false
        // Waits one frame so the focusRequester modifier is attached before requestFocus is
        // called.
        withFrameNanos { }
        // If the request fails, for example because the node left composition during the wait,
        // focus stays where it is.
        runCatching { requester.requestFocus() }
    }
    return this
        .focusRequester(requester)
        .onFocusChanged {
            // Each focus gain overwrites last, so the memory holds the most recently focused key.
            if (it.isFocused) focusMemory.last = key
        }
}

/** Enables focus restoring on first composition and turns it off again after a short delay. */
@Composable
internal fun FocusRestoreOnEnter(mem: FocusMemory) {
    // Doing the assignment inside remember makes it run once, during first composition and before
    // any child effect starts; the 0 is only the remembered value.
    remember { mem.restore = true; 0 }
    LaunchedEffect(Unit) {
        // Once 1200 ms pass, the window closes, so items composed later, such as ones scrolled
        // into a lazy row, cannot pull focus back.
        delay(1200)
        mem.restore = false
    }
}

/** Adds touch tap and long-press handling; D-pad clicks are handled by the component's own onClick. */
@Composable
fun Modifier.tapToClick(
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
): Modifier {
    // The pointerInput block is keyed on Unit and never restarts, so it reads these states to
    // always call the newest lambdas.
    val currentOnClick = rememberUpdatedState(onClick)
    val currentOnLongClick = rememberUpdatedState(onLongClick)
    return this.pointerInput(Unit) {
        detectTapGestures(
            onTap = { currentOnClick.value() },
            onLongPress = { currentOnLongClick.value?.invoke() },
        )
    }
}

/**
 * A fixed-width column holding a 2:3 card, a one-line ellipsized title, and the year when it is
 * not blank. The caller's modifier goes on the card, not the column. With the default 150 dp
 * width, the card is 225 dp tall and grows by 1.08 with a 3 dp accent border when focused. The
 * card's onClick and tapToClick get the same callbacks, so D-pad select and touch tap do the same
 * thing.
 */
@Composable
fun PosterCard(
    item: Item,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 150.dp,
    dim: Boolean = false,
    progress: Float = 0f,
    onLongClick: (() -> Unit)? = null,
) {
    Column(modifier = Modifier.width(width)) {
        Card(
            onClick = onClick,
            modifier = modifier
                .tapToClick(onClick, onLongClick)
                .fillMaxWidth()
                .aspectRatio(2f / 3f),
            onLongClick = onLongClick,
            shape = CardDefaults.shape(RoundedCornerShape(10.dp)),
            colors = CardDefaults.colors(containerColor = surfaceDark),
            scale = CardDefaults.scale(focusedScale = 1.08f),
            border = CardDefaults.border(
                focusedBorder = Border(
                    BorderStroke(3.dp, accent),
                    shape = RoundedCornerShape(10.dp),
                ),
            ),
        ) {
            PosterCardContent(item, dim, progress)(this)
        }
        Spacer(Modifier.height(6.dp))
        Text(item.title, color = textMain, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (item.year.isNotBlank()) Text(item.year, color = textDim, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * A titled lazy row of posters that takes its scroll state from the caller. Items are keyed by id,
 * so ids in one list must be unique. rowKey and the FocusMemory go to the per-item content so
 * focus can be restored inside this row.
 */
@Composable
fun PosterRow(
    title: String,
    items: List<Item>,
    rowState: LazyListState,
    focus: FocusMemory,
    rowKey: String,
    onOpen: (Item) -> Unit,
    progressFor: (Item) -> Float = { 0f },
    onLongPress: ((Item) -> Unit)? = null,
    dimUnavailable: Boolean = false,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(title, color = textMain, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(start = 48.dp, bottom = 10.dp))
        LazyRow(
            state = rowState,
            contentPadding = PaddingValues(horizontal = 48.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The item content is built once per row scope and then invoked for each index.
            val content = PosterRowItemContent(items, onLongPress, progressFor, dimUnavailable, focus, rowKey, onOpen)
            items(
                items.size,
                key = PosterRowItemsKey({ it.id }, items),
                contentType = PosterRowItemsContentType(PosterRowItemsNullContentType, items),
            ) { i -> content(this, i) }
        }
    }
}

@Composable
fun TvButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    selected: Boolean = false,
    enabled: Boolean = true,
) {
    // Selected buttons use the accent fill. Unselected buttons focus to a textMain fill with
    // bg-coloured content.
    val colors = ButtonDefaults.colors(
        containerColor = if (selected) accent else Color(0xFF2A231F),
        contentColor = Color.White,
        focusedContainerColor = if (selected) Color(0xFFFF7A50) else textMain,
        focusedContentColor = if (selected) Color.White else bg,
    )
    Button(
        onClick = onClick,
        modifier = modifier.tapToClick({ if (enabled) onClick() }),
        enabled = enabled,
        colors = colors,
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
    ) {
        // The icon and its 8 dp gap appear only when an icon is given.
        icon?.let {
            Icon(it, null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, maxLines = 1)
    }
}

@Composable
fun CenterMessage(text: String, modifier: Modifier = Modifier, content: (@Composable () -> Unit)? = null) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text, color = textDim, style = MaterialTheme.typography.titleMedium)
            // Extra content, such as a retry button, sits 16 dp below the text.
            if (content != null) {
                Spacer(Modifier.height(16.dp))
                content()
            }
        }
    }
}

/**
 * A row of text chips keyed by the string itself, so labels must be unique.
 */
@Composable
fun Chips(items: List<String>, mem: FocusMemory, onClick: (String) -> Unit, modifier: Modifier = Modifier) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 48.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = modifier,
    ) {
        // Built once per row scope; it receives the FocusMemory used for restoring focus on chips.
        val content = ChipsItemContent(items, onClick, mem)
        items(
            items.size,
            key = ChipsItemsKey({ it }, items),
            contentType = ChipsItemsContentType(ChipsItemsNullContentType, items),
        ) { i -> content(this, i) }
    }
}

/** Индикатор загрузки в ленте экрана. */
@Composable
fun LoadingBox() {
    CenterMessage("Загружаем…", Modifier.padding(vertical = 48.dp))
}

/** Пустое состояние: значок, заголовок и пояснение по центру. */
@Composable
fun EmptyState(icon: ImageVector, title: String, detail: String) {
    Column(Modifier.fillMaxWidth().padding(48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, modifier = Modifier.size(48.dp), tint = textDim)
        Spacer(Modifier.height(12.dp))
        Text(title, color = textMain, style = MaterialTheme.typography.titleMedium)
        Text(detail, color = textDim, style = MaterialTheme.typography.bodySmall)
    }
}
