/*
 * Shows GPU load as one compact overlay metric, passing the load fraction itself with the
 * service's shared display states and "gpu_usage" history.
 */
package com.lorrorio.mkm.service

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideogameAsset
import androidx.compose.runtime.Composable
import com.lorrorio.mkm.data.HomeData

class GpuMetricContent(
    private val service: OverlayService,
    private val homeData: HomeData
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // toInt truncates, so a load of 0.999 shows as "99%".
        service.CompactMetric(
            "GPU",
            "${(homeData.gpu.loadPercent * 100).toInt()}%",
            homeData.gpu.loadPercent,
            service.showProgressBarsState,
            Icons.Default.VideogameAsset,
            service.showIconsOnlyState,
            service.metricHistory["gpu_usage"]
        )
    }
}
