package com.lorrorio.mkm.data.provider

import com.lorrorio.mkm.data.RamData
import com.lorrorio.mkm.data.model.MemoryInfo
import com.lorrorio.mkm.data.model.SwapDeviceInfo
import com.lorrorio.mkm.data.model.SwapInfo
import com.lorrorio.mkm.shell.MemoryScripts
import com.lorrorio.mkm.shell.ShellManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MemoryProvider {

    /** Throws IllegalStateException, with the shell's message, when /proc/meminfo cannot be read. */
    suspend fun getRamData(): RamData = withContext(Dispatchers.IO) {
        val res = ShellManager.exec(MemoryScripts.getMeminfo())
        // Each line is "Name:   value kB"; values are KiB.
        val kb = res.stdout.lines().associate {
            // A line with no number after the colon maps to 0.
            it.substringBefore(':') to (it.substringAfter(':').trim().substringBefore(' ').toLongOrNull() ?: 0L)
        }
        val total = kb["MemTotal"] ?: 0L
        // This check also guards the division by total below, so usagePercent never divides by
        // zero.
        check(res.isSuccess && total > 0) { res.stderr.trim().ifEmpty { "Could not read /proc/meminfo" } }
        // If MemAvailable is missing it is 0, and used then equals total.
        val available = kb["MemAvailable"] ?: 0L
        val swapTotal = kb["SwapTotal"] ?: 0L
        val swapFree = kb["SwapFree"] ?: 0L
        // Columns: Filename Type Size Used Priority, after one header line.
        val devices = ShellManager.exec(MemoryScripts.getSwaps()).stdout.lines().drop(1)
            .map { it.trim().split(Regex("\\s+")) }
            .filter { it.size >= 5 }
            .map { SwapDeviceInfo(it[0], it[1], formatKb(it[2].toLongOrNull() ?: 0L), formatKb(it[3].toLongOrNull() ?: 0L), it[4].toIntOrNull() ?: 0) }
        // Example: total 8,000,000 kB and available 2,000,000 kB give usage 0.75.
        RamData(
            memory = MemoryInfo(formatKb(total), formatKb(total - available), formatKb(available), (total - available).toFloat() / total),
            swap = SwapInfo(
                total = formatKb(swapTotal),
                used = formatKb(swapTotal - swapFree),
                free = formatKb(swapFree),
                usagePercent = if (swapTotal > 0) (swapTotal - swapFree).toFloat() / swapTotal else 0f,
                isActive = swapTotal > 0
            ),
            swapDevices = devices
        )
    }
}

/** A KiB count for display: whole MB below 1 GB ("512 MB"), else GB with one decimal ("1.5 GB"). */
internal fun formatKb(kb: Long): String {
    // Whole MB are taken first: 1,572,864 kB is 1536 MB, which shows as "1.5 GB". The format uses
    // the default locale, so the decimal mark may be a comma.
    val mb = kb / 1024
    return if (mb < 1024) "$mb MB" else "%.1f GB".format(mb / 1024f)
}
