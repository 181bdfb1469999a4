package com.lorrorio.mkm.shell

import java.io.IOException
import kotlin.concurrent.thread

/** Runs shell commands as root through `su -c`, falling back to a plain `sh -c` when su is refused. */
object ShellManager {
    /**
     * exitCode is the process's exit status, or -1 when no shell could be started.
     */
    data class Result(val stdout: String, val stderr: String, val exitCode: Int) {
        val isSuccess: Boolean get() = exitCode == 0
    }

    /** Whether su accepted a command; checked once, on first use. */
    val isRootAvailable: Boolean by lazy { run(listOf("su", "-c", "true"))?.isSuccess == true }

    fun exec(cmd: String): Result =
        run(if (isRootAvailable) listOf("su", "-c", cmd) else listOf("sh", "-c", cmd))
            ?: Result("", "Could not start a shell", -1)

    private fun run(command: List<String>): Result? = try {
        val process = ProcessBuilder(command).start()
        // Closing stdin at once gives a command that reads input an end of file instead of a wait.
        process.outputStream.close()
        var stderr = ""
        // stderr is drained beside stdout, so neither pipe can fill up and stall the command.
        val errReader = thread { stderr = process.errorStream.bufferedReader().readText() }
        val stdout = process.inputStream.bufferedReader().readText()
        // join makes the stderr text complete before it goes into the Result.
        errReader.join()
        Result(stdout, stderr, process.waitFor())
    } catch (e: IOException) {
        null
    }
}
