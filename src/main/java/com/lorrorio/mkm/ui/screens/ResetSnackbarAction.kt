/*
 * Invoking it from a coroutine shows a fixed "Reset to 1.0×" snackbar on the given host.
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.material3.SnackbarHostState

private class ResetSnackbarAction(
    private val snackbarHostState: SnackbarHostState
) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar(message = "Reset to 1.0×")
    }
}
