/*
 * Draws the battery percentage as one compact overlay metric. It reads the level from the shared
 * home data, and the progress-bar flag, icons-only flag and history from the overlay service, each
 * time it composes.
 */
package com.lorrorio.mkm.service

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryStd
import androidx.compose.runtime.Composable
import com.lorrorio.mkm.data.HomeData

class BatteryMetricContent(
    private val service: OverlayService,
    private val homeData: HomeData
) {
    @Composable
    operator fun invoke() {
        service.CompactMetric(
            label = "BAT",
            value = "${homeData.power.batteryLevel}%",
            fraction = homeData.power.batteryLevel / 100f,
            showProgressBar = service.showProgressBarsState,
            icon = Icons.Default.BatteryStd,
            reducedMode = service.showIconsOnlyState,
            history = service.metricHistory["battery_percent"]
        )
    }
}
