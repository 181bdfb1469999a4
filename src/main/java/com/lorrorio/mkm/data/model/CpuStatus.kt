package com.lorrorio.mkm.data.model

/** The CPU as a whole; overallUsage is a 0 to 1 fraction. */
data class CpuStatus(
    val clusters: List<CpuCluster> = emptyList(),
    val cores: List<CpuCore> = emptyList(),
    val overallUsage: Float = 0f
)
