package com.lorrorio.mkm.data.model

/** One GPU frequency of the GPU efficiency benchmark; powerW is already calibrated. */
data class GpuEfficiencyResult(
    val frequency: Long,
    val performance: Float,
    val powerW: Float,
    val efficiency: Float
)
