package com.lorrorio.mkm.shell

/** Scripts for RAM and swap. */
object MemoryScripts {
    /** Prints the kernel's memory counters, one `Name:   value kB` per line. */
    fun getMeminfo(): String = "cat /proc/meminfo"

    /** Prints the swap areas in use: a header line, then one line per area (sizes in KiB). */
    fun getSwaps(): String = "cat /proc/swaps"

    /** Makes a file of sizeMb MB at path, formats it as swap and turns it on; stops at the first failing step. */
    fun createSwapFile(path: String, sizeMb: Int): String {
        // Wraps path in single quotes and turns each quote inside into '\'' so spaces or shell
        // characters stay one argument.
        val file = "'" + path.replace("'", "'\\''") + "'"
        return "dd if=/dev/zero of=$file bs=1M count=$sizeMb && chmod 600 $file && mkswap $file && swapon $file"
    }
}
