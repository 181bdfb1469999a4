/*
 * Tests the overlay settings screen: starting the overlay, passing setting and order changes on to
 * the running OverlayService, and editing the power calibration multiplier. The first test builds
 * the service from the intent the screen sent. After each change it delivers the screen's latest
 * start intent to that service and compares the service's state with the saved prefs. The second
 * test types values into the calibration field and checks the stored float and the label.
 */
package com.lorrorio.mkm.ui.screens

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorrorio.mkm.MainActivity
import com.lorrorio.mkm.data.OverlaySettings
import com.lorrorio.mkm.service.OverlayService
import com.lorrorio.mkm.ui.viewmodel.PowerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class OverlayScreenTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Prefs of the test Application; the calibration test reads another instance, as its own
     * comment explains.
     */
    private val prefs = OverlaySettings.prefs(app)

    /**
     * Scrolls the screen's scrollable container until a node with the given text is composed.
     */
    private fun scrollTo(text: String) =
        composeRule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    @Test
    fun startAsksPermissionThenSettingsAndOrderReachTheRunningOverlay() {
        composeRule.onNodeWithText("Start").performClick()
        // Without overlay permission, Start opens the system permission screen and starts no
        // service.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        assertNull(shadowOf(app).nextStartedService)

        // Grants the permission so the next Start sends a service intent.
        ShadowSettings.setCanDrawOverlays(true)
        composeRule.onNodeWithText("Start").performClick()
        // The service is built from the recorded intent, and onCreate and onStartCommand run with
        // start id 1.
        val controller = Robolectric.buildService(OverlayService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val service = controller.get()
        // Delivers the start intent the screen sent last, as Android would to the running service.
        fun deliver(startId: Int) {
            // Each call takes the next recorded intent, so every change must be followed by its
            // own deliver.
            val intent = shadowOf(app).nextStartedService
            assertEquals(OverlayService::class.java.name, intent.component?.className)
            service.onStartCommand(intent, 0, startId)
        }

        scrollTo("CPU Usage")
        composeRule.onNodeWithText("CPU Usage").performClick()
        deliver(2)
        // The default passed is true, so false proves the toggle was written.
        assertFalse(prefs.getBoolean(OverlaySettings.KEY_SHOW_CPU_USAGE, true))
        assertFalse(service.showCpuUsageState)

        scrollTo("Reorder Components")
        composeRule.onNodeWithText("Reorder Components").performClick()
        // Drags the handle 150 px down in ten 15 px moves.
        composeRule.onNodeWithContentDescription("Drag to reorder CPU Usage").performTouchInput {
            down(center)
            repeat(10) { moveBy(Offset(0f, 15f)) }
            up()
        }
        composeRule.onNodeWithText("Save").performClick()
        deliver(3)
        // Fails at once if Save wrote no order.
        val saved = prefs.getString(OverlaySettings.KEY_COMPONENT_ORDER, null)!!.split(",")
        // 150 px is a little over two rows, so CPU Usage moves down two places.
        assertEquals(listOf("cpu_freq", "gpu_usage", "cpu_usage"), saved.take(3))
        // The running service must hold exactly the saved list.
        assertEquals(saved, service.componentOrderState)

        composeRule.onNodeWithText("Stop").performClick()
        // Stop asks for OverlayService to be stopped; the controller is then destroyed by hand.
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        controller.destroy()
    }

    @Test
    fun calibrationRejectsBadNumbersAcceptsCommaAndResets() {
        val key = OverlaySettings.KEY_CALIBRATION_MULTIPLIER
        // androidx keeps one view model factory per process, holding the first test's Application,
        // so the saved value is read from the prefs of the Application the view model writes to.
        val prefs = OverlaySettings.prefs(
            ViewModelProvider(composeRule.activity)[PowerViewModel::class.java].getApplication<Application>()
        )
        scrollTo("Apply")
        // "abc" is not a number, so Apply shows the error and saves nothing.
        composeRule.onNode(hasSetTextAction()).performTextReplacement("abc")
        composeRule.onNodeWithText("Apply").performClick()
        composeRule.onNodeWithText("Enter a number greater than 0").assertExists()
        assertFalse(prefs.contains(key))

        // A comma is taken as the decimal point: "1,5" is stored as 1.5 and shown as 1.5×.
        composeRule.onNode(hasSetTextAction()).performTextReplacement("1,5")
        composeRule.onNodeWithText("Apply").performClick()
        assertEquals(1.5f, prefs.getFloat(key, 0f))
        composeRule.onNodeWithText("Calibrated (1.5×)").assertExists()

        composeRule.onNodeWithText("Reset").performClick()
        // Reset stores 1 rather than removing the key; a missing key would read as the 0 default
        // here.
        assertEquals(1f, prefs.getFloat(key, 0f))
        composeRule.onNodeWithText("Calibrated (1.0×)").assertExists()
    }
}
