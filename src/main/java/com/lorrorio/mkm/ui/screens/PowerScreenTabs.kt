/*
 * Builds one Tab per title, and a tap writes that tab's position into the shared MutableIntState.
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun PowerScreenTabs(tabs: List<String>, selectedTab: MutableIntState) {
    // Tabs are told apart by list position, so duplicate titles still give separate, separately
    // selectable tabs.
    tabs.forEachIndexed { index, title ->
        Tab(
            selected = selectedTab.intValue == index,
            onClick = { selectedTab.intValue = index },
            text = { PowerScreenTabLabel(index, title, selectedTab) },
        )
    }
}
