/*
 * Shows battery temperature as one compact overlay metric, reading the service's shared display
 * states and its "battery_temp" history.
 */
package com.lorrorio.mkm.service

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.runtime.Composable
import com.lorrorio.mkm.data.HomeData

class BatteryTempMetricContent(
    private val service: OverlayService,
    private val homeData: HomeData
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A reading of 36.5 gives the text "36.5°C" and the fraction 0.365, because the
        // temperature is divided by 100.
        service.CompactMetric(
            "BTMP", "%.1f°C".format(homeData.batteryTemp),
            (homeData.batteryTemp / 100f), service.showProgressBarsState,
            Icons.Default.BatteryChargingFull, service.showIconsOnlyState, service.metricHistory["battery_temp"]
        )
    }
}
