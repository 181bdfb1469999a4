/*
 * Tests the storage screen against the UFS devfreq folder in the device tree. Picking a governor
 * and a max frequency must write the controller's files and show the new values. Renaming the
 * folder away must make the card report no supported controller. Every file in the folder is read
 * when the test instance is built and written back after each test.
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
@Config(qualifiers = "w411dp-h891dp")
class StorageScreenTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val ufs = File(System.getenv("MKM_DEVICE_ROOT"), "sys/class/devfreq/1d84000.ufshc")
    /**
     * Maps each file in the folder to its text.
     */
    private val original = ufs.listFiles()!!.associateWith { it.readText() }

    @After
    fun restore() = original.forEach { (file, text) -> file.writeText(text) }

    private fun await(matcher: SemanticsMatcher, present: Boolean = true) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun open() {
        composeRule.onNodeWithTag("nav_Storage").performClick()
        // This line marks a loaded status with a UFS controller.
        await(hasText("Storage type: UFS"))
    }

    @Test
    fun pickedGovernorAndMaxFreqAreWrittenToTheControllerAndShown() {
        open()
        // Tapping the current governor opens the choices; the old name must vanish once the status
        // is re-read.
        composeRule.onNodeWithText("simple_ondemand").performClick()
        composeRule.onNodeWithText("performance").performClick()
        await(hasText("simple_ondemand"), present = false)
        // Compared without trimming, so the written file must hold exactly the governor name.
        assertEquals("performance", File(ufs, "governor").readText())

        composeRule.onNodeWithText("Max Frequency").performClick()
        // Frequency choices are listed in Hz as raw strings.
        composeRule.onNodeWithText("150000000").performClick()
        await(hasText("Max Frequency") and hasText("150000000"))
        assertEquals("150000000", File(ufs, "max_freq").readText())
    }

    @Test
    fun withoutAControllerTheCardSaysUnsupported() {
        // Moved out of devfreq, so no folder name there contains "ufs".
        val away = File(ufs.parentFile.parentFile, "moved-controller")
        // The folder is renamed back in finally, so later tests find it even if the assertion
        // fails.
        ufs.renameTo(away)
        try {
            open()
            composeRule.onNodeWithText("Could not find a supported UFS controller", substring = true).assertExists()
        } finally {
            away.renameTo(ufs)
        }
    }
}
