/*
 * Immutable UFS controller snapshot; its defaults describe an unsupported controller, and
 * frequencies are kept as text that defaults to "0".
 */
package com.lorrorio.mkm.data.model

data class UfsStatus(
    val controllerPath: String = "",
    val currentGovernor: String = "unknown",
    val availableGovernors: List<String> = emptyList(),
    val isSupported: Boolean = false,
    val debugInfo: String = "",
    val currentFreq: String = "0",
    val minFreq: String = "0",
    val maxFreq: String = "0",
    val availableFrequencies: List<String> = emptyList()
)
