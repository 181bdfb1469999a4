/*
 * Keeps the storage screen's status in a flow, read once at start and again after each governor or
 * frequency write. Each setter builds a shell script for the given controller path and passes it
 * to write. write runs the script on the IO dispatcher and then re-reads the whole status, so the
 * screen shows what the device reports rather than the value asked for.
 */
package com.lorrorio.mkm.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorrorio.mkm.data.model.StorageStatus
import com.lorrorio.mkm.data.provider.StorageProvider
import com.lorrorio.mkm.shell.ShellManager
import com.lorrorio.mkm.shell.StorageScripts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The storage screen's status, re-read after every UFS change it writes. */
class StorageViewModel : ViewModel() {
    private val provider = StorageProvider()

    private val _status = MutableStateFlow(StorageStatus())
    val status: StateFlow<StorageStatus> = _status.asStateFlow()

    init {
        // The default StorageStatus is shown until this first read returns.
        viewModelScope.launch { _status.value = provider.getStorageStatus() }
    }

    fun setGovernor(controllerPath: String, governor: String) = write(StorageScripts.setGovernor(controllerPath, governor))

    fun setMinFreq(controllerPath: String, freq: String) = write(StorageScripts.setMinFreq(controllerPath, freq))

    fun setMaxFreq(controllerPath: String, freq: String) = write(StorageScripts.setMaxFreq(controllerPath, freq))

    private fun write(script: String) {
        viewModelScope.launch {
            // Whatever the shell returns, the status is re-read afterwards, so a value the device
            // did not take does not appear.
            withContext(Dispatchers.IO) { ShellManager.exec(script) }
            _status.value = provider.getStorageStatus()
        }
    }
}
