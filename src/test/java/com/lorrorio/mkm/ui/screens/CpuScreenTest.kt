/*
 * Exercises the CPU screen through MainActivity against the cpufreq and core files in the device
 * tree, plus the cpuStatUsage helper on its own. Each UI test opens the screen, waits for "8/8"
 * and scrolls the list to a target. It then picks an option in a row's dialog and waits for the
 * row to show it before reading the written files. The four files the screen may write are read
 * when the test instance is built and written back after each test.
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorrorio.mkm.MainActivity
import com.lorrorio.mkm.data.provider.cpuStatUsage
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class CpuScreenTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val cpu = File(System.getenv("MKM_DEVICE_ROOT"), "sys/devices/system/cpu")
    /**
     * The first three are policy0's files and the picker test checks them in this order; the
     * fourth is read by the offline test.
     */
    private val written = listOf(
        "cpufreq/policy0/scaling_governor", "cpufreq/policy0/scaling_max_freq",
        "cpufreq/policy0/scaling_min_freq", "cpu7/online"
    ).map { File(cpu, it) }
    /**
     * Read before the activity writes anything, and written back by restore.
     */
    private val original = written.map { it.readText() }

    @After
    fun restore() = written.zip(original).forEach { (file, text) -> file.writeText(text) }

    private fun await(matcher: SemanticsMatcher) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openCpuAndScrollTo(target: SemanticsMatcher) {
        composeRule.onNodeWithTag("nav_CPU").performClick()
        // Waits until the screen shows "8/8" before scrolling, so the list it scrolls is
        // populated.
        await(hasText("8/8"))
        // Scrolls the list, the node with a scroll-to-index action, until the target row is
        // composed.
        composeRule.onNode(hasScrollToIndexAction()).performScrollToNode(target)
    }

    private fun pick(row: String, option: String, shown: String = option) {
        // The first clickable node with the row's text is scrolled into view and tapped to open
        // its dialog.
        composeRule.onAllNodes(hasText(row) and hasClickAction()).onFirst().performScrollTo().performClick()
        // The option is matched only inside the dialog, so the same text elsewhere on the card is
        // not tapped.
        composeRule.onNode(hasText(option) and hasAnyAncestor(isDialog())).performClick()
        // Returns once a clickable row carries both its label and the shown text; shown defaults
        // to the option itself.
        await(hasText(row) and hasText(shown) and hasClickAction())
    }

    @Test
    fun clusterPickersWriteRawKhzToThePolicyAndTheCardShowsThem() {
        openCpuAndScrollTo(hasText("Policy 0 (CPUs 0, 1, 2, 3)"))
        pick("Governor", "performance")
        pick("Max Frequency", "1.52 GHz")
        pick("Min Frequency", "576 MHz")
        // Frequencies are written in kHz: 1.52 GHz becomes 1516800 and 576 MHz becomes 576000.
        assertEquals(listOf("performance", "1516800", "576000"), written.take(3).map { it.readText().trim() })
    }

    @Test
    fun usageIsTheBusyShareOfEachLinesTickDeltas() {
        val before = "cpu  100 0 100 700 100 0 0 0 0 0\ncpu0 50 0 50 350 50 0 0 0 0 0\ncpu1 50 0 50 350 50 0 0 0 0 0"
        // iowait counts as idle; guest ticks are already in user; an unchanged line is 0, not NaN.
        val after = "cpu  200 0 100 750 150 0 0 0 90 0\ncpu0 150 0 50 350 50 0 0 0 90 0\ncpu1 50 0 50 350 50 0 0 0 0 0"
        // On the cpu line, user rises 100, idle 50, iowait 50 and guest 90. Busy is 100 of 200
        // counted ticks, giving 0.5. On cpu0 only user (100) and guest change, giving 1. cpu1 is
        // unchanged and gives 0.
        assertEquals(mapOf("cpu" to 0.5f, "cpu0" to 1f, "cpu1" to 0f), cpuStatUsage(before, after))
    }

    @Test
    fun coreTakenOfflineInItsSettingsShowsOffline() {
        openCpuAndScrollTo(hasText("Core 7"))
        // Tapping the core row opens its settings dialog, which has a single toggleable node that
        // switches the core.
        composeRule.onNode(hasText("Core 7") and hasClickAction()).performClick()
        composeRule.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        await(hasText("Core 7") and hasText("Offline") and hasClickAction())
        // Offline is written as 0 to cpu7/online.
        assertEquals("0", written[3].readText().trim())
    }
}
