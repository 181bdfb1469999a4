/*
 * Runs as a started service that draws a compose card in a system overlay window and refreshes it
 * in a loop. Each start intent reloads the settings into snapshot state, adds the window on the
 * first start, moves it when the corner changes, and starts the update loop once. The loop reads a
 * HomeData off the main thread, publishes it through uiState and appends each metric to
 * metricHistory for the sparklines, then waits the configured interval. onDestroy cancels the loop
 * and removes the window.
 */
package com.lorrorio.mkm.service

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.lorrorio.mkm.data.HomeData
import com.lorrorio.mkm.data.OverlaySettings
import com.lorrorio.mkm.data.provider.HomeDataProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The floating overlay: a card over other apps showing the enabled metrics, refreshed every update
 * interval. The settings screen sends a start intent after each change, and [onStartCommand]
 * reloads them into the compose states that the card reads.
 */
class OverlayService : Service() {
    companion object {
        /**
         * Set in onCreate and cleared in onDestroy, so other code can tell whether the service
         * exists without binding to it.
         */
        var isRunning = false

        /** Readings kept per metric for the sparklines. */
        private const val HISTORY_SIZE = 30
    }

    /**
     * Lazy because system services are reachable only after the service has its context, not
     * during construction.
     */
    val windowManager: WindowManager by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }

    private val _uiState = MutableStateFlow<HomeData?>(null)
    /** Null until the first reading, which the card shows as "Loading...". */
    val uiState: StateFlow<HomeData?> = _uiState
    /**
     * Snapshot-state map from component key to its recent values; writes from record recompose the
     * sparklines that read it.
     */
    val metricHistory = mutableStateMapOf<String, List<Float>>()

    /** The loaded settings; the card reads them through the properties below, so a reload recomposes it. */
    private var settings by mutableStateOf(OverlaySettings())
    /**
     * Each getter reads the snapshot state settings, so composables using them recompose when
     * onStartCommand replaces it.
     */
    val isMovableState get() = settings.isMovable
    val overlayOpacityState get() = settings.overlayOpacity
    val showCpuUsageState get() = settings.showCpuUsage
    val showCpuFreqState get() = settings.showCpuFreq
    val showGpuUsageState get() = settings.showGpuUsage
    val showRamUsageState get() = settings.showRamUsage
    val showSwapUsageState get() = settings.showSwapUsage
    val showPowerUsageState get() = settings.showPowerUsage
    val showCpuTempState get() = settings.showCpuTemp
    val showBatteryTempState get() = settings.showBatteryTemp
    val showBatteryPercentState get() = settings.showBatteryPercent
    val componentOrderState get() = settings.componentOrder
    val isHorizontalState get() = settings.isHorizontal
    val isGridViewState get() = settings.isGridView
    val gridColumnsState get() = settings.gridColumns
    val showProgressBarsState get() = settings.showProgressBars
    val showIconsOnlyState get() = settings.showIconsOnly

    /**
     * Main-thread scope: the loop updates state on the main thread and moves only the reading to
     * IO.
     */
    private val scope = MainScope()
    private var updateJob: Job? = null
    private var overlayView: ComposeView? = null
    /**
     * Assigned in addOverlay before overlayView is set, so the move branch of onStartCommand,
     * which needs a view, always finds it initialized.
     */
    private lateinit var params: WindowManager.LayoutParams

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
    }

    /**
     * Runs on the main thread for every start intent; settings are loaded before the window is
     * added, so the first gravity already uses the stored corner.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = OverlaySettings.prefs(this)
        val old = settings
        settings = OverlaySettings.load(prefs)
        val view = overlayView
        if (view == null) {
            addOverlay()
        } else if (settings.attachPosition != old.attachPosition) {
            // Drag offsets were relative to the old corner, so the card starts again at the new one.
            params.gravity = gravityOf(settings.attachPosition)
            params.x = 0
            params.y = 0
            windowManager.updateViewLayout(view, params)
        }

        // Only the first start launches the loop; later starts change only the settings, which the
        // loop and the card pick up through state.
        if (updateJob == null) {
            updateJob = scope.launch {
                // One provider for the life of the loop, so providers that keep data between
                // samples keep it across updates.
                val provider = HomeDataProvider(this@OverlayService)
                while (true) {
                    // The multiplier is read on every update, so a new calibration applies at once.
                    val data = withContext(Dispatchers.IO) {
                        provider.read(OverlaySettings.calibrationMultiplier(prefs))
                    }
                    // Set on the main thread after the IO read returns, so the card always gets a
                    // complete reading at once.
                    _uiState.value = data
                    record(data)
                    // settings.updateInterval is read on each pass, so a new interval applies
                    // after the current wait; the wait follows the read, so the period is the read
                    // time plus the interval.
                    delay(settings.updateInterval)
                }
            }
        }
        // The settings live in the preferences, so a restart with no intent rebuilds the same overlay.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancelling first stops the loop before the window it feeds is removed.
        scope.cancel()
        // overlayView is null only if no start intent has added the window.
        overlayView?.let { windowManager.removeView(it) }
        isRunning = false
        super.onDestroy()
    }

    private fun addOverlay() {
        // Wrap-content size; TYPE_APPLICATION_OVERLAY draws above other apps and needs the overlay
        // permission, and FLAG_NOT_FOCUSABLE keeps key input going to the app underneath.
        params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = gravityOf(settings.attachPosition) }
        // A ComposeView outside an activity finds no lifecycle, view model store or saved state
        // owner on its view tree, so all three are attached from one OverlayOwner before the
        // content is set.
        val owner = OverlayOwner()
        val view = ComposeView(this)
        view.setViewTreeLifecycleOwner(owner)
        view.setViewTreeViewModelStoreOwner(owner)
        view.setViewTreeSavedStateRegistryOwner(owner)
        view.setContent {
            // Read inside the content, so a reloaded accentColorIndex recolours the card.
            val accent = OverlaySettings.ACCENT_COLORS[settings.accentColorIndex]
            MaterialTheme(colorScheme = MaterialTheme.colorScheme.copy(primary = accent)) {
                ShowOverlayContent(this, params, view)
            }
        }
        windowManager.addView(view, params)
        overlayView = view
    }

    /**
     * Any position not starting with "Bottom" counts as top, and any not ending with "Right" as
     * left: "Bottom Right" gives BOTTOM or END, "Top Left" gives TOP or START.
     */
    private fun gravityOf(position: String): Int =
        (if (position.startsWith("Bottom")) Gravity.BOTTOM else Gravity.TOP) or
            (if (position.endsWith("Right")) Gravity.END else Gravity.START)

    /** Appends one value per metric key, keeping the last [HISTORY_SIZE]. */
    private fun record(data: HomeData) {
        // Cluster frequencies are display strings ("1.80 GHz", "900 MHz"); their mean in MHz is kept.
        val freqs = data.cpu.clusters.mapNotNull { cluster ->
            val parts = cluster.currentFreq.split(" ")
            // A string with no leading number, such as the blank label of an unreadable clock, is
            // skipped; "1.80 GHz" becomes 1800, "600 MHz" stays 600, and those two average to
            // 1200.
            parts[0].toFloatOrNull()?.times(if (parts.getOrNull(1) == "GHz") 1000f else 1f)
        }
        // The keys match OverlaySettings.DEFAULT_ORDER; fractions stay between 0 and 1, power is
        // in watts and temperatures are in °C. Each list grows to HISTORY_SIZE and then drops its
        // oldest value on every new reading.
        mapOf(
            "cpu_usage" to data.cpu.overallUsage,
            "cpu_freq" to (if (freqs.isEmpty()) 0f else freqs.average().toFloat()),
            "gpu_usage" to data.gpu.loadPercent,
            "ram_usage" to data.memory.usagePercent,
            "swap_usage" to data.swap.usagePercent,
            "power_usage" to data.power.calibratedPowerW,
            "cpu_temp" to data.cpuTemp,
            "battery_temp" to data.batteryTemp,
            "battery_percent" to data.power.batteryLevel.toFloat()
        ).forEach { (key, value) ->
            metricHistory[key] = (metricHistory[key].orEmpty() + value).takeLast(HISTORY_SIZE)
        }
    }

    /**
     * One metric: its label (only the icon in [reducedMode]) and value, a bar of [fraction] when
     * [showProgressBar], and a sparkline of [history] when sparklines are on.
     */
    @Composable
    fun CompactMetric(
        label: String,
        value: String,
        fraction: Float,
        showProgressBar: Boolean,
        icon: ImageVector,
        reducedMode: Boolean,
        history: List<Float>?
    ) {
        // The accent is the theme's primary color, which addOverlay sets from the chosen accent.
        val accent = MaterialTheme.colorScheme.primary
        Column {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (reducedMode) {
                    Icon(icon, contentDescription = label, tint = accent, modifier = Modifier.size(14.dp))
                } else {
                    Text(label, color = accent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                }
                Text(value, style = MaterialTheme.typography.labelSmall)
            }
            if (showProgressBar) {
                LinearProgressIndicator(progress = { fraction }, modifier = Modifier.width(60.dp).height(3.dp))
            }
            // A line needs two points; with fewer, or with no history, only the label, value and
            // bar show.
            if (settings.showSparklines && history != null && history.size >= 2) {
                Canvas(Modifier.width(60.dp).height(14.dp)) {
                    // Scaled between the history's own min and max, since some metrics have no
                    // fixed range (frequency, power).
                    val min = history.min()
                    // A flat history has a range of 0; 1 is used instead, which draws the line
                    // along the bottom edge.
                    val range = (history.max() - min).takeIf { it > 0f } ?: 1f
                    // Points are spread evenly across the width: 30 values give 29 gaps of
                    // width/29.
                    val step = size.width / (history.size - 1)
                    val path = Path()
                    // Canvas y grows downward, so the minimum lands at the bottom and the maximum
                    // at the top.
                    history.forEachIndexed { i, v ->
                        val y = size.height * (1f - (v - min) / range)
                        if (i == 0) path.moveTo(0f, y) else path.lineTo(i * step, y)
                    }
                    drawPath(path, accent, style = Stroke(width = 1.dp.toPx()))
                }
            }
        }
    }

    /**
     * Each item passes the service and the reading to its content class and calls the result at
     * once; the frequency and power items take these arguments in the opposite order.
     */
    @Composable
    fun cpuUsageItem(data: HomeData) = CpuMetricContent(this, data)()

    @Composable
    fun cpuFreqItem(data: HomeData) = CpuFreqMetricContent(data, this)()

    @Composable
    fun gpuUsageItem(data: HomeData) = GpuMetricContent(this, data)()

    @Composable
    fun ramUsageItem(data: HomeData) = RamMetricContent(this, data)()

    @Composable
    fun swapUsageItem(data: HomeData) = SwapMetricContent(this, data)()

    @Composable
    fun powerUsageItem(data: HomeData) = PowerMetricContent(data, this)()

    @Composable
    fun cpuTempItem(data: HomeData) = CpuTempMetricContent(this, data)()

    @Composable
    fun batteryTempItem(data: HomeData) = BatteryTempMetricContent(this, data)()

    @Composable
    fun batteryPercentItem(data: HomeData) = BatteryMetricContent(this, data)()
}
