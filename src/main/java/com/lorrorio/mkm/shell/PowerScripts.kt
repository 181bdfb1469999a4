package com.lorrorio.mkm.shell

/** Scripts for the battery's power readings and the GPU benchmark. */
object PowerScripts {
    /**
     * current_now and voltage_now here are read as µA and µV, so their product over 1e12 is watts:
     * 500000 × 4000000 / 1e12 = 2 W.
     */
    private const val BATTERY = "/sys/class/power_supply/battery"
    /**
     * The GPU's kgsl device folder, holding gpu_busy_percentage and gpu_available_frequencies.
     */
    private const val GPU = "/sys/class/kgsl/kgsl-3d0"
    /**
     * The min_freq and max_freq written by the benchmark live here, inside the GPU folder.
     */
    private const val DEVFREQ = "$GPU/devfreq"

    /**
     * `current_now voltage_now capacity` (µA, µV, percent) on one line. The unquoted echo joins
     * the three files' lines; missing files leave the line blank or short.
     */
    fun getPowerAndVoltage(): String =
        "echo $(cat $BATTERY/current_now $BATTERY/voltage_now $BATTERY/capacity)"

    /** The GPU's busy percentage file as is, e.g. "37 %". */
    fun getGpuBusy(): String = "cat $GPU/gpu_busy_percentage"

    /** The battery's temperature file, in tenths of °C. */
    fun getBatteryTemp(): String = "cat $BATTERY/temp"

    /**
     * Pins the GPU to each available frequency (min = max), samples its busy percentage and the
     * battery's power five times over a second, then restores the old limits. Prints CSV with a
     * header: frequency in MHz, mean busy %, perf (MHz × busy / 100), mean battery power in W
     * and the sample count.
     */
    fun getGpuBenchmarkTelemeteryLoop(): String = """
        # max is written on both sides of min, so the pair is accepted whether the new
        # frequency lies above or below the current window.
        pin() { echo $2 > $DEVFREQ/max_freq; echo $1 > $DEVFREQ/min_freq; echo $2 > $DEVFREQ/max_freq; }
        oldmin=$(cat $DEVFREQ/min_freq); oldmax=$(cat $DEVFREQ/max_freq)
        echo freq,busy,perf,power_w,samples
        for f in $(cat $GPU/gpu_available_frequencies); do
            pin ${'$'}f ${'$'}f
            for i in 1 2 3 4 5; do
                sleep 0.2
                # busy file is "37 %", so the current and voltage are fields 3 and 4
                echo $(cat $GPU/gpu_busy_percentage $BATTERY/current_now $BATTERY/voltage_now)
            done | awk -v f=${'$'}f '{ b += $1; c = $3 < 0 ? -$3 : $3; p += c * $4 / 1e12; n++ }
                END { m = f / 1e6; printf "%d,%.1f,%.1f,%.3f,%d\n", m, b / n, m * b / n / 100, p / n, n }'
        done
        pin ${'$'}oldmin ${'$'}oldmax
    """.trimIndent()
}
