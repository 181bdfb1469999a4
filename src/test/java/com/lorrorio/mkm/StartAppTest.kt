package com.lorrorio.mkm

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command: `mvn -o test -Dtest=StartAppTest -Dscreen=CPU` opens MainActivity on the
 * device stand-in, picks the named drawer entry (Overlay by default), prints the screen's texts
 * and saves it as target/screen-CPU.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartAppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensTheScreenNamedOnTheCommandLine() {
        // Set with -Dscreen. Without it, the Overlay screen opens.
        val screen = System.getProperty("screen") ?: "Overlay"
        rule.onNodeWithContentDescription("Open drawer").performClick()
        rule.onNodeWithTag("nav_$screen").performClick()
        // This matches the screen's own title, not its drawer entry.
        rule.onAllNodes(hasText(screen) and !hasTestTag("nav_$screen")).onFirst().assertExists()
        // The screen's reads run on IO: print once its texts have held still for a second.
        var last = ""
        // "last" starts empty, so the first print always resets the clock. If the texts never hold
        // still, waitUntil throws after 20 s.
        var since = 0L
        rule.waitUntil(20_000) {
            val now = rule.onRoot().printToString()
            if (now != last) { last = now; since = System.currentTimeMillis() }
            System.currentTimeMillis() - since > 1_000
        }
        println(last)
        val view = rule.activity.window.decorView
        // The size follows the w411dp-h891dp qualifiers.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The drawing runs on the UI thread. Native graphics mode makes the canvas hold the real
        // rendered pixels.
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The path is relative to the working directory. PNG is lossless, so the quality of 100 is
        // ignored.
        File("target/screen-$screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
