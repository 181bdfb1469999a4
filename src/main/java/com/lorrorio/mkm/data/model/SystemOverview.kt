/*
 * Immutable device summary; every field defaults to empty text or false.
 */
package com.lorrorio.mkm.data.model

data class SystemOverview(
    val deviceName: String = "",
    val kernelVersion: String = "",
    val isShizukuActive: Boolean = false,
    val isRootActive: Boolean = false
)
