package com.lorrorio.mkm.data.model

/** One CPU core; usage is a 0 to 1 fraction and currentFreq a display string. */
data class CpuCore(
    val id: Int,
    val isOnline: Boolean = true,
    val usage: Float = 0f,
    val currentFreq: String = ""
)
