/*
 * Describes every overlay option with its default, the SharedPreferences keys it is stored under,
 * and the fixed choice lists for interval, corner and accent color. load builds a full settings
 * object from a preferences file, falling back per key to the constructor's default, so any subset
 * of stored keys is enough. calibrationMultiplier reads the one stored value that is not part of
 * the object. Callers fetch the file with prefs and pass it to both readers.
 */
package com.lorrorio.mkm.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.graphics.Color

/**
 * The overlay settings and the power calibration multiplier, all kept in one SharedPreferences
 * file. Keys, choices and defaults are defined here once, for the settings screen and the service.
 */
data class OverlaySettings(
    val updateInterval: Long = 1000L,
    val isMovable: Boolean = true,
    val attachPosition: String = ATTACH_POSITIONS[0],
    val showCpuUsage: Boolean = true,
    val showCpuFreq: Boolean = true,
    val showGpuUsage: Boolean = true,
    val showRamUsage: Boolean = true,
    val showSwapUsage: Boolean = true,
    val showPowerUsage: Boolean = true,
    val showCpuTemp: Boolean = true,
    val showBatteryTemp: Boolean = true,
    val showBatteryPercent: Boolean = true,
    val componentOrder: List<String> = DEFAULT_ORDER,
    val showProgressBars: Boolean = true,
    val showIconsOnly: Boolean = false,
    val isGridView: Boolean = false,
    val isHorizontal: Boolean = false,
    val showSparklines: Boolean = false,
    val gridColumns: Int = 2,
    val overlayOpacity: Float = 0.85f,
    val accentColorIndex: Int = 0
) {
    /**
     * Every key below lives in the single file named PREFS_NAME; writers and load must use the
     * same constants, or stored values are read back as defaults.
     */
    companion object {
        const val PREFS_NAME = "overlay_settings"
        const val KEY_UPDATE_INTERVAL = "update_interval"
        const val KEY_MOVABLE = "is_movable"
        const val KEY_ATTACH_POSITION = "attach_position"
        const val KEY_SHOW_CPU_USAGE = "show_cpu_usage"
        const val KEY_SHOW_CPU_FREQ = "show_cpu_freq"
        const val KEY_SHOW_GPU_USAGE = "show_gpu_usage"
        const val KEY_SHOW_RAM_USAGE = "show_ram_usage"
        const val KEY_SHOW_SWAP_USAGE = "show_swap_usage"
        const val KEY_SHOW_POWER_USAGE = "show_power_usage"
        const val KEY_SHOW_CPU_TEMP = "show_cpu_temp"
        const val KEY_SHOW_BATTERY_TEMP = "show_battery_temp"
        const val KEY_SHOW_BATTERY_PERCENT = "show_battery_percent"
        /** The component keys, comma-joined. */
        const val KEY_COMPONENT_ORDER = "component_order"
        const val KEY_SHOW_PROGRESS_BARS = "show_progress_bars"
        const val KEY_SHOW_ICONS_ONLY = "show_icons_only"
        const val KEY_GRID_VIEW = "is_grid_view"
        const val KEY_HORIZONTAL = "is_horizontal"
        const val KEY_SHOW_SPARKLINES = "show_sparklines"
        const val KEY_GRID_COLUMNS = "grid_columns"
        const val KEY_OVERLAY_OPACITY = "overlay_opacity"
        const val KEY_ACCENT_COLOR_INDEX = "accent_color_index"
        const val KEY_CALIBRATION_MULTIPLIER = "calibration_multiplier"

        /** The overlay's component keys, in their default order. */
        val DEFAULT_ORDER = listOf(
            "cpu_usage", "cpu_freq", "gpu_usage", "ram_usage", "swap_usage",
            "power_usage", "cpu_temp", "battery_temp", "battery_percent"
        )
        /**
         * Intervals in milliseconds; the overlay waits updateInterval between readings.
         */
        val UPDATE_INTERVALS = listOf(500L, 1000L, 2000L, 5000L)
        /**
         * Each position is read by its words: a name starting with "Bottom" anchors to the bottom
         * and one ending with "Right" to the right edge, so the strings must keep that form.
         */
        val ATTACH_POSITIONS = listOf("Top Left", "Top Right", "Bottom Left", "Bottom Right")
        /**
         * Picked by accentColorIndex, which the overlay uses directly as an index into this list.
         */
        val ACCENT_COLORS = listOf(
            Color(0xFF6750A4), Color(0xFF1E88E5), Color(0xFF43A047),
            Color(0xFFFB8C00), Color(0xFFE53935), Color(0xFF00897B)
        )

        /**
         * Opened in private mode, so the settings screen and the service, both running in this
         * app, share the same file.
         */
        fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        /**
         * Defaults to 1 when no calibration has been stored; it is read apart from load because
         * the overlay reads it afresh on every update.
         */
        fun calibrationMultiplier(prefs: SharedPreferences): Float =
            prefs.getFloat(KEY_CALIBRATION_MULTIPLIER, 1f)

        /**
         * Missing keys take the defaults of a freshly built instance d, so each default is written
         * only once, in the constructor.
         */
        fun load(prefs: SharedPreferences): OverlaySettings {
            val d = OverlaySettings()
            // The component order is stored comma-joined: "cpu_usage,ram_usage" loads as
            // [cpu_usage, ram_usage], empty pieces from doubled or trailing commas are dropped,
            // and a stored empty string gives an empty list rather than DEFAULT_ORDER.
            return OverlaySettings(
                updateInterval = prefs.getLong(KEY_UPDATE_INTERVAL, d.updateInterval),
                isMovable = prefs.getBoolean(KEY_MOVABLE, d.isMovable),
                attachPosition = prefs.getString(KEY_ATTACH_POSITION, null) ?: d.attachPosition,
                showCpuUsage = prefs.getBoolean(KEY_SHOW_CPU_USAGE, d.showCpuUsage),
                showCpuFreq = prefs.getBoolean(KEY_SHOW_CPU_FREQ, d.showCpuFreq),
                showGpuUsage = prefs.getBoolean(KEY_SHOW_GPU_USAGE, d.showGpuUsage),
                showRamUsage = prefs.getBoolean(KEY_SHOW_RAM_USAGE, d.showRamUsage),
                showSwapUsage = prefs.getBoolean(KEY_SHOW_SWAP_USAGE, d.showSwapUsage),
                showPowerUsage = prefs.getBoolean(KEY_SHOW_POWER_USAGE, d.showPowerUsage),
                showCpuTemp = prefs.getBoolean(KEY_SHOW_CPU_TEMP, d.showCpuTemp),
                showBatteryTemp = prefs.getBoolean(KEY_SHOW_BATTERY_TEMP, d.showBatteryTemp),
                showBatteryPercent = prefs.getBoolean(KEY_SHOW_BATTERY_PERCENT, d.showBatteryPercent),
                componentOrder = prefs.getString(KEY_COMPONENT_ORDER, null)
                    ?.split(",")?.filter { it.isNotEmpty() } ?: d.componentOrder,
                showProgressBars = prefs.getBoolean(KEY_SHOW_PROGRESS_BARS, d.showProgressBars),
                showIconsOnly = prefs.getBoolean(KEY_SHOW_ICONS_ONLY, d.showIconsOnly),
                isGridView = prefs.getBoolean(KEY_GRID_VIEW, d.isGridView),
                isHorizontal = prefs.getBoolean(KEY_HORIZONTAL, d.isHorizontal),
                showSparklines = prefs.getBoolean(KEY_SHOW_SPARKLINES, d.showSparklines),
                gridColumns = prefs.getInt(KEY_GRID_COLUMNS, d.gridColumns),
                overlayOpacity = prefs.getFloat(KEY_OVERLAY_OPACITY, d.overlayOpacity),
                accentColorIndex = prefs.getInt(KEY_ACCENT_COLOR_INDEX, d.accentColorIndex)
            )
        }
    }
}
