/*
 * Tests the RAM screen on a 320 dp phone against the device's proc/meminfo and data folder. A pull
 * to refresh must re-read meminfo. The swap dialog must either show the shell's error or create
 * and list a swap file. meminfo is read when the test instance is built and written back after
 * each test.
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorrorio.mkm.MainActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
// A phone 320dp wide: on a wider screen the swap dialog's window is measured twice a frame (at the
// preferred dialog width, then in full), its text fields then ask for layout again, and Compose never idles.
@Config(qualifiers = "w320dp-h800dp")
class RamScreenTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val device = File(System.getenv("MKM_DEVICE_ROOT"))
    private val meminfo = File(device, "proc/meminfo")
    private val original = meminfo.readText()

    @After
    fun restore() = meminfo.writeText(original)

    /**
     * Waits up to 10 s until matching nodes exist, or, with present false, until none do.
     */
    private fun await(matcher: SemanticsMatcher, present: Boolean = true) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * Scrolls to Configure Swap, fills the dialog with a 4 MB size and the given path, and taps
     * Create.
     */
    private fun createSwap(path: String) {
        composeRule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Configure Swap"))
        composeRule.onNodeWithText("Configure Swap").performClick()
        composeRule.onNodeWithText("Size (MB)").performTextReplacement("4")
        composeRule.onNodeWithText("Path").performTextReplacement(path)
        composeRule.onNodeWithText("Create").performClick()
    }

    @Test
    fun pullReReadsMeminfoAndTheDialogTurnsOnASwapFileOrShowsWhyNot() {
        composeRule.onNodeWithTag("nav_RAM").performClick()
        // Waits for the first reading before meminfo is changed.
        await(hasText("3.0 GB available", substring = true))
        // 3145728 becomes 1048576, a third of it, so the available figure drops from 3.0 to 1.0
        // GB.
        meminfo.writeText(original.replace("3145728", "1048576"))
        // Swiping down on the scroll container is the pull to refresh, which re-reads meminfo.
        composeRule.onNode(hasScrollToNodeAction()).performTouchInput { swipeDown() }
        await(hasText("6.4 GB used of 7.4 GB, 1.0 GB available", substring = true))

        // dd cannot open a file in a missing folder; its message is shown in device paths.
        createSwap("/data/missing/swapfile")
        // The dd message reaches the screen as the view model's error.
        await(hasText("dd: failed to open '/data/missing/swapfile': No such file", substring = true))

        createSwap("/data/local/tmp/swaptest")
        await(hasText("/data/local/tmp/swaptest"))
        // The new swap is listed as a 4 MB file with 0 MB used and priority -3.
        await(hasText("file · 4 MB · 0 MB used · priority -3"))
        // The successful reload clears the earlier dd error.
        await(hasText("No such file", substring = true), present = false)
        // 4 shl 20 is 4194304 bytes, the 4 MB entered in the dialog.
        assertEquals(4L shl 20, File(device, "data/local/tmp/swaptest").length())
    }
}
