/*
 * Checks power readings and the CPU and GPU benchmarks against the device files under the
 * directory named by MKM_DEVICE_ROOT. The GPU test saves a multiplier of 2 through the shared
 * PowerViewModel and runs the benchmark from the Power screen. It then reads the devfreq limits
 * back. The CPU test calls PowerProvider directly and records the cpufreq limits at each progress
 * message. The status test reads the battery files, then rewrites them to reach the charging and
 * BatteryManager paths, restoring them in finally.
 */
package com.lorrorio.mkm

import android.os.BatteryManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorrorio.mkm.data.provider.PowerProvider
import com.lorrorio.mkm.ui.viewmodel.PowerViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class PowerTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * Root of the device file tree; every File in these tests is resolved against it.
     */
    private val root = System.getenv("MKM_DEVICE_ROOT")

    @Test
    fun gpuBenchmarkShowsOneCalibratedRowPerFrequencyAndRestoresLimits() {
        // Saved through the view model the activity shares with the overlay settings screen
        ViewModelProvider(composeRule.activity)[PowerViewModel::class.java].saveCalibrationMultiplier(2f)
        // Opens the Power screen from the drawer by its tag.
        composeRule.onNodeWithTag("nav_Power").performClick()
        composeRule.onNodeWithText("GPU Efficiency").performClick()
        composeRule.onNodeWithText("Run").performClick()
        // 0.85 A × 3.9 V = 3.315 W, times 2
        composeRule.waitUntil(timeoutMillis = 20_000) {
            // Waits until three nodes show the calibrated 6.63 W, one per GPU frequency checked
            // next.
            composeRule.onAllNodesWithText("6.63 W").fetchSemanticsNodes().size == 3
        }
        listOf("680 MHz", "465 MHz", "257 MHz").forEach { composeRule.onNodeWithText(it).assertExists() }
        val devfreq = File(root, "sys/class/kgsl/kgsl-3d0/devfreq")
        // After the run the limits are back at the lowest and highest listed frequencies, written
        // in Hz.
        assertEquals("257000000", File(devfreq, "min_freq").readText().trim())
        assertEquals("680000000", File(devfreq, "max_freq").readText().trim())
    }

    @Test
    fun cpuBenchmarkMeasuresTheLoadOfSevenSteps() {
        val cpufreq = File(root, "sys/devices/system/cpu/cpufreq")
        // Returns min and max for policy0 and then policy4, four strings in a fixed order that the
        // pinned comparison depends on.
        fun limits() = listOf(0, 4).flatMap { p -> listOf("min", "max").map { File(cpufreq, "policy$p/scaling_${it}_freq").readText().trim() } }
        val before = limits()
        val pinned = mutableListOf<List<String>>()
        val result = runBlocking {
            // Only progress messages starting with "CPU Frequency" snapshot the limits, so pinned
            // gets one entry per step.
            PowerProvider(composeRule.activity).runCpuBenchmarkKotlin({ if (it.startsWith("CPU Frequency")) pinned += limits() })
        }
        // Seven steps from 200 to 1400 MHz, 200 apart.
        assertEquals((200L..1400L step 200).toList(), result.data.map { it.targetFreqMhz })
        // Each step runs with every policy pinned to its frequency; the old limits come back after
        assertEquals((200..1400 step 200).map { f -> List(4) { "${f * 1000}" } }, pinned)
        assertEquals(before, limits())
        result.data.forEach {
            assertTrue(it.avgLoadPercent > 0f)
            // Each step's raw power is 0.85 A × 3.9 V, as the battery files do not change during
            // the run.
            assertEquals(3.315f, it.avgRawPowerW, 1e-3f)
        }
        // Each online core's sample is its policy's scaling_cur_freq, read through its cpufreq link
        val policyFreqs = listOf(0, 4).map { File(cpufreq, "policy$it/scaling_cur_freq").readText().trim() }
        // Samples are the comma-separated values after ": " on the first log line containing "Freq
        // Samples".
        val samples = result.logs.lines().first { "Freq Samples" in it }.substringAfter(": ").split(",")
        // The sample list is the assertion message, so a failing set is printed.
        assertTrue(samples.toString(), samples.all { it in policyFreqs })
    }

    @Test
    fun powerStatusParsesTheShellAndFallsBackToBatteryManager() = runBlocking<Unit> {
        val app = composeRule.activity.application
        val provider = PowerProvider(app)
        val status = provider.getPowerStatus(2f)
        assertFalse(status.isCharging)
        // 850000 µA at 3.9 V gives 3.315 W raw, and 6.63 W with the 2× multiplier passed above.
        assertEquals(850_000L, status.currentMicroamps)
        assertEquals(3.315f, status.rawPowerW, 1e-4f)
        assertEquals(6.63f, status.calibratedPowerW, 1e-3f)
        assertEquals(76, status.batteryLevel)

        // The shadowed BatteryManager reports 1 A as -1,000,000 µA, 55 % and charging. These
        // values only matter once the battery files give nothing usable.
        shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -1_000_000)
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 55)
            setIsCharging(true)
        }
        val files = listOf("current_now", "voltage_now", "capacity")
            .map { File(root, "sys/class/power_supply/battery/$it") }
        // The original texts are kept so finally can write them back for the other tests.
        val saved = files.map { it.readText() }
        try {
            // Only current_now changes here, and the status must report charging.
            files[0].writeText("500000")
            assertTrue(provider.getPowerStatus().isCharging)
            // Both zero, then blank output: 1 A at the assumed 4.0 V from BatteryManager
            for (values in listOf(listOf("0", "0", "76"), listOf("", "", ""))) {
                files.zip(values).forEach { (file, value) -> file.writeText(value) }
                val fallback = provider.getPowerStatus()
                assertEquals(4f, fallback.rawPowerW, 1e-4f)
                assertTrue(fallback.isCharging)
                // The file still says 76 in the first case, yet the level is 55, so on fallback
                // the level also comes from BatteryManager.
                assertEquals(55, fallback.batteryLevel)
            }
        } finally {
            // Restores the battery files even when an assertion above fails.
            files.zip(saved).forEach { (file, value) -> file.writeText(value) }
        }
    }
}
