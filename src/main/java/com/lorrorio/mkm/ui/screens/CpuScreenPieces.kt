/*
 * The cards that make up the CPU screen, all built from CpuCard and CpuRow. The status cards read
 * a State<CpuStatus> passed from the screen, while CpuLoadProvider and CpuSystemSensorsProvider
 * fetch CpuViewModel themselves through viewModel() and collect its flows. Clickable rows only
 * report through callbacks or by writing the selected core; the sole action taken here directly is
 * the refresh button's call to viewModel.refresh().
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorrorio.mkm.data.model.CpuCluster
import com.lorrorio.mkm.data.model.CpuCore
import com.lorrorio.mkm.data.model.CpuStatus
import com.lorrorio.mkm.ui.viewmodel.CpuViewModel
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Reading cpuStatus.value inside keeps recomposition on a new reading limited to this card.
 */
@Composable
internal fun CpuStatusSummary(cpuStatus: State<CpuStatus>) {
    val status = cpuStatus.value
    CpuCard("Summary") {
        // Usage is a fraction rounded to whole percent: 0.734 shows "73%".
        CpuRow("Overall usage", percent(status.overallUsage))
        CpuRow("Clusters", status.clusters.size.toString())
        // Counts online cores over all cores, e.g. "6/8"; an empty core list shows "0/0".
        CpuRow("Cores online", "${status.cores.count { it.isOnline }}/${status.cores.size}")
    }
}

@Composable
internal fun CpuRefreshControl(viewModel: CpuViewModel, isRefreshing: State<Boolean>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        // While refreshing, the spinner takes the button's place, so no second refresh can be
        // started from here until the first ends.
        if (isRefreshing.value) {
            CircularProgressIndicator(Modifier.size(32.dp))
        } else {
            FilledTonalButton(onClick = { viewModel.refresh() }) { Text("Refresh") }
        }
    }
}

@Composable
internal fun CpuLoadProvider() {
    // The delegate unwraps the collected State, so this card recomposes whenever cpuStatus emits.
    val status by viewModel<CpuViewModel>().cpuStatus.collectAsState()
    CpuCard("Per-core load") {
        // Offline cores show only "Offline"; online ones join the rounded usage and the current
        // frequency string as given.
        status.cores.forEach { core ->
            CpuRow("cpu${core.id}", if (core.isOnline) "${percent(core.usage)} · ${core.currentFreq}" else "Offline")
        }
    }
}

@Composable
internal fun CpuClusterCard(
    cluster: CpuCluster,
    onGovernorClick: () -> Unit,
    onMaxFreqClick: () -> Unit,
    onMinFreqClick: () -> Unit
) {
    // A cluster with id 0 and cores 0 to 3 is titled "Policy 0 (CPUs 0, 1, 2, 3)".
    CpuCard("Policy ${cluster.id} (CPUs ${cluster.coreIds.joinToString(", ")})") {
        // Current Frequency gets no onClick and so is the one row of this card that cannot be
        // clicked.
        CpuRow("Current Frequency", cluster.currentFreq)
        CpuRow("Governor", cluster.governor, onGovernorClick)
        CpuRow("Max Frequency", cluster.maxFreq, onMaxFreqClick)
        CpuRow("Min Frequency", cluster.minFreq, onMinFreqClick)
    }
}

@Composable
internal fun CpuSystemSensorsProvider() {
    val temperatures by viewModel<CpuViewModel>().temperatures.collectAsState()
    CpuCard("CPU Sensors") {
        // Locale.US keeps the decimal point a dot whatever the device locale; 45.27 shows "45.3
        // °C".
        temperatures.forEach { (type, celsius) -> CpuRow(type, String.format(Locale.US, "%.1f °C", celsius)) }
    }
}

@Composable
internal fun CpuCoreSettingsTrigger(cpuStatus: State<CpuStatus>, selectedCore: MutableState<CpuCore?>) {
    CpuCard("Per-core settings") {
        // The clicked core is stored as it is now; CpuScreen resolves the latest reading by its
        // id.
        cpuStatus.value.cores.forEach { core ->
            CpuRow("Core ${core.id}", if (core.isOnline) "Online" else "Offline") { selectedCore.value = core }
        }
    }
}

@Composable
private fun CpuCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/** A label and its value on one line; clickable (and read as one node) when onClick is given. */
@Composable
private fun CpuRow(label: String, value: String, onClick: (() -> Unit)? = null) {
    // The clickable modifier is added only when onClick is given, so plain rows carry no ripple or
    // click semantics; it sits before the padding, so the padding is part of the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label)
        Text(value, color = MaterialTheme.colorScheme.primary)
    }
}

/**
 * Scales a 0..1 fraction to whole percent, e.g. 0.5 gives "50%"; roundToInt throws for NaN.
 */
private fun percent(fraction: Float) = "${(fraction * 100).roundToInt()}%"
