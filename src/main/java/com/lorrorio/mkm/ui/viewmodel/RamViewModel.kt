/*
 * Holds the RAM screen's memory reading, with a refreshing flag and an error message, each exposed
 * as a read-only flow. Both refresh and swap file creation run in the view model's scope. Both
 * raise the refreshing flag and end in the shared load step. That step replaces the reading and
 * clears the error on success, or stores the failure's message. A failed swap command skips load
 * and sets the error from the shell result instead. The first read is started from init.
 */
package com.lorrorio.mkm.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorrorio.mkm.data.RamData
import com.lorrorio.mkm.data.provider.MemoryProvider
import com.lorrorio.mkm.shell.MemoryScripts
import com.lorrorio.mkm.shell.ShellManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The RAM screen's reading; the error message tells of the last failed read or swap action. */
class RamViewModel : ViewModel() {
    private val provider = MemoryProvider()

    /**
     * Starts as a default RamData and stays so until the first load returns.
     */
    private val _uiState = MutableStateFlow(RamData())
    val uiState: StateFlow<RamData> = _uiState.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _isRefreshing.value = true
            // The flag is cleared only after load returns, so the refreshing state covers the
            // whole read.
            load()
            _isRefreshing.value = false
        }
    }

    /** Shows as refreshing while the file is written, which takes a while for large sizes. */
    fun createSwapFile(path: String, sizeMb: Int) {
        viewModelScope.launch {
            _isRefreshing.value = true
            // The script runs on the IO dispatcher so the blocking shell call stays off the main
            // thread.
            val res = withContext(Dispatchers.IO) { ShellManager.exec(MemoryScripts.createSwapFile(path, sizeMb)) }
            // On success the reading is reloaded so the new swap appears. On failure the message
            // is the trimmed stderr, else the trimmed stdout, else a fixed text, and the old
            // reading stays.
            if (res.isSuccess) load()
            else _errorMessage.value = res.stderr.trim().ifEmpty { res.stdout.trim() }.ifEmpty { "Creating the swap file failed" }
            _isRefreshing.value = false
        }
    }

    private suspend fun load() {
        try {
            // An error is cleared only by a later successful read, so a failed swap message stays
            // shown until then.
            _uiState.value = provider.getRamData()
            _errorMessage.value = null
        } catch (e: IllegalStateException) {
            // Only IllegalStateException becomes a message here; the previous reading stays in
            // place.
            _errorMessage.value = e.message
        }
    }
}
