/*
 * Keeps the CPU screen's status, refresh flag and temperature list in StateFlows filled from
 * CpuProvider. Loading starts when the view model is created and again on each refresh. Each
 * setter turns its arguments into a shell script, runs it on the IO dispatcher and then reloads.
 * The flows therefore show what the provider reports after the change, not the requested value.
 */
package com.lorrorio.mkm.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorrorio.mkm.data.model.CpuCluster
import com.lorrorio.mkm.data.model.CpuCore
import com.lorrorio.mkm.data.model.CpuStatus
import com.lorrorio.mkm.data.provider.CpuProvider
import com.lorrorio.mkm.shell.CpuScripts
import com.lorrorio.mkm.shell.ShellManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The CPU screen's status and sensors, re-read after every change it writes. */
class CpuViewModel : ViewModel() {
    private val provider = CpuProvider()

    private val _cpuStatus = MutableStateFlow(CpuStatus())
    val cpuStatus: StateFlow<CpuStatus> = _cpuStatus.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _temperatures = MutableStateFlow<List<Pair<String, Float>>>(emptyList())
    /** CPU thermal zone type to °C. */
    val temperatures: StateFlow<List<Pair<String, Float>>> = _temperatures.asStateFlow()

    init {
        // The first load starts as soon as the view model exists, so the screen need not call
        // refresh.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch { load() }
    }

    /**
     * Clusters and cores are passed to the scripts by id only; the rest of the model is not used.
     */
    fun setGovernor(cluster: CpuCluster, governor: String) = write(CpuScripts.setGovernor(cluster.id, governor))

    fun setMaxFreq(cluster: CpuCluster, freqKhz: String) = write(CpuScripts.setMaxFreq(cluster.id, freqKhz))

    fun setMinFreq(cluster: CpuCluster, freqKhz: String) = write(CpuScripts.setMinFreq(cluster.id, freqKhz))

    fun setCoreOnline(core: CpuCore, online: Boolean) = write(CpuScripts.setCoreOnline(core.id, online))

    private fun write(script: String) {
        viewModelScope.launch {
            // The script runs off the main thread, and load starts only after exec returns, so the
            // reload follows the write.
            withContext(Dispatchers.IO) { ShellManager.exec(script) }
            load()
        }
    }

    private suspend fun load() {
        // The flag stays up across both reads, status first and then temperatures.
        _isRefreshing.value = true
        _cpuStatus.value = provider.getCpuStatus()
        _temperatures.value = provider.getCpuTemperatures()
        _isRefreshing.value = false
    }
}
