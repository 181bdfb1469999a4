package com.lorrorio.mkm.data

import com.lorrorio.mkm.data.model.CpuStatus
import com.lorrorio.mkm.data.model.GpuStatus
import com.lorrorio.mkm.data.model.MemoryInfo
import com.lorrorio.mkm.data.model.PowerStatus
import com.lorrorio.mkm.data.model.SwapInfo

/** One reading of everything the overlay shows; temperatures are in °C. */
data class HomeData(
    val cpu: CpuStatus = CpuStatus(),
    val gpu: GpuStatus = GpuStatus(),
    val memory: MemoryInfo = MemoryInfo(),
    val swap: SwapInfo = SwapInfo(),
    val power: PowerStatus = PowerStatus(),
    val cpuTemp: Float = 0f,
    val batteryTemp: Float = 0f
)
