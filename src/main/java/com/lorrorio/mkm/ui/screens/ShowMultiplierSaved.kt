/*
 * Shows a snackbar confirming the saved multiplier and suspends until it is dismissed. A null v
 * appears as the text "null".
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showMultiplierSaved(snackbarHostState: SnackbarHostState, v: Float?) {
        snackbarHostState.showSnackbar("Multiplier saved: ${v}×")
    }
