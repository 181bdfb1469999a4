/*
 * Puts the overlay styling controls under a "Styling" heading. The caller's opacity, enabled and
 * accent-index states, along with the colour palette, are handed to StylingItems unchanged.
 */
package com.lorrorio.mkm.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.lorrorio.mkm.ui.components.SettingsSection

@Composable
internal fun LazyItemScope.StylingSection(
    overlayOpacity: MutableState<Float>, prefs: SharedPreferences, context: Context,
    isOverlayEnabled: MutableState<Boolean>, accentColors: List<Color>,
    accentColorIndex: MutableState<Int>
) {
    SettingsSection(title = "Styling") {
        // The accent colour index is only meaningful against this same accentColors list, so both
        // must be passed together.
        StylingItems(
            overlayOpacity, prefs, context, isOverlayEnabled, accentColors, accentColorIndex
        )
    }
}
