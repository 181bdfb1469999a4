package com.lorrorio.mkm.data

import com.lorrorio.mkm.data.model.MemoryInfo
import com.lorrorio.mkm.data.model.SwapDeviceInfo
import com.lorrorio.mkm.data.model.SwapInfo

/** What the RAM screen shows: memory, swap totals and one entry per swap device. */
data class RamData(
    val memory: MemoryInfo = MemoryInfo(),
    val swap: SwapInfo = SwapInfo(),
    val swapDevices: List<SwapDeviceInfo> = emptyList()
)
