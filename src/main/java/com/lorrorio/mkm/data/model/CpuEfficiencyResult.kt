package com.lorrorio.mkm.data.model

/** One step of the CPU efficiency benchmark. */
data class CpuEfficiencyResult(
    val targetFreqMhz: Long,
    val avgRawPowerW: Float,
    val avgLoadPercent: Float,
    val efficiencyScore: Float,
    val idleBaselinePowerW: Float
)
