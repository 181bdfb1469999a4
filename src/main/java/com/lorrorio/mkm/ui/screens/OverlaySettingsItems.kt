/*
 * Builds the overlay settings rows as composable groups, each row bound to a MutableState the
 * caller owns and to one SharedPreferences key. A change first sets the state, so the row redraws
 * at once, and then goes through saveOverlaySetting, which writes the key and sends OverlayService
 * a start intent only while isOverlayEnabled is true. SwitchItem and ChoiceItem are the two
 * generic row kinds. Three of the groups mostly wire those rows to keys, while StylingItems draws
 * its slider and colour swatches directly. metricLabels pairs each DEFAULT_ORDER key, by position,
 * with a display name and icon, and VisibleMetricsItems relies on that same order.
 */
package com.lorrorio.mkm.ui.screens

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.BatteryStd
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DeveloperBoard
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.OpenWith
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SwapCalls
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.VideogameAsset
import androidx.compose.material.icons.filled.ViewColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.lorrorio.mkm.data.OverlaySettings
import com.lorrorio.mkm.service.OverlayService
import com.lorrorio.mkm.ui.components.SettingsItem
import kotlin.math.roundToInt

/** Label and icon of each overlay component key, as the service shows them. */
internal val metricLabels: Map<String, Pair<String, ImageVector>> =
    OverlaySettings.DEFAULT_ORDER.zip(
        listOf(
            "CPU Usage" to Icons.Default.DeveloperBoard, "CPU Frequency" to Icons.Default.Speed,
            "GPU Usage" to Icons.Default.VideogameAsset, "RAM Usage" to Icons.Default.Memory,
            "Swap Usage" to Icons.Default.SwapCalls, "Power" to Icons.Default.FlashOn,
            "CPU Temperature" to Icons.Default.Thermostat,
            "Battery Temperature" to Icons.Default.BatteryChargingFull,
            "Battery Percent" to Icons.Default.BatteryStd
        )
    ).toMap()

/**
 * Saves one preference and, while the overlay runs, sends the service a start intent so that its
 * onStartCommand reloads the settings.
 */
internal fun saveOverlaySetting(
    prefs: SharedPreferences,
    context: Context,
    isOverlayEnabled: MutableState<Boolean>,
    put: SharedPreferences.Editor.() -> Unit
) {
    // The first apply is Kotlin's scope function, which runs put on the editor. The second is
    // Editor.apply, which updates the in-memory preferences at once and writes them to disk in the
    // background. A reader in the same process therefore sees the new value straight away.
    prefs.edit().apply(put).apply()
    // With the overlay off, the value is only stored and no service is started.
    if (isOverlayEnabled.value) context.startService(Intent(context, OverlayService::class.java))
}

/**
 * A row with a switch at its end. Tapping the row flips the current value, tapping the switch
 * passes its new value, and both go through the same toggle lambda.
 */
@Composable
private fun SwitchItem(icon: ImageVector, title: String, subtitle: String, state: MutableState<Boolean>, save: (Boolean) -> Unit) {
    // State is written before save, so the row shows the new value whatever saving does. Save gets
    // that same value; for example, a tap on a row showing true stores false.
    val toggle = { v: Boolean -> state.value = v; save(v) }
    SettingsItem(icon, title, subtitle, onClick = { toggle(!state.value) }) {
        Switch(checked = state.value, onCheckedChange = toggle)
    }
}

/** A row whose subtitle shows the current choice; a tap opens the list of [options]. */
@Composable
private fun <T> ChoiceItem(icon: ImageVector, title: String, options: List<T>, label: (T) -> String, state: MutableState<T>, save: (T) -> Unit) {
    // Whether the menu is open lives only in this composition. It is not saved, and it starts
    // closed.
    var expanded by remember { mutableStateOf(false) }
    // The subtitle is the chosen option passed through label, the same function that names each
    // menu entry, so both read alike.
    SettingsItem(icon, title, label(state.value), onClick = { expanded = true }) {
        // The Box wraps both the arrow and the menu, so the DropdownMenu is placed against the
        // arrow at the row's end.
        Box {
            Icon(Icons.Default.ArrowDropDown, contentDescription = null)
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Picking an option closes the menu, updates the state and saves. This happens
                // even when the option equals the current choice, in which case the same value is
                // written again.
                options.forEach { option ->
                    DropdownMenuItem(text = { Text(label(option)) }, onClick = {
                        expanded = false
                        state.value = option
                        save(option)
                    })
                }
            }
        }
    }
}

