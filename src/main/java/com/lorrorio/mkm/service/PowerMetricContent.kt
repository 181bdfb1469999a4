/*
 * Shows power draw as signed watts in one compact overlay metric, with no progress fraction and
 * the "power_usage" history.
 */
package com.lorrorio.mkm.service

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.runtime.Composable
import com.lorrorio.mkm.data.HomeData

class PowerMetricContent(
    private val homeData: HomeData,
    private val service: OverlayService
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The sign comes from isCharging: charging at 4.5 W reads "+4.50 W", and discharging at
        // 1.234 W reads "-1.23 W".
        val sign = if (homeData.power.isCharging) "+" else "-"
        val powerText = sign + "%.2f W".format(homeData.power.calibratedPowerW)
        service.CompactMetric(
            "PWR", powerText, 0f, false,
            Icons.Default.FlashOn, service.showIconsOnlyState, service.metricHistory["power_usage"]
        )
    }
}
