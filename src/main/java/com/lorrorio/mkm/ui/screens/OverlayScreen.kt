/*
 * The overlay screen: it reads the saved overlay settings once into one remembered state per
 * setting, then hands those states, together with prefs, context and isOverlayEnabled, to the
 * section composables that edit them. The app bar button starts or stops OverlayService, or sends
 * the user to the system overlay permission page first. The component order is edited in a
 * separate dialog that works on its own copy and writes back only on Save, and the power
 * calibration item draws its readings and saved multiplier from PowerViewModel.
 */
package com.lorrorio.mkm.ui.screens

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorrorio.mkm.data.OverlaySettings
import com.lorrorio.mkm.service.OverlayService
import com.lorrorio.mkm.ui.components.SettingsSection
import com.lorrorio.mkm.ui.viewmodel.PowerViewModel

/** Starts and stops the overlay and edits its settings, each saved at once. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OverlayScreen(onOpenDrawer: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { OverlaySettings.prefs(context) }
    // Loaded once when the screen enters composition; changes made to the stored settings
    // elsewhere are not re-read while it stays shown.
    val saved = remember { OverlaySettings.load(prefs) }
    // Read once as well: if the service stops on its own, this flag does not follow until the
    // screen is composed afresh.
    val isOverlayEnabled = remember { mutableStateOf(OverlayService.isRunning) }
    val updateInterval = remember { mutableStateOf(saved.updateInterval) }
    val isMovable = remember { mutableStateOf(saved.isMovable) }
    val attachPosition = remember { mutableStateOf(saved.attachPosition) }
    val showCpuUsage = remember { mutableStateOf(saved.showCpuUsage) }
    val showCpuFreq = remember { mutableStateOf(saved.showCpuFreq) }
    val showGpuUsage = remember { mutableStateOf(saved.showGpuUsage) }
    val showRamUsage = remember { mutableStateOf(saved.showRamUsage) }
    val showSwapUsage = remember { mutableStateOf(saved.showSwapUsage) }
    val showPower = remember { mutableStateOf(saved.showPowerUsage) }
    val showCpuTemp = remember { mutableStateOf(saved.showCpuTemp) }
    val showBatteryTemp = remember { mutableStateOf(saved.showBatteryTemp) }
    val showBatteryPercent = remember { mutableStateOf(saved.showBatteryPercent) }
    val componentOrder = remember { mutableStateOf(saved.componentOrder) }
    val showProgressBars = remember { mutableStateOf(saved.showProgressBars) }
    val showIconsOnly = remember { mutableStateOf(saved.showIconsOnly) }
    val isGridView = remember { mutableStateOf(saved.isGridView) }
    val isHorizontal = remember { mutableStateOf(saved.isHorizontal) }
    val showSparklines = remember { mutableStateOf(saved.showSparklines) }
    val gridColumns = remember { mutableStateOf(saved.gridColumns) }
    val overlayOpacity = remember { mutableStateOf(saved.overlayOpacity) }
    val accentColorIndex = remember { mutableStateOf(saved.accentColorIndex) }
    val showReorderDialog = remember { mutableStateOf(false) }

    val powerViewModel: PowerViewModel = viewModel()
    val powerStatus = powerViewModel.powerStatus.collectAsState()
    val savedMultiplier = powerViewModel.savedMultiplier.collectAsState()
    // The text starts from the multiplier saved at first composition; later emissions of
    // savedMultiplier do not rewrite it here.
    val calibrationMultiplierText = remember { mutableStateOf(savedMultiplier.value.toString()) }
    val calibrationSaveError = remember { mutableStateOf(false) }
    val userHasEdited = remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    // Scoped to this composition, so coroutines launched through it by the calibration item are
    // cancelled when the screen leaves.
    val coroutineScope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Overlay") },
                navigationIcon = { PowerScreenMenuButton(onOpenDrawer) },
                actions = {
                    TextButton(onClick = {
                        if (isOverlayEnabled.value) {
                            // The flag flips at once, without waiting for the service to actually
                            // stop.
                            context.stopService(Intent(context, OverlayService::class.java))
                            isOverlayEnabled.value = false
                        } else if (!Settings.canDrawOverlays(context)) {
                            context.startActivity(
                                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                            )
                        } else {
                            // Reached only with the permission granted; the flag is set as soon as
                            // the start is requested.
                            context.startService(Intent(context, OverlayService::class.java))
                            isOverlayEnabled.value = true
                        }
                    }) {
                        OverlayStatusIcon(isOverlayEnabled)
                        Text(if (isOverlayEnabled.value) "Stop" else "Start")
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        LazyColumn(Modifier.padding(padding)) {
            // Every section receives the same isOverlayEnabled state object, so a start or stop is
            // seen by all of them.
            item { OverlayStatusCard(isOverlayEnabled) }
            // The section arguments are positional and several share the type
            // MutableState<Boolean>, so swapping two of them still compiles but wires the wrong
            // setting.
            item { OverlayBehaviorSection(prefs, context, updateInterval, isOverlayEnabled, isMovable, attachPosition) }
            item {
                // The power toggle's state starts from the setting saved as showPowerUsage.
                VisibleMetricsSection(
                    prefs, context, showCpuUsage, isOverlayEnabled, showCpuFreq, showGpuUsage,
                    showRamUsage, showSwapUsage, showPower, showCpuTemp, showBatteryTemp, showBatteryPercent
                )
            }
            item {
                AppearanceSection(
                    prefs, context, showProgressBars, isOverlayEnabled, showIconsOnly,
                    isGridView, isHorizontal, showSparklines, gridColumns
                )
            }
            item {
                // The colour list is passed with the index, so the section can resolve which
                // colour the saved index selects.
                StylingSection(
                    overlayOpacity, prefs, context, isOverlayEnabled, OverlaySettings.ACCENT_COLORS, accentColorIndex
                )
            }
            // The row only raises the flag; the dialog itself is composed after the Scaffold.
            item { SettingsSection("Layout") { ReorderSettingsItem(showReorderDialog) } }
            item {
                // A new OverlayPowerCalibrationItem is built on each recomposition from the same
                // remembered states, and its Content is drawn in that object's scope.
                with(
                    OverlayPowerCalibrationItem(
                        powerStatus, savedMultiplier, powerViewModel, coroutineScope,
                        calibrationMultiplierText, calibrationSaveError, userHasEdited, snackbarHostState
                    )
                ) { Content() }
            }
        }
    }

    // Composed outside the Scaffold so it opens over the whole screen.
    if (showReorderDialog.value) {
        ComponentOrderDialog(
            savedOrder = componentOrder.value,
            onSave = { order ->
                componentOrder.value = order
                saveOverlaySetting(prefs, context, isOverlayEnabled) {
                    // The order is stored as one comma-joined string, e.g. cpu and ram give
                    // "cpu,ram"; the state is updated before the write and the dialog closes after
                    // it.
                    putString(OverlaySettings.KEY_COMPONENT_ORDER, order.joinToString(","))
                }
                showReorderDialog.value = false
            },
            onDismiss = { showReorderDialog.value = false }
        )
    }
}

/** The Reorder Components dialog: rows are dragged by their handles in a local copy of the order, kept only on Save. */
@Composable
private fun ComponentOrderDialog(savedOrder: List<String>, onSave: (List<String>) -> Unit, onDismiss: () -> Unit) {
    // These states are shared with detectComponentOrderReorderDrags: the dragged row's key, its
    // offset from its laid-out spot, the working order and the index of the last swap.
    val hapticFeedback = LocalHapticFeedback.current
    val lazyListState = rememberLazyListState()
    val draggedItemKeyState = remember { mutableStateOf<String?>(null) }
    val draggingOffsetState = remember { mutableStateOf(0f) }
    // Starts from the saved order each time the dialog is opened; Cancel discards the copy simply
    // by never passing it to onSave.
    val localOrderState = remember { mutableStateOf(savedOrder) }
    val lastSwappedIndexState = remember { mutableStateOf<Int?>(null) }
    val order = localOrderState.value
    // The row content is rebuilt whenever the working order changes, so each row's drag handling
    // sees the current order and indices.
    val rowContent = remember(order, hapticFeedback, lazyListState) {
        ComponentOrderItemsContent(
            order, metricLabels, hapticFeedback, lazyListState, draggedItemKeyState,
            draggingOffsetState, localOrderState, lastSwappedIndexState
        )
    }
    // Dismissing, by Cancel or a tap outside, leaves the saved order untouched.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Reorder Components") },
        text = {
            LazyColumn(state = lazyListState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each row's key is its component name, so a row keeps its identity and its
                // running drag gesture as the order changes, and the drag code can find it among
                // the visible items by that same key.
                items(
                    order.size,
                    key = ComponentOrderItemKey({ _, k -> k }, order),
                    contentType = ComponentOrderItemType(order)
                ) { index -> rowContent(this, index) }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(localOrderState.value) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
