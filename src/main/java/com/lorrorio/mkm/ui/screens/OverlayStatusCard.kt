/*
 * Shows whether the overlay is running as a hero card that is derived entirely from the shared
 * enabled flag. Because the flag is read during composition, the card recomposes whenever it
 * changes.
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorrorio.mkm.ui.components.HeroUsageCard

@Composable
internal fun LazyItemScope.OverlayStatusCard(isOverlayEnabled: MutableState<Boolean>) {
    // For example, enabled gives 1f, "ACTIVE" and the monitoring text, while disabled gives 0f,
    // "INACTIVE" and the stopped text. The click handler does nothing.
    HeroUsageCard(
        label = "OVERLAY STATUS",
        value = if (isOverlayEnabled.value) 1f else 0f,
        unit = if (isOverlayEnabled.value) "ACTIVE" else "INACTIVE",
        subtext = if (isOverlayEnabled.value) "Real-time monitoring enabled" else "Overlay service is stopped",
        onInAreaClick = {},
        modifier = Modifier.padding(bottom = 8.dp)
    )
}
