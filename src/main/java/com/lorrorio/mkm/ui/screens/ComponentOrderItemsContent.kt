/*
 * Draws one row of a reorderable list and connects its drag handle to the shared drag state. Each
 * call takes an index, reads that row's key from items and looks up its label and icon. When the
 * shared dragged-key state matches this row's key, the row is drawn raised, with a tinted surface,
 * and shifted by the shared drag offset. Pressing the trailing handle starts
 * detectComponentOrderReorderDrags. That detector writes the dragged key, the offset, the local
 * order and the last swapped index. Because those states are shared through this instance, every
 * row drawn by it reads the same drag state.
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Help
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

// Content of one row in the component order list.
internal class ComponentOrderItemsContent(
    private val items: List<String>,
    private val metricLabels: Map<String, Pair<String, ImageVector>>,
    private val hapticFeedback: HapticFeedback,
    private val lazyListState: LazyListState,
    private val draggedItemKeyState: MutableState<String?>,
    private val draggingOffsetState: MutableState<Float>,
    private val localOrderState: MutableState<List<String>>,
    private val lastSwappedIndexState: MutableState<Int?>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The item string is also the row's identity, and items[index] throws if index is outside
        // the list.
        val key = items[index]
        // Keys with no entry in metricLabels still show a row, labelled "Unknown" with the help
        // icon.
        val (label, icon) = metricLabels[key] ?: Pair("Unknown", Icons.Default.Help)
        // A null dragged key means no drag is in progress, so no row counts as dragged.
        val isDragged = draggedItemKeyState.value == key

        // The block is cached per drag status. The offset is read inside the layer block, so
        // offset changes only redraw this layer and do not recompose the row.
        val graphicsLayerBlock = remember<GraphicsLayerScope.() -> Unit>(isDragged) {
            {
                if (isDragged) {
                    // Rows that are not dragged keep a zero translation, and their movement comes
                    // only from animateItem.
                    translationY = draggingOffsetState.value
                }
            }
        }

        // A zIndex of 1 for the dragged row makes it draw above the neighbours it slides across.
        Surface(
            modifier = with(scope) {
                // animateItem is a member of LazyItemScope, so the modifier chain has to be built
                // inside with(scope).
                Modifier
                    .fillMaxWidth()
                    .animateItem()
            }.graphicsLayer(graphicsLayerBlock).zIndex(if (isDragged) 1f else 0f),
            shape = RoundedCornerShape(16.dp),
            color = if (isDragged) {
                MaterialTheme.colorScheme.surfaceColorAtElevation(8.dp)
            } else {
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            },
            tonalElevation = if (isDragged) 4.dp else 0.dp,
        ) {
            // The ListItem container is transparent so that the Surface colour set above stays
            // visible.
            ListItem(
                headlineContent = { Text(label) },
                leadingContent = {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                    )
                },
                trailingContent = {
                    IconButton(
                        onClick = {},
                        modifier = Modifier
                            .pointerInput(key, lazyListState) {
                                // pointerInput restarts this block, and so makes a new
                                // auto-scroller, whenever key or lazyListState changes.
                                val autoScroller =
                                    ComponentOrderDialogAutoScroller(scope = this, scrollState = lazyListState)
                                // Density is captured once each time the block starts, and the
                                // detector reads it back through a lambda.
                                val density = this.density
                                // Drags are detected only on the handle, not on the whole row. The
                                // handle's onClick does nothing, so a plain tap has no effect.
                                detectComponentOrderReorderDrags(
                                    key = key,
                                    hapticFeedback = hapticFeedback,
                                    scrollState = lazyListState,
                                    autoScroller = autoScroller,
                                    draggedItemKeyState = draggedItemKeyState,
                                    localOrderState = localOrderState,
                                    lastSwappedIndexState = lastSwappedIndexState,
                                    draggingOffsetState = draggingOffsetState,
                                    density = { density },
                                )
                            },
                    ) {
                        // The description includes the row label, so each handle announces which
                        // item it moves.
                        Icon(
                            imageVector = Icons.Filled.DragHandle,
                            contentDescription = "Drag to reorder $label",
                        )
                    }
                },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
        }
    }
}
