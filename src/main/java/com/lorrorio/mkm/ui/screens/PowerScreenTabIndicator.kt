/*
 * Draws the underline of a tab row beneath whichever tab the shared MutableIntState selects, and
 * moves it whenever that selection changes.
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun PowerScreenTabIndicator(tabPositions: List<TabPosition>, selectedTab: MutableIntState) {
    // The selected value indexes tabPositions directly, so it must stay within 0 until
    // tabPositions.size; with three tabs, only 0 to 2 work.
    TabRowDefaults.SecondaryIndicator(
        modifier = with(TabRowDefaults) { Modifier.tabIndicatorOffset(tabPositions[selectedTab.intValue]) },
        height = 3.dp,
        color = MaterialTheme.colorScheme.primary,
    )
}
