package com.lorrorio.mkm.data.model

/**
 * One cpufreq policy. Frequencies are display strings such as "1.80 GHz"; availableFrequencies
 * holds the raw kHz values that the policy accepts.
 */
data class CpuCluster(
    val id: Int,
    val coreIds: List<Int> = emptyList(),
    val currentFreq: String = "",
    val minFreq: String = "",
    val maxFreq: String = "",
    val governor: String = "",
    val availableGovernors: List<String> = emptyList(),
    val availableFrequencies: List<String> = emptyList()
)
