/*
 * Reads battery current and voltage into a power figure in watts and uses it to measure how
 * efficiently the CPU and GPU work. getPowerStatus first tries a shell script's current, voltage
 * and capacity readout, then falls back to BatteryManager and the sticky battery intent; both
 * paths build the same PowerStatus, with power scaled by a calibration multiplier. The CPU
 * benchmark samples that power every 200 ms in a side coroutine, first at idle and then while
 * every policy is pinned to each of seven frequencies and stress loops run on all processors. It
 * turns /proc/stat tick deltas from getNativeCpuStats into a load and divides that load by power.
 * The GPU benchmark hands its work to a shell script and parses the script's CSV output, and each
 * benchmark returns its results together with a text log.
 */
package com.lorrorio.mkm.data.provider

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.lorrorio.mkm.data.model.CpuEfficiencyResult
import com.lorrorio.mkm.data.model.GpuEfficiencyResult
import com.lorrorio.mkm.data.model.PowerStatus
import com.lorrorio.mkm.shell.CpuScripts
import com.lorrorio.mkm.shell.CpuUtilizationScripts
import com.lorrorio.mkm.shell.PowerScripts
import com.lorrorio.mkm.shell.ShellManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The only state is an optional Context, which just the BatteryManager fallback needs; without it
 * that fallback returns a PowerStatus carrying only the multiplier.
 */
class PowerProvider(private val context: Context? = null) {

