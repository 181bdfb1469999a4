/*
 * Renders one tab's title, in bold when its index matches the shared selection and in medium
 * weight otherwise.
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun PowerScreenTabLabel(index: Int, title: String, selectedTab: MutableIntState) {
    // This reads selectedTab.intValue, so changing the selection redraws the label; selecting 2
    // bolds only the label given index 2.
    Text(
        text = title,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = if (selectedTab.intValue == index) FontWeight.Bold else FontWeight.Medium,
    )
}
