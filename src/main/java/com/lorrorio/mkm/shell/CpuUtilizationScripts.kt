package com.lorrorio.mkm.shell

/** Scripts for reading CPU utilization data as raw /proc/stat lines. */
object CpuUtilizationScripts {
    /** Raw aggregate `cpu ` line only. */
    fun getCpuStatOverall(): String = "grep '^cpu ' /proc/stat"

    /** Raw per-core `cpu0`, `cpu1`, ... lines. */
    fun getCpuStatPerCore(): String = "grep '^cpu[0-9]' /proc/stat"

    /** Raw aggregate + per-core lines in one read. */
    fun getCpuStatAll(): String = "grep '^cpu' /proc/stat"

    /** Current kHz of the given cores, one line each; a core without cpufreq prints none. */
    fun getCoreCurFreqs(coreIds: List<String>): String =
        "cat ${coreIds.joinToString(" ") { "/sys/devices/system/cpu/cpu$it/cpufreq/scaling_cur_freq" }} 2>/dev/null"
}
