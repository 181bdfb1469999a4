package com.lorrorio.mkm.shell

/** Scripts for CPU policy knobs. */
object CpuScripts {
    /** Set cpufreq governor on a policy. */
    fun setGovernor(policyId: Int, governor: String): String =
        "printf '%s' '${quoteArg(governor)}' > /sys/devices/system/cpu/cpufreq/policy$policyId/scaling_governor"

    /** Write a raw frequency (kHz) to a policy's min/max. */
    fun setMinFreq(policyId: Int, freqKhz: String): String =
        "printf '%s' '${quoteArg(freqKhz)}' > /sys/devices/system/cpu/cpufreq/policy$policyId/scaling_min_freq"

    /**
     * The frequency string is written as given, with no unit conversion or range check; the kernel
     * decides whether the value is accepted.
     */
    fun setMaxFreq(policyId: Int, freqKhz: String): String =
        "printf '%s' '${quoteArg(freqKhz)}' > /sys/devices/system/cpu/cpufreq/policy$policyId/scaling_max_freq"

    /**
     * Writes a policy's min and max together. Max is written on both sides of min, so the pair is
     * accepted whether the new window lies above or below the current one.
     */
    fun setFreqLimits(policyId: Int, minKhz: String, maxKhz: String): String =
        listOf(setMaxFreq(policyId, maxKhz), setMinFreq(policyId, minKhz), setMaxFreq(policyId, maxKhz)).joinToString("; ")

    /** Each policy's id, min and max kHz on one line, e.g. `0 300000 1804800`. */
    fun getFreqLimits(): String =
        "cd /sys/devices/system/cpu/cpufreq && for p in policy*; do echo \${p#policy} $(cat \$p/scaling_min_freq) $(cat \$p/scaling_max_freq); done"

    /** Bring a core online (1) or take it offline (0). */
    fun setCoreOnline(coreId: Int, online: Boolean): String =
        "printf '%s' '${if (online) 1 else 0}' > /sys/devices/system/cpu/cpu$coreId/online"

    /**
     * Each core's online flag and each policy's files as `path:value` lines, paths relative to the
     * cpu folder (`cpu5/online:1`, `cpufreq/policy4/scaling_governor:schedutil`).
     */
    fun getCpuFiles(): String =
        "cd /sys/devices/system/cpu && grep -s . cpu[0-9]*/online cpufreq/policy*/related_cpus cpufreq/policy*/scaling_*"

    /** Each thermal zone's type and temp (millidegrees) as `thermal_zone0/type:cpu-0-0` lines. */
    fun getThermalZones(): String =
        "cd /sys/class/thermal && grep -s . thermal_zone*/type thermal_zone*/temp"

    /** Escapes single quotes so the value stays inside its single-quoted shell argument. */
    private fun quoteArg(value: String): String = value.replace("'", "'\\''")
}
