/*
 * Shows memory usage as one compact overlay metric, passing the usage fraction itself with the
 * service's shared display states and "ram_usage" history.
 */
package com.lorrorio.mkm.service

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Memory
import androidx.compose.runtime.Composable
import com.lorrorio.mkm.data.HomeData

class RamMetricContent(
    private val service: OverlayService,
    private val homeData: HomeData
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // toInt truncates, so 0.455 of memory in use shows as "45%".
        service.CompactMetric(
            "RAM",
            "${(homeData.memory.usagePercent * 100).toInt()}%",
            homeData.memory.usagePercent,
            service.showProgressBarsState,
            Icons.Default.Memory,
            service.showIconsOnlyState,
            service.metricHistory["ram_usage"]
        )
    }
}
