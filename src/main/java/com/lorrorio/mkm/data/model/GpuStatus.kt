package com.lorrorio.mkm.data.model

/** GPU load as a 0 to 1 fraction. */
data class GpuStatus(val loadPercent: Float = 0f)
