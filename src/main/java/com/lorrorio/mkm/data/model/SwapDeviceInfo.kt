/*
 * Holds one swap device's path, type, size and usage text, and priority.
 */
package com.lorrorio.mkm.data.model

data class SwapDeviceInfo(
    val path: String,
    val type: String,
    val sizeUi: String,
    val usedUi: String,
    val priority: Int
)
