/*
 * Shows overall CPU usage as one compact overlay metric, passing the usage fraction itself with
 * the service's shared display states and "cpu_usage" history.
 */
package com.lorrorio.mkm.service

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeveloperBoard
import androidx.compose.runtime.Composable
import com.lorrorio.mkm.data.HomeData

class CpuMetricContent(
    private val service: OverlayService,
    private val homeData: HomeData
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // toInt truncates, so a usage of 0.876 shows as "87%".
        service.CompactMetric(
            "CPU",
            "${(homeData.cpu.overallUsage * 100).toInt()}%",
            homeData.cpu.overallUsage,
            service.showProgressBarsState,
            Icons.Default.DeveloperBoard,
            service.showIconsOnlyState,
            service.metricHistory["cpu_usage"]
        )
    }
}
