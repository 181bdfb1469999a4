/*
 * Renders the power calibration settings as one lazy list item by wrapping CalibrationSettings in
 * a section titled "Power Calibration". Every dependency is forwarded unchanged, so the caller
 * keeps ownership of the state, and writes made through the MutableState references reach it.
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lorrorio.mkm.data.model.PowerStatus
import com.lorrorio.mkm.ui.components.SettingsSection
import com.lorrorio.mkm.ui.viewmodel.PowerViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * All eight constructor values are held only to be forwarded; none is read or written here.
 */
internal class OverlayPowerCalibrationItem(
    private val powerStatus: State<PowerStatus>,
    private val savedMultiplier: State<Float>,
    private val powerViewModel: PowerViewModel,
    private val coroutineScope: CoroutineScope,
    private val calibrationMultiplierText: MutableState<String>,
    private val calibrationSaveError: MutableState<Boolean>,
    private val userHasEdited: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState
) {
    /**
     * As a LazyItemScope extension, it can only be called inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        SettingsSection(title = "Power Calibration") {
            CalibrationSettings(
                powerStatus = powerStatus,
                savedMultiplier = savedMultiplier,
                powerViewModel = powerViewModel,
                coroutineScope = coroutineScope,
                calibrationMultiplierText = calibrationMultiplierText,
                calibrationSaveError = calibrationSaveError,
                userHasEdited = userHasEdited,
                snackbarHostState = snackbarHostState
            )
        }
    }
}
