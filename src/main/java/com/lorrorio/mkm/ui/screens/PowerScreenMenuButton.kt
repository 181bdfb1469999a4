/*
 * Draws a menu icon button that simply forwards taps to the caller's onOpenDrawer callback,
 * leaving the caller to decide what opening the drawer does.
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun PowerScreenMenuButton(onOpenDrawer: () -> Unit) {
    IconButton(onClick = onOpenDrawer) {
        Icon(imageVector = Icons.Filled.Menu, contentDescription = "Open drawer")
    }
}
