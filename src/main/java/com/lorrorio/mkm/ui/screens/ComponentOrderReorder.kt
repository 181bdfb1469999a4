package com.lorrorio.mkm.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Scrolls the reorder list, a step every frame, while a dragged row is held near one of its ends. */
internal class ComponentOrderDialogAutoScroller(scope: Density, private val scrollState: LazyListState) {
    /**
     * One step every 16 ms comes to about 6 / 0.016 = 375 dp per second.
     */
    private val step = with(scope) { 6.dp.toPx() }
    private var direction = 0
    private var job: Job? = null

    /**
     * Scrolls towards [towards] (-1 up, 1 down, 0 stops) in a coroutine of [launchScope] until
     * told otherwise or the list's end is reached; [onScrolled] gets each amount the list moved.
     */
    fun scroll(launchScope: CoroutineScope, towards: Int, onScrolled: (Float) -> Unit) {
        // direction is stored before the job check, so a loop that is already running picks up a
        // new direction on its next step without a restart.
        direction = towards
        if (towards == 0) stop()
        else if (job?.isActive != true) job = launchScope.launch {
            while (true) {
                val moved = scrollState.scrollBy(step * direction)
                // scrollBy returns 0 once the list can move no further. That ends the loop and
                // leaves an inactive job, so the next scroll call starts a new one.
                if (moved == 0f) break
                onScrolled(moved)
                delay(16)
            }
        }
    }

    fun stop() {
        direction = 0
        job?.cancel()
        job = null
    }
}

/**
 * Lets the row [key] be dragged by its handle: the row follows the finger, and when its centre
 * moves onto another row it takes that row's place in localOrderState.
 */
internal suspend fun PointerInputScope.detectComponentOrderReorderDrags(
    key: String,
    hapticFeedback: HapticFeedback,
    scrollState: LazyListState,
    autoScroller: ComponentOrderDialogAutoScroller,
    draggedItemKeyState: MutableState<String?>,
    localOrderState: MutableState<List<String>>,
    lastSwappedIndexState: MutableState<Int?>,
    draggingOffsetState: MutableState<Float>,
    density: () -> Float,
) = coroutineScope {
    fun moveBy(delta: Float) {
        draggingOffsetState.value += delta
        val info = scrollState.layoutInfo
        val visible = info.visibleItemsInfo
        val dragged = visible.firstOrNull { it.key == key } ?: return
        // After a swap the layout shows the old order until the next pass; until it catches up
        // its offsets do not match the order, so no further swap is judged from them.
        if (lastSwappedIndexState.value.let { it != null && it != dragged.index }) return
        val top = dragged.offset + draggingOffsetState.value
        val centre = top + dragged.size / 2
        val target = visible.firstOrNull { it.key != key && centre >= it.offset && centre < it.offset + it.size }
        if (target != null) {
            // Moves the dragged key to the target's index. Both indices come from the layout, so
            // this relies on the layout showing localOrderState's order, which the check above
            // enforces.
            localOrderState.value = localOrderState.value.toMutableList().apply { add(target.index, removeAt(dragged.index)) }
            // The row is laid out again in the target's place; taking that shift off the offset
            // keeps it under the finger.
            draggingOffsetState.value -= if (target.index > dragged.index) {
                // Moving down, for example with the dragged row at offset 0 and size 100 and the
                // target at offset 100 and size 60: the row now starts at 60, so 100 + 60 - 100 -
                // 0 = 60 comes off the offset.
                target.offset + target.size - dragged.size - dragged.offset
            } else {
                // Moving up, the row takes over the target's top offset.
                target.offset - dragged.offset
            }
            lastSwappedIndexState.value = target.index
            hapticFeedback.performHapticFeedback(HapticFeedbackType.SegmentTick)
        }
        // The edge zone is 48 dp, and density() gives pixels per dp.
        val edge = 48 * density()
        val direction = when {
            top < info.viewportStartOffset + edge -> -1
            top + dragged.size > info.viewportEndOffset - edge -> 1
            else -> 0
        }
        // Each amount the list scrolls is fed back in as drag movement, so the row keeps pace with
        // the list while the finger stays still.
        autoScroller.scroll(this@coroutineScope, direction) { moveBy(it) }
    }
    // Clears all drag state, so the next drag starts at a zero offset with no pending swap.
    fun end() {
        autoScroller.stop()
        draggedItemKeyState.value = null
        draggingOffsetState.value = 0f
        lastSwappedIndexState.value = null
    }
    detectDragGestures(
        onDragStart = {
            draggedItemKeyState.value = key
            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
        },
        onDragEnd = ::end,
        onDragCancel = ::end,
        onDrag = { change, amount ->
            change.consume()
            moveBy(amount.y)
        }
    )
}
