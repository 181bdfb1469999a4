package com.lorrorio.mkm.data.provider

import android.content.Context
import com.lorrorio.mkm.data.HomeData
import com.lorrorio.mkm.data.model.GpuStatus
import com.lorrorio.mkm.shell.PowerScripts
import com.lorrorio.mkm.shell.ShellManager

/** Reads one [HomeData] for the overlay through the providers that the CPU, RAM and Power screens use. */
class HomeDataProvider(context: Context) {
    // Kept between reads, so a provider that keeps state between samples keeps it here too.
    private val cpuProvider = CpuProvider()
    private val memoryProvider = MemoryProvider()
    /**
     * PowerProvider needs the Context; the others do not.
     */
    private val powerProvider = PowerProvider(context)

    /**
     * The multiplier is passed on each call rather than stored, so the caller decides when a new
     * calibration applies.
     */
    suspend fun read(multiplier: Float): HomeData {
        val ram = memoryProvider.getRamData()
        // The GPU prints its busy share as "37 %"; the battery its temperature in tenths of °C.
        val gpuBusy = ShellManager.exec(PowerScripts.getGpuBusy()).stdout.substringBefore('%').trim()
        val batteryTemp = ShellManager.exec(PowerScripts.getBatteryTemp()).stdout.trim()
        // Unreadable GPU and battery outputs become 0. cpuTemp is the hottest CPU zone, or 0 when
        // none matched.
        return HomeData(
            cpu = cpuProvider.getCpuStatus(),
            gpu = GpuStatus((gpuBusy.toFloatOrNull() ?: 0f) / 100f),
            memory = ram.memory,
            swap = ram.swap,
            power = powerProvider.getPowerStatus(multiplier),
            cpuTemp = cpuProvider.getCpuTemperatures().maxOfOrNull { it.second } ?: 0f,
            batteryTemp = (batteryTemp.toFloatOrNull() ?: 0f) / 10f
        )
    }
}
