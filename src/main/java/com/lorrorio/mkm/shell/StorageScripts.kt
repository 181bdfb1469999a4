package com.lorrorio.mkm.shell

/** Scripts for storage partitions and the UFS controller's devfreq knobs. */
object StorageScripts {
    /**
     * One line per existing mount of /data, /system and /cache: the mount point, its block size
     * (0 when stat cannot tell), then the figures line of `df -k` (KiB). The trailing slashes
     * write each mount as a folder path, the form the device stand-in's su maps; `${p%/}` drops them.
     */
    fun getPartitions(): String =
        "for p in /data/ /system/ /cache/; do [ -d \$p ] && echo \"\${p%/} \$(stat -f -c %S \$p 2>/dev/null || echo 0) \$(df -k \$p | tail -n 1)\"; done"

    /** Prints UFS, eMMC or Unknown from the block devices present. */
    fun getStorageType(): String =
        "if [ -d /sys/block/sda ]; then echo UFS; elif [ -d /sys/block/mmcblk0 ]; then echo eMMC; else echo Unknown; fi"

    /**
     * For the first devfreq folder whose name contains "ufs": `path=<folder>`, then one
     * `name=value` line per knob. Prints nothing when there is no such folder.
     */
    fun getUfsController(): String =
        "for d in /sys/class/devfreq/*ufs*; do [ -d \"\$d\" ] || continue; echo \"path=\$d\"; " +
            "for f in governor available_governors cur_freq min_freq max_freq available_frequencies; do " +
            "echo \"\$f=\$(cat \"\$d/\$f\" 2>/dev/null)\"; done; break; done"

    /**
     * controllerPath is the folder printed after path= by getUfsController.
     */
    fun setGovernor(controllerPath: String, governor: String): String = write(controllerPath, "governor", governor)

    /** Frequencies are written as given (Hz, as the controller lists them); the kernel decides whether they apply. */
    fun setMinFreq(controllerPath: String, freq: String): String = write(controllerPath, "min_freq", freq)

    fun setMaxFreq(controllerPath: String, freq: String): String = write(controllerPath, "max_freq", freq)

    /**
     * printf '%s' writes the value with no trailing newline. The value and the path are
     * single-quoted, but file goes in raw, so it must be one of the fixed knob names passed by the
     * setters above.
     */
    private fun write(controllerPath: String, file: String, value: String): String =
        "printf '%s' '${quoteArg(value)}' > '${quoteArg(controllerPath)}/$file'"

    /** Escapes single quotes so the value stays inside its single-quoted shell argument. */
    private fun quoteArg(value: String): String = value.replace("'", "'\\''")
}
