/*
 * Builds the "Visible Metrics" section, which holds the per-metric visibility toggles. It takes
 * one caller-owned Boolean state for each metric plus the overlay enabled flag, and forwards them
 * with the preferences and the context to VisibleMetricsItems. The function keeps no state of its
 * own, so every toggle lives in the caller's MutableState holders.
 */
package com.lorrorio.mkm.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorrorio.mkm.ui.components.SettingsSection

@Composable
internal fun LazyItemScope.VisibleMetricsSection(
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
    SettingsSection(title = "Visible Metrics") {
        // There are eleven Boolean states, and isOverlayEnabled sits second among them. Because
        // they are matched by position, swapping any two of them would wire a switch to the wrong
        // metric without a compile error.
        VisibleMetricsItems(
            prefs, context, showCpuUsage, isOverlayEnabled, showCpuFreq, showGpuUsage, 
            showRamUsage, showSwapUsage, showPower, showCpuTemp, showBatteryTemp, showBatteryPercent
        )
    }
}