/**
 * Interval, drag and attach settings. The local save binds prefs, context and the overlay flag, so
 * each row only supplies its key and typed put.
 */
@Composable
internal fun OverlayBehaviorItems(
    prefs: SharedPreferences,
    context: Context,
    updateInterval: MutableState<Long>,
    isOverlayEnabled: MutableState<Boolean>,
    isMovable: MutableState<Boolean>,
    attachPosition: MutableState<String>
) {
    fun save(put: SharedPreferences.Editor.() -> Unit) = saveOverlaySetting(prefs, context, isOverlayEnabled, put)
    // Intervals are Long values shown with a ms suffix (a value of 1000 reads "1000 ms") and are
    // stored with putLong.
    ChoiceItem(Icons.Default.Timer, "Update Interval", OverlaySettings.UPDATE_INTERVALS, { "$it ms" }, updateInterval) {
        save { putLong(OverlaySettings.KEY_UPDATE_INTERVAL, it) }
    }
    SwitchItem(Icons.Default.OpenWith, "Movable", "Drag the overlay to move it", isMovable) {
        save { putBoolean(OverlaySettings.KEY_MOVABLE, it) }
    }
    // Attach positions are shown as the raw strings stored in the preference, with no separate
    // label.
    ChoiceItem(Icons.Default.PushPin, "Attach Position", OverlaySettings.ATTACH_POSITIONS, { it }, attachPosition) {
        save { putString(OverlaySettings.KEY_ATTACH_POSITION, it) }
    }
}

/**
 * One switch per metric, each with the metric's label and icon and an empty subtitle. Each switch
 * saves only its own key.
 */
@Composable
internal fun VisibleMetricsItems(
    prefs: SharedPreferences,
    context: Context,
    showCpuUsage: MutableState<Boolean>,
    isOverlayEnabled: MutableState<Boolean>,
    showCpuFreq: MutableState<Boolean>,
    showGpuUsage: MutableState<Boolean>,
    showRamUsage: MutableState<Boolean>,
    showSwapUsage: MutableState<Boolean>,
    showPower: MutableState<Boolean>,
    showCpuTemp: MutableState<Boolean>,
    showBatteryTemp: MutableState<Boolean>,
    showBatteryPercent: MutableState<Boolean>
) {
    // In DEFAULT_ORDER's order, so each state meets its component's label.
    listOf(
        showCpuUsage to OverlaySettings.KEY_SHOW_CPU_USAGE, showCpuFreq to OverlaySettings.KEY_SHOW_CPU_FREQ,
        showGpuUsage to OverlaySettings.KEY_SHOW_GPU_USAGE, showRamUsage to OverlaySettings.KEY_SHOW_RAM_USAGE,
        showSwapUsage to OverlaySettings.KEY_SHOW_SWAP_USAGE, showPower to OverlaySettings.KEY_SHOW_POWER_USAGE,
        showCpuTemp to OverlaySettings.KEY_SHOW_CPU_TEMP, showBatteryTemp to OverlaySettings.KEY_SHOW_BATTERY_TEMP,
        showBatteryPercent to OverlaySettings.KEY_SHOW_BATTERY_PERCENT
    ).forEachIndexed { i, (state, key) ->
        val (label, icon) = metricLabels.getValue(OverlaySettings.DEFAULT_ORDER[i])
        // Each closure captures the key from its own destructured pair, so a switch writes only
        // the preference it was paired with. The loop reads DEFAULT_ORDER[0] through [8], so
        // DEFAULT_ORDER needs at least nine entries. metricLabels holds labels for the first nine
        // only, because zip drops the rest, so getValue finds each key read here.
        SwitchItem(icon, label, "", state) { v -> saveOverlaySetting(prefs, context, isOverlayEnabled) { putBoolean(key, v) } }
    }
}

/**
 * Layout switches for the overlay, plus a column count that is offered only while grid view is on.
 */