    suspend fun getPowerStatus(multiplier: Float = 1.0f): PowerStatus = withContext(Dispatchers.IO) {
        val output = ShellManager.exec(PowerScripts.getPowerAndVoltage()).stdout
        
        try {
            if (output.isNotBlank()) {
                // Expects "current voltage [capacity]" separated by single spaces; a field that
                // doesn't parse becomes 0 rather than throwing.
                val parts = output.trim().split(" ")
                if (parts.size >= 2) {
                    val currentNow = parts[0].toLongOrNull() ?: 0L
                    val voltageNow = parts[1].toLongOrNull() ?: 0L
                    val capacity = if (parts.size >= 3) parts[2].toIntOrNull() ?: 0 else 0
                    
                    // Only the case where both values are zero is treated as unreadable; if just
                    // one is zero, the shell path still returns, with a power of 0.
                    if (currentNow == 0L && voltageNow == 0L) {
                        return@withContext getPowerStatusFromBatteryManager(multiplier)
                    }
                    
                    val isCharging = currentNow > 0L // Positive means charging, negative means discharging
                    val absoluteCurrent = Math.abs(currentNow)
                    // µA × µV is 1e-12 W, so dividing by 1e6 gives µW: 500,000 µA × 4,000,000 µV =
                    // 2e12, then / 1e6 = 2,000,000 µW, which is 2 W on the next line.
                    val rawPowerUW = (absoluteCurrent * voltageNow) / 1_000_000
                    val rawPowerW = rawPowerUW / 1_000_000f
                    val calibratedPowerW = rawPowerW * multiplier
                    
                    return@withContext PowerStatus(
                        voltageMicrovolts = voltageNow,
                        currentMicroamps = absoluteCurrent,
                        rawPowerMicrowatts = rawPowerUW,
                        rawPowerW = rawPowerW,
                        calibratedPowerW = calibratedPowerW,
                        batteryLevel = capacity,
                        calibrationMultiplier = multiplier,
                        isCharging = isCharging
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached on blank output, on fewer than two fields, or after an exception while parsing.
        return@withContext getPowerStatusFromBatteryManager(multiplier)
    }

    private fun getPowerStatusFromBatteryManager(multiplier: Float): PowerStatus {
        val ctx = context ?: return PowerStatus(calibrationMultiplier = multiplier)
        
        try {
            val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return PowerStatus(calibrationMultiplier = multiplier)
            
            // Get current in microamperes!
            val currentProperty = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
            // The sign is dropped here, and the charging direction comes from bm.isCharging
            // instead.
            val absoluteCurrent = Math.abs(currentProperty.toLong())
            val isCharging = bm.isCharging
            
            // Get capacity
            var capacity = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            // getIntProperty returns Int.MIN_VALUE for an unsupported property. The sticky
            // ACTION_BATTERY_CHANGED intent is read instead: registerReceiver with a null receiver
            // just returns the last broadcast. For example, level 45 on scale 50 gives 45 × 100 /
            // 50 = 90.
            if (capacity == Int.MIN_VALUE || capacity <= 0) {
                val batteryStatus = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
                if (level >= 0 && scale > 0) {
                    capacity = (level * 100) / scale
                }
            }
            // Keeps the level in 0..100 even if the intent's level and scale give more than 100.
            capacity = capacity.coerceIn(0, 100)
            
            // Get voltage in microvolts (at 4.0V default if unknown)
            val batteryStatusIntent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val voltMV = batteryStatusIntent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0
            // EXTRA_VOLTAGE is in millivolts, so 3850 mV becomes 3,850,000 µV; a missing or zero
            // value is replaced by 4 V so that power isn't forced to 0.
            val voltageNow = if (voltMV > 0) (voltMV * 1000L) else 4_000_000L
            
            // Uses the same µA × µV / 1e6 conversion as the shell path, so both paths report power
            // on the same scale.
            val rawPowerUW = (absoluteCurrent * voltageNow) / 1_000_000
            val rawPowerW = rawPowerUW / 1_000_000f
            val calibratedPowerW = rawPowerW * multiplier
            
            return PowerStatus(
                voltageMicrovolts = voltageNow,
                currentMicroamps = absoluteCurrent,
                rawPowerMicrowatts = rawPowerUW,
                rawPowerW = rawPowerW,
                calibratedPowerW = calibratedPowerW,
                batteryLevel = capacity,
                calibrationMultiplier = multiplier,
                isCharging = isCharging
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure, such as a missing service or a throwing property read, yields a status
            // with only the multiplier set.
            return PowerStatus(calibrationMultiplier = multiplier)
        }
    }

    /**
     * Pairs a benchmark's parsed rows with the human-readable log built alongside them.
     */
    data class BenchmarkResult<T>(
        val data: List<T>,
        val logs: String
    )

    /** Tick counters of the aggregate `cpu` line of /proc/stat, and the cores' current kHz. */
    data class NativeCpuStats(
        val totalTicks: Long,
        val idleTicks: Long,
        val activeTicksPerCore: Long,
        val freqSamples: List<Long>
    )

    /**
     * Read through the shell, as a phone refuses /proc/stat to an app's own process. Active ticks
     * are split over the cores /proc/stat lists, so their delta per second of wall time (100
     * ticks) is a per-core load.
     */
    fun getNativeCpuStats(): NativeCpuStats {
        // user nice system idle iowait irq softirq steal; guest time is already inside user
        val ticks = ShellManager.exec(CpuUtilizationScripts.getCpuStatOverall()).stdout.trim()
            .split(Regex("\\s+")).drop(1).take(8).map { it.toLong() }
        /**
         * The total is the sum of the eight fields, and idle counts both idle and iowait, so
         * active is everything else.
         */
        val total = ticks.sum()
        val idle = ticks[3] + ticks[4]
        // Online cores only; their ids may have gaps
        val coreIds = ShellManager.exec(CpuUtilizationScripts.getCpuStatPerCore()).stdout.lines()
            .filter { it.isNotBlank() }.map { it.substringBefore(' ').removePrefix("cpu") }
        /**
         * Lines that aren't numbers are dropped, so freqSamples can be shorter than the list of
         * core ids.
         */
        val freqs = ShellManager.exec(CpuUtilizationScripts.getCoreCurFreqs(coreIds)).stdout.lines()
            .mapNotNull { it.trim().toLongOrNull() }
        /**
         * For example, 4000 active ticks over 8 listed cores gives 500 active ticks per core.
         */
        return NativeCpuStats(total, idle, (total - idle) / coreIds.size, freqs)
    }

    suspend fun runCpuBenchmarkKotlin(
        onProgress: (String) -> Unit,
        multiplier: Float = 1.0f
    ): BenchmarkResult<CpuEfficiencyResult> = withContext(Dispatchers.IO) {
        val telemetryLogs = StringBuilder()
        val results = mutableListOf<CpuEfficiencyResult>()

        // One stress coroutine is started per processor the runtime reports.
        val totalCores = Runtime.getRuntime().availableProcessors()

        // Step 1: Get Idle statistics
        onProgress("Measuring Idle Baseline...")
        val idleStats = getNativeCpuStats()
        val idleRawPowerSamples = mutableListOf<Float>()
        var idleKeepSampling = true
        
        // The sampler runs beside the idle wait and adds about one reading every 200 ms, so
        // roughly 25 readings land in 5 s.
        val idleSamplerJob = launch {
            while (idleKeepSampling) {
                val powerStatus = getPowerStatus(multiplier)
                idleRawPowerSamples.add(powerStatus.calibratedPowerW)
                delay(200)
            }
        }
        delay(5000) // Sample 5 seconds of idle
        idleKeepSampling = false
        // Joining before averaging makes sure the sampler has stopped adding to the list.
        idleSamplerJob.join()
        
        // With no samples the idle baseline is 0 rather than NaN from averaging an empty list.
        val idleAvgRawPowerW = if (idleRawPowerSamples.isNotEmpty()) idleRawPowerSamples.average().toFloat() else 0f
        
        // Each policy's own min and max kHz, written back when the steps end or are cancelled
        val oldLimits = ShellManager.exec(CpuScripts.getFreqLimits()).stdout.lines()
            .map { it.trim().split(' ') }.filter { it.size == 3 }

        /**
         * Each step pins every policy to f MHz (min = max = 200, 400 … 1400; seven runs) and runs
         * the same workload; the kernel rounds f to a frequency its table has.
         */
        try {
            for (f in 200..1400 step 200) {
                // f is in MHz and the limit files take kHz, so 600 MHz is written as "600000";
                // setting min and max equal pins each policy to one speed.
                oldLimits.forEach { (id, _, _) -> ShellManager.exec(CpuScripts.setFreqLimits(id.toInt(), "${f * 1000}", "${f * 1000}")) }
                onProgress("CPU Frequency: $f MHz (Online Stress Kernels)")
            
                // Power sampling flags
                var keepSampling = true
                val powerSamples = mutableListOf<Float>()

                // Each step gets its own sample list and flag, so readings from one frequency
                // never mix with another's.
                val powerMonitorJob = launch {
                    while (keepSampling) {
                        val powerStatus = getPowerStatus(multiplier)
                        powerSamples.add(powerStatus.calibratedPowerW)
                        delay(200)
                    }
                }

                // Ticks are read before the burners start, and again after they finish, to bracket
                // exactly the stress period.
                val startStats = getNativeCpuStats()
                val startTime = System.currentTimeMillis()

                // Run the stress kernels on every core and wait until all of them finish
                coroutineScope {
                    // coroutineScope returns only after every burner finishes, so the measured
                    // time spans the slowest core.
                    repeat(totalCores) { threadId ->
                        launch(Dispatchers.Default) {
                            var dummy = 0L
                        
                            // Burner 1: Matrix Multiply
                            val size = 256
                            // Ten passes of a 256 × 256 multiply come to about 167 million
                            // multiply-adds per thread.
                            val a = Array(size) { DoubleArray(size) { col -> (threadId + col).toDouble() } }
                            val b = Array(size) { DoubleArray(size) { col -> (col * 2 + threadId).toDouble() } }
                            val c = Array(size) { DoubleArray(size) }
                            for (outer in 0 until 10) {
                                for (ii in 0 until size) {
                                    for (j in 0 until size) {
                                        var sum = 0.0
                                        for (k in 0 until size) {
                                            sum += a[ii][k] * b[k][j]
                                        }
                                        c[ii][j] = sum + outer
                                    }
                                }
                                dummy += c[0][0].toLong()
                            }

                            // Burner 2: Sieve of Eratosthenes
                            val sieveSize = 500000
                            val sieve = BooleanArray(sieveSize + 1) { true }
                            sieve[0] = false; sieve[1] = false
                            for (p in 2..Math.sqrt(sieveSize.toDouble()).toInt()) {
                                if (sieve[p]) {
                                    for (multiple in p * p..sieveSize step p) {
                                        sieve[multiple] = false
                                    }
                                }
                            }
                            // The prime count, like the other burners' results, is folded into
                            // dummy so the work has an observable result.
                            dummy += sieve.count { it }.toLong()

                            // Burner 3: Custom XORShift and Math
                            var xor = threadId.toLong()
                            for (n in 0 until 200000) {
                                xor = xor.xor(xor shl 13)
                                xor = xor.xor(xor ushr 17)
                                xor = xor.xor(xor shl 5)
                                xor += n * 0x9E3779B9L
                                val d = (xor and 0xFFFFL).toDouble()
                                val wave = Math.sin(d / 1000.0) *
                                        Math.cos(d / 2000.0) *
                                        Math.sqrt(d)
                                xor += (wave * 1000000).toLong()
                            }
                            dummy += xor

                            // Burner 4: Memory Crawler (L2 Cache Flushing)
                            val crawlerSize = 65536
                            val crawlerArr = LongArray(crawlerSize) { (it + threadId).toLong() }
                            val crawlerTmp = LongArray(crawlerSize)
                            for (x in 0 until 50000) {
                                // The largest product is 49,999 × 1597 ≈ 79.8 million, which still
                                // fits in an Int, and the modulo keeps idx within 0..65535.
                                val idx = (x * 1597 + 51749) % crawlerSize
                                crawlerArr[idx] = crawlerArr[idx].xor((x + dummy))
                                // Adding crawlerSize before the modulo turns idx 0's left
                                // neighbour into 65535 instead of a negative index.
                                crawlerTmp[idx] = crawlerArr[(idx + 1) % crawlerSize] + crawlerArr[(idx - 1 + crawlerSize) % crawlerSize]
                                dummy += (crawlerTmp[idx] and 0xFF)
                            }

                            // Burner 5: Integer & Float Math
                            var fVal = threadId.toDouble()
                            for (j in 0 until 100000) {
                                fVal = Math.sqrt(Math.abs(fVal) + j) * 
                                       Math.sin(fVal / 1000.0) * 
                                       Math.cos(fVal / 2000.0)
                                fVal += (Math.sqrt(j.toDouble()) * Math.sin(j / 100.0))
                                if (j % 1000 == 0) {
                                    dummy += (fVal.toLong())
                                }
                            }

                            // Prevent JIT from skipping block
                            if (dummy == -999999999L || fVal < -999999999.0) {
                                print("$dummy $fVal")
                            }
                        }
                    }
                }

                // Wall-clock seconds over which the tick delta below is spread.
                val measureDurationSec = (System.currentTimeMillis() - startTime) / 1000f
                keepSampling = false
                // Sampling stops only after the burners finish, and the join keeps the list from
                // changing while it is averaged.
                powerMonitorJob.join()
                val endStats = getNativeCpuStats()

                // Per-core active ticks per second at 100 ticks a second is a percentage: a delta
                // of 150 ticks over 2 s gives 150 × 100 / 200 = 75%.
                val loadPercent = (endStats.activeTicksPerCore - startStats.activeTicksPerCore) *
                        100f / (measureDurationSec * 100f)
                // Caps the load at 100%, which the tick delta can exceed when it covers slightly
                // more time than the measured wall time.
                val clampedLoad = if (loadPercent > 100f) 100f else loadPercent
                val avgPowerW = if (powerSamples.isNotEmpty()) powerSamples.average().toFloat() else 0f

                // Stream Diagnostics
                telemetryLogs.appendLine("Cpu[$f MHz]: Load=${clampedLoad}%, RawPowerW=${avgPowerW}W")
                telemetryLogs.appendLine("   CPU Total Ticks: ${endStats.totalTicks} (Delta: ${endStats.totalTicks - startStats.totalTicks})")
                telemetryLogs.appendLine("   Active Ticks: ${endStats.activeTicksPerCore} (Delta: ${endStats.activeTicksPerCore - startStats.activeTicksPerCore})")
                telemetryLogs.appendLine("   Idle Ticks: ${endStats.idleTicks} (Delta: ${endStats.idleTicks - startStats.idleTicks})")
                telemetryLogs.appendLine("   Freq Samples (Discarded, Dynamic): ${idleStats.freqSamples.joinToString(",")}")
                telemetryLogs.appendLine("")

                // The score is load per watt: 80% at 2 W scores 40, and a zero power average
                // scores 0.
                results.add(
                    CpuEfficiencyResult(
                        targetFreqMhz = f.toLong(),
                        avgRawPowerW = avgPowerW,
                        avgLoadPercent = clampedLoad,
                        efficiencyScore = if (avgPowerW > 0) clampedLoad / avgPowerW else 0f,
                        idleBaselinePowerW = idleAvgRawPowerW
                    )
                )
            }
        } finally {
            // Runs even if a step throws or the coroutine is cancelled, writing each policy's
            // saved min and max back.
            oldLimits.forEach { (id, min, max) -> ShellManager.exec(CpuScripts.setFreqLimits(id.toInt(), min, max)) }
        }

        return@withContext BenchmarkResult(data = results, logs = telemetryLogs.toString())
    }

    suspend fun runGpuBenchmark(
        onProgress: (String) -> Unit,
        multiplier: Float = 1.0f
    ): BenchmarkResult<GpuEfficiencyResult> = withContext(Dispatchers.IO) {
        val telemetryLogs = StringBuilder()
        onProgress("Launching Bulletproof ALU GPU Telemetry Benchmark...")
        
        // Run the benchmark script
        val output = ShellManager.exec(PowerScripts.getGpuBenchmarkTelemeteryLoop()).stdout
        
        // Only trimmed, non-blank output lines go into the log, while parsing reads the raw
        // output.
        telemetryLogs.appendLine("GPU ALU Stress Execution Telemetry (CSV Parsed):")
        for (line in output.lines()) {
            val trimmed = line.trim()
            if (trimmed.isNotBlank()) {
                telemetryLogs.appendLine(trimmed)
            }
        }
        
        // The multiplier is applied during parsing, so GPU power is calibrated the same way as the
        // battery readings.
        val parsedData = parseGpuCsv(output, multiplier)
        onProgress("Telemetry Completed Successfully!")
        
        return@withContext BenchmarkResult(data = parsedData, logs = telemetryLogs.toString())
    }

    /**
     * Of each row, only column 0 (frequency), column 2 (performance) and column 3 (watts) are
     * read, yet at least five columns are required.
     */
    private fun parseGpuCsv(content: String, multiplier: Float): List<GpuEfficiencyResult> {
        val results = mutableListOf<GpuEfficiencyResult>()
        // The first line is the CSV header
        for (line in content.lines().drop(1)) {
            if (line.isBlank()) continue
            val columns = line.split(",")
            // Short rows are skipped rather than being padded with zeros.
            if (columns.size < 5) continue
            try {
                val freq = columns[0].toLongOrNull() ?: 0L
                val perf = columns[2].toFloatOrNull() ?: 0f
                // For example, 2.5 W at a multiplier of 1.2 gives 3.0 W, so a performance of 120
                // yields an efficiency of 40.
                val powerW = (columns[3].toFloatOrNull() ?: 0f) * multiplier
                val efficiency = if (powerW > 0f) perf / powerW else 0f
                results.add(GpuEfficiencyResult(freq, perf, powerW, efficiency))
            } catch (e: Exception) {
                // Malformed rows are skipped
            }
        }
        return results
    }
}
