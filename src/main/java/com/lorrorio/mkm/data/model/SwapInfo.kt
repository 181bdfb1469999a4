package com.lorrorio.mkm.data.model

/** Swap totals as display strings; usagePercent is a 0 to 1 fraction. */
data class SwapInfo(
    val total: String = "0 MB",
    val used: String = "0 MB",
    val free: String = "0 MB",
    val usagePercent: Float = 0f,
    val isActive: Boolean = false
)
