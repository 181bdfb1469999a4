/*
 * Hosts the app's single window: a modal navigation drawer whose header shows the device name,
 * kernel version and access mode, and whose entries switch among the screens in the screens list.
 * The selected label is the only navigation state. The content area looks its screen up by that
 * label, and each screen gets a callback that opens the drawer. System details load once in the
 * background and replace the placeholder defaults when they arrive.
 */
package com.lorrorio.mkm

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.lorrorio.mkm.data.model.SystemOverview
import com.lorrorio.mkm.data.provider.SystemOverviewProvider
import com.lorrorio.mkm.ui.screens.CpuScreen
import com.lorrorio.mkm.ui.screens.OverlayScreen
import com.lorrorio.mkm.ui.screens.PowerScreen
import com.lorrorio.mkm.ui.screens.RamScreen
import com.lorrorio.mkm.ui.screens.StorageScreen
import kotlinx.coroutines.launch

/** The drawer's entries, in order; each label is also its screen's title. */
private val screens: List<Pair<String, @Composable (() -> Unit) -> Unit>> = listOf(
    "Overlay" to { open -> OverlayScreen(open) },
    "Power" to { open -> PowerScreen(open) },
    "CPU" to { open -> CpuScreen(open) },
    "RAM" to { open -> RamScreen(open) },
    "Storage" to { open -> StorageScreen(open) }
)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { AppDrawer() } }
    }
}

@Composable
private fun AppDrawer() {
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Saved through rememberSaveable, so the chosen screen survives recreation such as rotation;
    // it starts on the first entry, "Overlay".
    var current by rememberSaveable { mutableStateOf(screens[0].first) }
    // Shows SystemOverview's defaults until the provider's suspend call returns, then the real
    // values; the producer runs once while this composable stays in the composition.
    val overview by produceState(SystemOverview()) { value = SystemOverviewProvider().getSystemOverview() }
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                Column(Modifier.padding(16.dp)) {
                    Text(overview.deviceName, style = MaterialTheme.typography.titleMedium)
                    Text("Kernel ${overview.kernelVersion}", style = MaterialTheme.typography.bodySmall)
                    // Root is tested first, so when both root and Shizuku are active the header
                    // says "Root".
                    Text(
                        when {
                            overview.isRootActive -> "Root"
                            overview.isShizukuActive -> "Shizuku"
                            else -> "No root access"
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                HorizontalDivider(Modifier.padding(bottom = 8.dp))
                // Selecting an entry sets current and closes the drawer; close() suspends while
                // the drawer animates, so it is launched in the composition's coroutine scope.
                screens.forEach { (label, _) ->
                    NavigationDrawerItem(
                        label = { Text(label) },
                        selected = label == current,
                        onClick = {
                            current = label
                            scope.launch { drawerState.close() }
                        },
                        modifier = Modifier.padding(horizontal = 12.dp).testTag("nav_$label")
                    )
                }
            }
        }
    ) {
        // first() throws if no label equals current; current is only ever set from these labels,
        // so a match exists. The lambda passed in is how the screen opens the drawer.
        screens.first { it.first == current }.second { scope.launch { drawerState.open() } }
    }
}