@Composable
internal fun AppearanceItems(
    prefs: SharedPreferences,
    context: Context,
    showProgressBars: MutableState<Boolean>,
    isOverlayEnabled: MutableState<Boolean>,
    showIconsOnly: MutableState<Boolean>,
    isGridView: MutableState<Boolean>,
    isHorizontal: MutableState<Boolean>,
    showSparklines: MutableState<Boolean>,
    gridColumns: MutableState<Int>
) {
    fun save(put: SharedPreferences.Editor.() -> Unit) = saveOverlaySetting(prefs, context, isOverlayEnabled, put)
    SwitchItem(Icons.Default.BarChart, "Progress Bars", "A bar under each value", showProgressBars) {
        save { putBoolean(OverlaySettings.KEY_SHOW_PROGRESS_BARS, it) }
    }
    SwitchItem(Icons.Default.Apps, "Icons Only", "Icons instead of labels", showIconsOnly) {
        save { putBoolean(OverlaySettings.KEY_SHOW_ICONS_ONLY, it) }
    }
    SwitchItem(Icons.Default.GridView, "Grid View", "Metrics in columns", isGridView) {
        save { putBoolean(OverlaySettings.KEY_GRID_VIEW, it) }
    }
    // Hiding the column picker leaves gridColumns and its saved value unchanged, so turning grid
    // view back on shows the earlier count.
    if (isGridView.value) {
        // Columns are offered from 1 to 4 and stored as an Int with putInt.
        ChoiceItem(Icons.Default.ViewColumn, "Grid Columns", (1..4).toList(), { "$it" }, gridColumns) {
            save { putInt(OverlaySettings.KEY_GRID_COLUMNS, it) }
        }
    }
    SwitchItem(Icons.Default.SwapHoriz, "Horizontal", "Metrics in one row", isHorizontal) {
        save { putBoolean(OverlaySettings.KEY_HORIZONTAL, it) }
    }
    SwitchItem(Icons.AutoMirrored.Filled.ShowChart, "Sparklines", "Recent history under each value", showSparklines) {
        save { putBoolean(OverlaySettings.KEY_SHOW_SPARKLINES, it) }
    }
}

/**
 * An opacity slider and a row of accent swatches, drawn as ListItems instead of SettingsItem rows.
 */
@Composable
internal fun StylingItems(
    overlayOpacity: MutableState<Float>, prefs: SharedPreferences, context: Context,
    isOverlayEnabled: MutableState<Boolean>, accentColors: List<Color>,
    accentColorIndex: MutableState<Int>
) {
    // A transparent container, so neither ListItem draws a background of its own.
    val colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    // The opacity is saved once the slider is let go, not on every step of the drag.
    ListItem(
        headlineContent = { Text("Opacity: ${(overlayOpacity.value * 100).roundToInt()}%") },
        supportingContent = {
            Slider(
                value = overlayOpacity.value,
                onValueChange = { overlayOpacity.value = it },
                valueRange = 0.2f..1f,
                onValueChangeFinished = {
                    saveOverlaySetting(prefs, context, isOverlayEnabled) {
                        // This reads the state the drag has been updating, so the stored value is
                        // where the thumb was released. The headline rounds the same value: 0.735
                        // shows 74%, and the 0.2 to 1 range spans 20% to 100%.
                        putFloat(OverlaySettings.KEY_OVERLAY_OPACITY, overlayOpacity.value)
                    }
                }
            )
        },
        colors = colors
    )
    // One circle per colour. The saved value is the index into accentColors, not the colour
    // itself, so its meaning depends on the order of that list.
    ListItem(
        headlineContent = { Text("Accent Color") },
        supportingContent = {
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                accentColors.forEachIndexed { i, color ->
                    Box(
                        Modifier.size(36.dp).clip(CircleShape).background(color).clickable {
                            // The index is set before saving, so the check mark moves on the next
                            // recomposition.
                            accentColorIndex.value = i
                            saveOverlaySetting(prefs, context, isOverlayEnabled) {
                                putInt(OverlaySettings.KEY_ACCENT_COLOR_INDEX, i)
                            }
                        },
                        contentAlignment = Alignment.Center
                    ) {
                        // Only the swatch whose index equals the state gets a white check. An
                        // index outside the list marks none.
                        if (i == accentColorIndex.value) {
                            Icon(Icons.Default.Check, contentDescription = "Selected", tint = Color.White)
                        }
                    }
                }
            }
        },
        colors = colors
    )
}
