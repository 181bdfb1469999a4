package com.lorrorio.mkm.data.provider

import com.lorrorio.mkm.data.model.CpuCluster
import com.lorrorio.mkm.data.model.CpuCore
import com.lorrorio.mkm.data.model.CpuStatus
import com.lorrorio.mkm.shell.CpuScripts
import com.lorrorio.mkm.shell.CpuUtilizationScripts
import com.lorrorio.mkm.shell.ShellManager
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class CpuProvider {

    suspend fun getCpuStatus(): CpuStatus = withContext(Dispatchers.IO) {
        // Every cpufreq and online file comes from this one read; clusters and cores are built
        // from it.
        val files = readFiles(CpuScripts.getCpuFiles())
        val before = ShellManager.exec(CpuUtilizationScripts.getCpuStatAll()).stdout
        // Usage is the share of ticks spent busy between two reads, so the reads need a gap.
        delay(300)
        val usage = cpuStatUsage(before, ShellManager.exec(CpuUtilizationScripts.getCpuStatAll()).stdout)
        // Clusters come from the policyN/related_cpus keys and are sorted by policy number N.
        val clusters = files.keys
            .mapNotNull { Regex("cpufreq/policy(\\d+)/related_cpus").matchEntire(it)?.groupValues?.get(1)?.toInt() }
            .sorted()
            .map { id ->
                fun file(name: String) = files["cpufreq/policy$id/$name"].orEmpty()
                // Space-separated lists; the filter drops the empty items left by double spaces or
                // a trailing space.
                fun words(name: String) = file(name).split(' ').filter { it.isNotEmpty() }
                CpuCluster(
                    id = id,
                    coreIds = words("related_cpus").map { it.toInt() },
                    currentFreq = cpuFreqLabel(file("scaling_cur_freq")),
                    minFreq = cpuFreqLabel(file("scaling_min_freq")),
                    maxFreq = cpuFreqLabel(file("scaling_max_freq")),
                    governor = file("scaling_governor"),
                    availableGovernors = words("scaling_available_governors"),
                    availableFrequencies = words("scaling_available_frequencies")
                )
            }
        // A policy's cores share its clock; a core without an online file (often cpu0) is online.
        val cores = clusters.flatMap { cluster ->
            cluster.coreIds.map { id ->
                val online = files["cpu$id/online"] != "0"
                // An offline core gets a blank frequency. A core missing from /proc/stat gets
                // usage 0.
                CpuCore(id, online, usage["cpu$id"] ?: 0f, if (online) cluster.currentFreq else "")
            }
        }
        CpuStatus(clusters, cores, usage["cpu"] ?: 0f)
    }

    suspend fun getCpuTemperatures(): List<Pair<String, Float>> = withContext(Dispatchers.IO) {
        val files = readFiles(CpuScripts.getThermalZones())
        // Each ".../type" entry pairs with its sibling ".../temp", in millidegrees: 45000 gives 45
        // °C. Zones whose type lacks "cpu" are dropped.
        files.mapNotNull { (path, type) ->
            val temp = files[path.replace("/type", "/temp")]?.toFloatOrNull()
            if (path.endsWith("/type") && type.contains("cpu", ignoreCase = true) && temp != null) {
                type to temp / 1000f
            } else null
        }
    }

    /** Runs a script that prints `path:value` lines and maps each path to its value. */
    private fun readFiles(script: String): Map<String, String> =
        ShellManager.exec(script).stdout.lines()
            .mapNotNull { line -> line.split(':', limit = 2).takeIf { it.size == 2 } }
            .associate { (path, value) -> path to value.trim() }
}

/** A kHz value as shown: "1.80 GHz" from 1 GHz up, else "600 MHz"; blank when unreadable. */
internal fun cpuFreqLabel(khz: String): String {
    // Example: "1800000" gives "1.80 GHz". "600000" gives "600 MHz". Integer division makes
    // "999999" show as "999 MHz".
    val value = khz.trim().toLongOrNull() ?: return ""
    return if (value >= 1_000_000) String.format(Locale.US, "%.2f GHz", value / 1e6) else "${value / 1000} MHz"
}

/**
 * The usage of each `/proc/stat` cpu line ("cpu" for all cores, "cpu0", ...) between two reads:
 * 1 − Δidle/Δtotal, with iowait counted as idle and the total over the first eight columns (the
 * guest columns are already inside user); 0 when no ticks passed.
 */
internal fun cpuStatUsage(before: String, after: String): Map<String, Float> {
    // Only lines with more than five fields count. toLong throws if one of the first eight columns
    // is not a number.
    fun ticks(stat: String) = stat.lines()
        .map { it.trim().split(Regex("\\s+")) }
        .filter { it.size > 5 }
        .associate { it[0] to it.drop(1).take(8).map(String::toLong) }
    val old = ticks(before)
    return ticks(after).mapValues { (name, now) ->
        val was = old[name] ?: now
        val total = now.sum() - was.sum()
        // Columns 3 and 4 are idle and iowait. Example: Δtotal 1000 and Δidle 250 give 0.75.
        val idle = now[3] + now[4] - was[3] - was[4]
        if (total > 0) 1f - idle.toFloat() / total else 0f
    }
}
