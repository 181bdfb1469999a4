/*
 * Wraps the overlay behaviour controls in a section titled "Overlay Behavior". It forwards the
 * preferences, the context and the caller-owned interval, enabled, movable and attach-position
 * states unchanged to OverlayBehaviorItems.
 */
package com.lorrorio.mkm.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorrorio.mkm.ui.components.SettingsSection

@Composable
internal fun LazyItemScope.OverlayBehaviorSection(
    prefs: SharedPreferences,
    context: Context,
    updateInterval: MutableState<Long>,
    isOverlayEnabled: MutableState<Boolean>,
    isMovable: MutableState<Boolean>,
    attachPosition: MutableState<String>
) {
    SettingsSection(title = "Overlay Behavior") {
        // The arguments are passed by position, so reordering the parameters on either side
        // silently mismatches them.
        OverlayBehaviorItems(
            prefs, context, updateInterval, isOverlayEnabled, isMovable, attachPosition
        )
    }
}
