package com.lorrorio.mkm.data.model

/** One battery power reading; currents and voltages are in µA and µV, the battery level in percent. */
data class PowerStatus(
    val voltageMicrovolts: Long = 0L,
    val currentMicroamps: Long = 0L,
    val rawPowerMicrowatts: Long = 0L,
    val rawPowerW: Float = 0f,
    val calibratedPowerW: Float = 0f,
    val batteryLevel: Int = 0,
    val calibrationMultiplier: Float = 1f,
    val isCharging: Boolean = false
)
