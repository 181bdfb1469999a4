/*
 * Gathers storage details by running shell scripts and parsing their text output: one line per
 * partition, a storage type string, and key=value lines about a UFS devfreq controller.
 * Unparseable partition lines are dropped. Missing UFS values become "unknown", "0" or empty lists
 * rather than errors.
 */
package com.lorrorio.mkm.data.provider

import com.lorrorio.mkm.data.model.StoragePartition
import com.lorrorio.mkm.data.model.StorageStatus
import com.lorrorio.mkm.data.model.UfsStatus
import com.lorrorio.mkm.shell.ShellManager
import com.lorrorio.mkm.shell.StorageScripts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StorageProvider {

    suspend fun getStorageStatus(): StorageStatus = withContext(Dispatchers.IO) {
        StorageStatus(
            partitions = ShellManager.exec(StorageScripts.getPartitions()).stdout.lines().mapNotNull(::parsePartition),
            type = ShellManager.exec(StorageScripts.getStorageType()).stdout.trim().ifEmpty { "Unknown" },
            ufsStatus = readUfs()
        )
    }

    /**
     * "mount blockSize <df figures>"; the figures are read from the end (total, used, available,
     * use%, mounted on), as a long filesystem name can push them onto a line of their own.
     */
    private fun parsePartition(line: String): StoragePartition? {
        val f = line.trim().split(Regex("\\s+"))
        // Seven fields at minimum: mount, block size, then the five figures. For "/data 4096
        // /dev/block/dm-5 115000000 60000000 55000000 53% /data", total is 115000000 KiB, shown as
        // "109.7 GB", usage is about 0.52 and rawTotal is 117760000000 bytes.
        if (f.size < 7) return null
        // Without a numeric total the line is not a partition (a header, say) and is skipped;
        // unreadable used or free figures only become 0.
        val total = f[f.size - 5].toLongOrNull() ?: return null
        val used = f[f.size - 4].toLongOrNull() ?: 0L
        val free = f[f.size - 3].toLongOrNull() ?: 0L
        return StoragePartition(
            mountPoint = f[0],
            total = formatKb(total),
            used = formatKb(used),
            free = formatKb(free),
            usagePercent = if (total > 0) used.toFloat() / total else 0f,
            rawTotal = total * 1024,
            rawUsed = used * 1024,
            blockSize = f[1].toLongOrNull() ?: 0L
        )
    }

    private fun readUfs(): UfsStatus {
        val values = ShellManager.exec(StorageScripts.getUfsController()).stdout.lines()
            .filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=').trim() }
        // No path line means the script found no controller; every other value depends on it.
        val path = values["path"] ?: return UfsStatus(debugInfo = "No folder matching /sys/class/devfreq/*ufs*")
        fun words(name: String) = values[name].orEmpty().split(' ').filter { it.isNotEmpty() }
        val governor = values["governor"].orEmpty()
        return UfsStatus(
            controllerPath = path,
            currentGovernor = governor.ifEmpty { "unknown" },
            availableGovernors = words("available_governors"),
            isSupported = true,
            debugInfo = if (governor.isEmpty()) "Nothing read from $path/governor" else "",
            currentFreq = values["cur_freq"].orEmpty().ifEmpty { "0" },
            minFreq = values["min_freq"].orEmpty().ifEmpty { "0" },
            maxFreq = values["max_freq"].orEmpty().ifEmpty { "0" },
            availableFrequencies = words("available_frequencies")
        )
    }
}
