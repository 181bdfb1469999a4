package com.lorrorio.mkm.data.model

// Holds the storage partitions, storage type and UFS status
data class StorageStatus(
    val partitions: List<StoragePartition> = emptyList(),
    val type: String = "Unknown",
    val ufsStatus: UfsStatus = UfsStatus()
)
