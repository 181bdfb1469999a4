/*
 * Groups the appearance settings under an "Appearance" heading inside a lazy list. The caller owns
 * the seven state holders, and this function only forwards them, so a change made by
 * AppearanceItems shows up wherever the same state is read.
 */
package com.lorrorio.mkm.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorrorio.mkm.ui.components.SettingsSection

@Composable
internal fun LazyItemScope.AppearanceSection(
    prefs: SharedPreferences,
    context: Context,
    showProgressBars: MutableState<Boolean>,
    isOverlayEnabled: MutableState<Boolean>,
    showIconsOnly: MutableState<Boolean>,
    isGridView: MutableState<Boolean>,
    isHorizontal: MutableState<Boolean>,
    showSparklines: MutableState<Boolean>,
    gridColumns: MutableState<Int>
) {
    // SettingsSection supplies the titled container, and AppearanceItems fills it with the rows.
    SettingsSection(title = "Appearance") {
        // The arguments are positional, so their order must match the parameter order that
        // AppearanceItems declares.
        AppearanceItems(
            prefs, context, showProgressBars, isOverlayEnabled, showIconsOnly, 
            isGridView, isHorizontal, showSparklines, gridColumns
        )
    }
}
