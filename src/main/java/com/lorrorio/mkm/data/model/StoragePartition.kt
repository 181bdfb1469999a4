package com.lorrorio.mkm.data.model

// Domain model: Represents a single storage partition
data class StoragePartition(
    val mountPoint: String,
    val total: String,
    val used: String,
    val free: String,
    val usagePercent: Float,
    val rawTotal: Long,
    val rawUsed: Long,
    val blockSize: Long = 0
)
