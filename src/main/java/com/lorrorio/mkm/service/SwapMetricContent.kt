/*
 * Shows swap usage as one compact overlay metric, passing the usage fraction itself with the
 * service's shared display states and "swap_usage" history.
 */
package com.lorrorio.mkm.service

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapCalls
import androidx.compose.runtime.Composable
import com.lorrorio.mkm.data.HomeData

class SwapMetricContent(
    private val service: OverlayService,
    private val homeData: HomeData
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // With no swap in use, the fraction 0 gives "0%". A fraction of 0.128 shows as "12%"
        // because toInt truncates.
        service.CompactMetric(
            "SWAP",
            "${(homeData.swap.usagePercent * 100).toInt()}%",
            homeData.swap.usagePercent,
            service.showProgressBarsState,
            Icons.Default.SwapCalls,
            service.showIconsOnlyState,
            service.metricHistory["swap_usage"]
        )
    }
}
