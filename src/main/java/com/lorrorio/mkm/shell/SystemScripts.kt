package com.lorrorio.mkm.shell

/** Scripts for the drawer's system overview. */
object SystemScripts {
    /** "Linux version <release> (<builder>) ...": the release is the third word. */
    fun getKernelVersion(): String = "cat /proc/version"
}
