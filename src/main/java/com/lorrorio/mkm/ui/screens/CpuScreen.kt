/*
 * The CPU screen: an app bar scaffold around content built from CpuViewModel's status, plus four
 * dialogs that each hang on one nullable selection state. Clicking a row in the content stores a
 * cluster or core in its selection; while a selection is non-null its dialog is composed after the
 * Scaffold, on top of it; picking an option or dismissing sets the selection back to null. Picks
 * are handed to the view model's setters, and the screen shows the outcome only through the status
 * it collects.
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorrorio.mkm.data.model.CpuCluster
import com.lorrorio.mkm.data.model.CpuCore
import com.lorrorio.mkm.data.provider.cpuFreqLabel
import com.lorrorio.mkm.ui.viewmodel.CpuViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CpuScreen(onOpenDrawer: () -> Unit) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the pieces that
    // call viewModel<CpuViewModel>() themselves get this same instance when composed under the
    // same owner.
    val viewModel: CpuViewModel = viewModel()
    // The State objects, not their values, are handed down, so each child reads .value itself and
    // only the readers recompose on a new reading.
    val cpuStatus = viewModel.cpuStatus.collectAsState()
    val isRefreshing = viewModel.isRefreshing.collectAsState()
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    // Null means the dialog is hidden; the stored cluster is the snapshot taken when its row was
    // clicked.
    val selectedClusterForGovernor = remember { mutableStateOf<CpuCluster?>(null) }
    val selectedClusterForMaxFreq = remember { mutableStateOf<CpuCluster?>(null) }
    val selectedClusterForMinFreq = remember { mutableStateOf<CpuCluster?>(null) }
    // Holds the core as clicked; the dialog below looks up the current reading by id.
    val selectedCoreForSettings = remember { mutableStateOf<CpuCore?>(null) }

    // CpuScreenContent joins the list to scrollBehavior's nested scroll.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("CPU") },
                navigationIcon = { PowerScreenMenuButton(onOpenDrawer) },
                scrollBehavior = scrollBehavior
            )
        }
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // The selection states are passed down whole so rows in the content can open the
            // dialogs by writing to them.
            CpuScreenContent(
                scrollBehavior = scrollBehavior,
                cpuStatus = cpuStatus,
                viewModel = viewModel,
                isRefreshing = isRefreshing,
                selectedClusterForGovernor = selectedClusterForGovernor,
                selectedClusterForMaxFreq = selectedClusterForMaxFreq,
                selectedClusterForMinFreq = selectedClusterForMinFreq,
                selectedCoreForSettings = selectedCoreForSettings
            )
        }
    }

    // Unlike the core dialog, the cluster dialogs use the cluster captured at click time, so their
    // option lists do not change while open.
    selectedClusterForGovernor.value?.let { cluster ->
        CpuPickerDialog("Governor", cluster.availableGovernors, { it }, { selectedClusterForGovernor.value = null }) {
            // CpuPickerDialog calls onPick and then onDismiss, so applying a governor also clears
            // the selection and closes the dialog.
            viewModel.setGovernor(cluster, it)
        }
    }
    // The raw frequency strings are the options; cpuFreqLabel only formats what is shown, and
    // setMaxFreq receives the raw string.
    selectedClusterForMaxFreq.value?.let { cluster ->
        CpuPickerDialog("Max Frequency", cluster.availableFrequencies, ::cpuFreqLabel, { selectedClusterForMaxFreq.value = null }) {
            viewModel.setMaxFreq(cluster, it)
        }
    }
    selectedClusterForMinFreq.value?.let { cluster ->
        CpuPickerDialog("Min Frequency", cluster.availableFrequencies, ::cpuFreqLabel, { selectedClusterForMinFreq.value = null }) {
            viewModel.setMinFreq(cluster, it)
        }
    }
    // When the core is no longer in the latest status, the clicked snapshot is shown instead.
    selectedCoreForSettings.value?.let { selected ->
        // The switch follows the latest reading of the core, not the one the row was clicked on.
        val core = cpuStatus.value.cores.firstOrNull { it.id == selected.id } ?: selected
        AlertDialog(
            onDismissRequest = { selectedCoreForSettings.value = null },
            confirmButton = { TextButton(onClick = { selectedCoreForSettings.value = null }) { Text("Close") } },
            title = { Text("Core ${core.id}") },
            text = {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Online")
                    // The switch keeps no state of its own: it flips only once the collected
                    // status shows the core's new online state, and stays as it was if that
                    // reading does not change.
                    Switch(checked = core.isOnline, onCheckedChange = { viewModel.setCoreOnline(core, it) })
                }
            }
        )
    }
}

/** Lists the options by their label; picking one applies it and closes the dialog. */
@Composable
private fun CpuPickerDialog(
    title: String,
    options: List<String>,
    label: (String) -> String,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit
) {
    // Cancel and a tap outside both end in onDismiss; nothing is applied unless an option is
    // picked.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Every option is composed at once in a scrolling Column, not a lazy list;
                // clicking runs onPick before onDismiss.
                options.forEach { option ->
                    Text(
                        label(option),
                        Modifier
                            .fillMaxWidth()
                            .clickable { onPick(option); onDismiss() }
                            .padding(vertical = 12.dp)
                    )
                }
            }
        }
    )
}
