package com.lorrorio.mkm.data.model

/** RAM sizes as display strings; usagePercent is a 0 to 1 fraction. */
data class MemoryInfo(
    val total: String = "0 MB",
    val used: String = "0 MB",
    val available: String = "0 MB",
    val usagePercent: Float = 0f
)
