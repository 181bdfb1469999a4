/*
 * Polls battery power once a second, keeps the calibration multiplier saved in the overlay
 * preferences, and runs the CPU and GPU efficiency benchmarks. Every read uses the multiplier
 * flow's current value: the initial power status, each poll and both benchmarks. Each benchmark
 * has its own BenchmarkState flow. That flow is reset when a run starts, receives progress lines
 * during the run, and gets results and logs when the provider returns.
 */
package com.lorrorio.mkm.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorrorio.mkm.data.OverlaySettings
import com.lorrorio.mkm.data.model.CpuEfficiencyResult
import com.lorrorio.mkm.data.model.GpuEfficiencyResult
import com.lorrorio.mkm.data.model.PowerStatus
import com.lorrorio.mkm.data.provider.PowerProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** One benchmark's run as its tab shows it. */
data class BenchmarkState<T>(
    val isRunning: Boolean = false,
    val progress: String = "",
    val results: List<T> = emptyList(),
    val logs: String = ""
)

/** Live battery power, the saved calibration multiplier, and the CPU and GPU benchmarks. */
class PowerViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = OverlaySettings.prefs(application)
    private val provider = PowerProvider(application)

    /**
     * Read once from preferences. After that, saveCalibrationMultiplier keeps the flow and the
     * preference in step.
     */
    private val _savedMultiplier = MutableStateFlow(OverlaySettings.calibrationMultiplier(prefs))
    val savedMultiplier: StateFlow<Float> = _savedMultiplier.asStateFlow()

    /**
     * Until the first poll, the status holds only the saved multiplier and PowerStatus defaults.
     */
    private val _powerStatus = MutableStateFlow(PowerStatus(calibrationMultiplier = _savedMultiplier.value))
    val powerStatus: StateFlow<PowerStatus> = _powerStatus.asStateFlow()

    private val _cpuBenchmark = MutableStateFlow(BenchmarkState<CpuEfficiencyResult>())
    val cpuBenchmark: StateFlow<BenchmarkState<CpuEfficiencyResult>> = _cpuBenchmark.asStateFlow()

    private val _gpuBenchmark = MutableStateFlow(BenchmarkState<GpuEfficiencyResult>())
    val gpuBenchmark: StateFlow<BenchmarkState<GpuEfficiencyResult>> = _gpuBenchmark.asStateFlow()

    init {
        // The loop runs on the IO dispatcher for the view model's lifetime. delay is the point
        // where it stops once viewModelScope is cancelled.
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                refreshPowerStatus()
                delay(1000)
            }
        }
    }

    private suspend fun refreshPowerStatus() {
        _powerStatus.value = provider.getPowerStatus(_savedMultiplier.value)
    }

    fun saveCalibrationMultiplier(multiplier: Float) {
        // apply stores the value in the background. The flow is set next, so the following read
        // already uses the new multiplier.
        prefs.edit().putFloat(OverlaySettings.KEY_CALIBRATION_MULTIPLIER, multiplier).apply()
        _savedMultiplier.value = multiplier
        // Refreshes immediately rather than waiting up to a second for the next poll.
        viewModelScope.launch(Dispatchers.IO) { refreshPowerStatus() }
    }

    fun runCpuBenchmark() =
        runBenchmark(_cpuBenchmark) { provider.runCpuBenchmarkKotlin(it, _savedMultiplier.value) }

    fun runGpuBenchmark() =
        runBenchmark(_gpuBenchmark) { provider.runGpuBenchmark(it, _savedMultiplier.value) }

    /** The provider reports progress from its worker threads; StateFlow updates are thread-safe. */
    private fun <T> runBenchmark(
        state: MutableStateFlow<BenchmarkState<T>>,
        run: suspend (onProgress: (String) -> Unit) -> PowerProvider.BenchmarkResult<T>
    ) {
        // A fresh state clears the previous run's progress, results and logs before the new run
        // begins.
        state.value = BenchmarkState(isRunning = true)
        viewModelScope.launch {
            // Each progress line replaces the previous one. Going through update copies the
            // current state, so no other field is overwritten.
            val result = run { line -> state.update { it.copy(progress = line) } }
            // The final update keeps the last progress line and sets results and logs from the
            // provider's result.
            state.update { it.copy(isRunning = false, results = result.data, logs = result.logs) }
        }
    }
}
