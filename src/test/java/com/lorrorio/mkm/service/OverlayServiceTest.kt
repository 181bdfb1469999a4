package com.lorrorio.mkm.service

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorrorio.mkm.data.OverlaySettings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class OverlayServiceTest {
    // Registers the overlay's ComposeView as a root, so its texts can be read and awaited.
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Saves [settings] as the settings screen does and starts the service the way it does. */
    private fun start(vararg settings: Pair<String, Any>): ServiceController<OverlayService> {
        val editor = OverlaySettings.prefs(context).edit()
        for ((key, value) in settings) when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            else -> editor.putString(key, value.toString())
        }
        // commit() writes synchronously, so the service reads the saved values when it is created.
        editor.commit()
        val intent = Intent(context, OverlayService::class.java)
        // Flags 0 and startId 1, as a first start would deliver.
        val controller = Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1)
        // Every shown card here has a percentage, and the whole reading arrives at once.
        composeRule.waitUntil(10_000) {
            // With false, no root is required yet, so the wait does not throw before the overlay
            // window registers.
            composeRule.onAllNodes(hasText("%", substring = true)).fetchSemanticsNodes(false).isNotEmpty()
        }
        return controller
    }

    /** The card's texts in layout order. */
    private fun texts(): List<String> {
        // Depth-first, each node before its children. The unmerged tree keeps each Text separate.
        fun walk(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::walk)
        return walk(composeRule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    /**
     * The views added to the window manager. One means the overlay is shown.
     */
    private fun windows(service: OverlayService) = Shadow.extract<ShadowWindowManagerImpl>(service.windowManager).views

    @Test
    fun startedOverlayShowsEnabledMetricsInSavedOrderAndDestroyRemovesIt() {
        // The saved order without cpu_usage leaves eight label and value pairs.
        val controller = start(
            OverlaySettings.KEY_COMPONENT_ORDER to "battery_percent,ram_usage,cpu_temp,battery_temp,gpu_usage,cpu_freq,power_usage,cpu_usage,swap_usage",
            OverlaySettings.KEY_SHOW_CPU_USAGE to false
        )
        assertEquals(1, windows(controller.get()).size)
        // From stubs/device: battery capacity; meminfo (total - available) / total and swap
        // (total - free) / total; the hottest cpu thermal zone; battery temp in tenths of °C; the GPU's
        // busy file; the policies' scaling_cur_freq; 850 mA at 3.9 V, discharging.
        assertEquals(
            listOf(
                "BAT", "76%", "RAM", "59%", "CTMP", "51.3°C", "BTMP", "32.5°C", "GPU", "37%",
                "FREQ", "1.02G 1.40G", "PWR", "-3.32 W", "SWAP", "25%"
            ),
            texts()
        )
        controller.destroy()
        // destroy() removes the window and clears isRunning.
        assertEquals(0, windows(controller.get()).size)
        assertFalse(OverlayService.isRunning)
    }

    @Test
    fun gridDealsOrderedEnabledMetricsRoundRobinAndDropsDisabledAndInactiveSwap() {
        // No swap in meminfo makes swap inactive; the device copy gets its own file back afterwards.
        val meminfo = File(System.getenv("MKM_DEVICE_ROOT"), "proc/meminfo")
        val original = meminfo.readText()
        // Only the SwapTotal figure changes. The rest of meminfo stays as it was.
        meminfo.writeText(original.replace(Regex("SwapTotal: +\\d+"), "SwapTotal: 0"))
        try {
            val controller = start(
                OverlaySettings.KEY_GRID_VIEW to true,
                OverlaySettings.KEY_GRID_COLUMNS to 3,
                OverlaySettings.KEY_SHOW_CPU_FREQ to false,
                OverlaySettings.KEY_SHOW_GPU_USAGE to false,
                OverlaySettings.KEY_SHOW_POWER_USAGE to false
            )
            // Five items over three columns: column 0 holds items 0 and 3, column 1 items 1 and 4.
            val labels = setOf("CPU", "FREQ", "GPU", "RAM", "SWAP", "PWR", "CTMP", "BTMP", "BAT")
            // The enabled order is CPU, RAM, CTMP, BTMP, BAT. Item i goes to column i % 3, so
            // reading column by column gives this list.
            assertEquals(listOf("CPU", "BTMP", "RAM", "BAT", "CTMP"), texts().filter { it in labels })
            controller.destroy()
        } finally {
            // Restored in finally, so a failed assertion does not leave swap off for the other
            // tests.
            meminfo.writeText(original)
        }
    }
}
