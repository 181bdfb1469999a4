/*
 * Chooses the overlay toggle icon from the shared enabled flag, showing Stop while enabled and
 * PlayArrow while disabled. The null contentDescription marks the icon as decorative for
 * accessibility.
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun OverlayStatusIcon(isOverlayEnabled: MutableState<Boolean>) {
    Icon(
        imageVector = if (isOverlayEnabled.value) Icons.Default.Stop else Icons.Default.PlayArrow,
        contentDescription = null
    )
}
