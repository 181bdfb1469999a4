/*
 * Shows CPU temperature as one compact overlay metric, with the service's shared display states
 * and "cpu_temp" history.
 */
package com.lorrorio.mkm.service

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.runtime.Composable
import com.lorrorio.mkm.data.HomeData

class CpuTempMetricContent(
    private val service: OverlayService,
    private val homeData: HomeData
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A reading of 48 gives the text "48.0°C" and the fraction 0.48. The decimal separator
        // follows the default locale.
        service.CompactMetric(
            "CTMP", "%.1f°C".format(homeData.cpuTemp),
            (homeData.cpuTemp / 100f), service.showProgressBarsState,
            Icons.Default.Thermostat, service.showIconsOnlyState, service.metricHistory["cpu_temp"]
        )
    }
}
