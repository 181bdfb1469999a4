/*
 * Renders the overlay card. The outer composable collects the service's uiState as Compose state
 * and wraps it in a Card whose background opacity and optional drag handling come from service
 * settings. It then passes the state to the inner overload. The inner overload maps each enabled
 * metric key to a composable for the current HomeData, orders them by the service's component
 * order list, and lays them out as a row, a round-robin grid of columns, or a single column. It
 * shows a loading label until data arrives.
 */
package com.lorrorio.mkm.service

import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import com.lorrorio.mkm.data.HomeData

/** The live card UI, bound to the service's observable [OverlayService.uiState]. When the
 *  overlay is movable, the card gets a pointer handler working on the window [params]. */
@Composable
internal fun ShowOverlayContent(
    service: OverlayService,
    params: WindowManager.LayoutParams,
    view: ComposeView
) {
    // collectAsState recomposes this function whenever uiState emits, so the card redraws with
    // each new HomeData.
    val state = service.uiState.collectAsState()
    // Pointer input is attached to the Card's own Modifier only when the overlay is movable.
    val cardModifier: Modifier
    if (service.isMovableState) {
        // remember keyed on params, service and view keeps one handler across recompositions and
        // builds a new one only when one of those three changes.
        val pointerHandler = remember(params, service, view) {
            DragPointerHandler(params, service, view)
        }
        // The Unit key means recomposition alone does not restart the pointer-input block.
        cardModifier = Modifier.pointerInput(Unit, pointerHandler)
    } else {
        // When the overlay is not movable, the card gets no pointer handler.
        cardModifier = Modifier
    }
    // padding comes after cardModifier, so the pointer handler is outside the padding and covers
    // the padded area too.
    Card(
        modifier = cardModifier.padding(2.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = service.overlayOpacityState)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        // This calls the State<HomeData?> overload, not this function again, because the argument
        // types differ.
        ShowOverlayContent(state, service)
    }
}

/**
 * Content of the overlay card: the enabled components in the configured order,
 * laid out horizontally, as a grid or vertically, or a loading text while no data is available.
 */
@Composable
internal fun ShowOverlayContent(dataState: State<HomeData?>, service: OverlayService) {
    val data = dataState.value
    if (data != null) {
        // Only enabled metrics enter the map. Swap also needs data.swap.isActive, so it is left
        // out while swap is inactive even if it is enabled.
        val componentRegistry: Map<String, @Composable () -> Unit> = buildMap {
            if (service.showCpuUsageState) put("cpu_usage") { service.cpuUsageItem(data) }
            if (service.showCpuFreqState) put("cpu_freq") { service.cpuFreqItem(data) }
            if (service.showGpuUsageState) put("gpu_usage") { service.gpuUsageItem(data) }
            if (service.showRamUsageState) put("ram_usage") { service.ramUsageItem(data) }
            if (service.showSwapUsageState && data.swap.isActive) put("swap_usage") { service.swapUsageItem(data) }
            if (service.showPowerUsageState) put("power_usage") { service.powerUsageItem(data) }
            if (service.showCpuTempState) put("cpu_temp") { service.cpuTempItem(data) }
            if (service.showBatteryTempState) put("battery_temp") { service.batteryTempItem(data) }
            if (service.showBatteryPercentState) put("battery_percent") { service.batteryPercentItem(data) }
        }

        // mapNotNull drops keys that are disabled or unknown. An enabled component missing from
        // the order list is never shown, and a key listed twice renders twice.
        val orderedEnabledComponents = service.componentOrderState.mapNotNull { key -> componentRegistry[key] }

        // Horizontal layout wins when both the horizontal and grid flags are set.
        if (service.isHorizontalState) {
            Row(
                modifier = Modifier.padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                orderedEnabledComponents.forEach { it() }
            }
        } else if (service.isGridViewState) {
            val columns = service.gridColumnsState
            Row(
                modifier = Modifier.padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Item i goes to column i % columns. For example, 5 items in 2 columns put items
                // 0, 2 and 4 in column 0 and items 1 and 3 in column 1. If columns is zero or
                // negative, the range is empty and nothing is drawn.
                for (colIndex in 0 until columns) {
                    val columnItems = orderedEnabledComponents.filterIndexed { index, _ ->
                        index % columns == colIndex
                    }
                    // When there are fewer items than columns, the empty columns are skipped so
                    // they leave no spaced gap.
                    if (columnItems.isNotEmpty()) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            columnItems.forEach { it() }
                        }
                    }
                }
            }
        } else {
            Column(
                modifier = Modifier.padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                orderedEnabledComponents.forEach { it() }
            }
        }
    } else {
        // This label shows while uiState still holds null.
        Text(
            "Loading...",
            modifier = Modifier.padding(8.dp),
            style = MaterialTheme.typography.labelSmall
        )
    }
}
