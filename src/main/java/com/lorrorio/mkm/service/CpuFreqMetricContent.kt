/*
 * Shows each CPU cluster's current frequency in one compact overlay metric, with no progress
 * fraction and the "cpu_freq" history.
 */
package com.lorrorio.mkm.service

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.runtime.Composable
import com.lorrorio.mkm.data.HomeData

class CpuFreqMetricContent(
    private val homeData: HomeData,
    private val service: OverlayService
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Sorting by id keeps the cluster order fixed. "1.80 GHz" and "2.40 GHz" become "1.80G
        // 2.40G", and an empty cluster list gives empty text.
        val freqs = homeData.cpu.clusters
            .sortedBy { it.id }
            .joinToString(" ") { cluster ->
                cluster.currentFreq.replace(" GHz", "G").replace(" MHz", "M")
            }
        service.CompactMetric(
            "FREQ", freqs, 0f, false,
            Icons.Default.Speed, service.showIconsOnlyState, service.metricHistory["cpu_freq"]
        )
    }
}
