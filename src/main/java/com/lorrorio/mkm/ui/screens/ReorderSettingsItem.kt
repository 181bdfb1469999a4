/*
 * Adds a settings row that asks for the component reorder dialog by setting the caller's flag to
 * true. This row never sets the flag back to false, so whoever shows the dialog must clear it when
 * the dialog closes.
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Reorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorrorio.mkm.ui.components.SettingsItem

@Composable
internal fun ColumnScope.ReorderSettingsItem(showReorderDialog: MutableState<Boolean>) {
    SettingsItem(
        icon = Icons.Default.Reorder,
        title = "Reorder Components",
        subtitle = "Customize overlay layout",
        onClick = { showReorderDialog.value = true }
    ) {
        // The trailing chevron is purely visual, and its null description keeps screen readers
        // from announcing it.
        Icon(Icons.Default.ChevronRight, contentDescription = null)
    }
}
