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

    /** Escapes single quotes so the value stays inside its single-quoted shell argument. */
    private fun quoteArg(value: String): String = value.replace("'", "'\\''")
}
