/*
 * Drives MainActivity through its navigation drawer under Robolectric on a 411×891 dp screen. It
 * opens the drawer and checks that an entry for each of the five screens is shown. It waits for
 * the overview's kernel line, then picks RAM and checks that the drawer closes and the RAM screen
 * replaces the overlay screen.
 */
package com.lorrorio.mkm

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun drawerShowsTheOverviewListsTheScreensAndOpensTheChosenOne() {
        rule.onNodeWithContentDescription("Open drawer").performClick()
        // Entries are found by their nav_ test tags, the same tags the other screen tests click.
        listOf("Overlay", "Power", "CPU", "RAM", "Storage").forEach { rule.onNodeWithTag("nav_$it").assertIsDisplayed() }
        // Read through the stand-in's su from its /proc/version.
        val kernel = "Kernel 5.15.123-android13-8-g1234abcd"
        // The kernel line arrives asynchronously, so the test waits up to 10 s for it.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(kernel).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Root").assertIsDisplayed()
        rule.onNodeWithTag("nav_RAM").performClick()
        // Choosing an entry closes the drawer, which hides the tagged entry.
        rule.onNodeWithTag("nav_RAM").assertIsNotDisplayed()
        // The RAM title is any node with that text other than the drawer entry itself.
        rule.onAllNodes(hasText("RAM") and !hasTestTag("nav_RAM")).onFirst().assertIsDisplayed()
        // This text belongs to the overlay screen, so its absence shows that screen was replaced.
        rule.onNodeWithText("Overlay Behavior").assertDoesNotExist()
    }
}
