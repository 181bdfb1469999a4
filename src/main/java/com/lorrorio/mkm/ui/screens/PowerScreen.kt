/*
 * Shows PowerViewModel's CPU and GPU benchmarks under a top bar whose menu button opens the
 * drawer. Both benchmark flows are collected whichever tab is shown. The selected tab decides
 * which state goes to the shared BenchmarkTab, together with its run function, column headers and
 * a function that turns one result into row cells. BenchmarkTab lists the run button, progress
 * line, results table and logs, and ResultRow lays each row out in equal-width columns.
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorrorio.mkm.ui.viewmodel.BenchmarkState
import com.lorrorio.mkm.ui.viewmodel.PowerViewModel

/** The CPU and GPU efficiency benchmarks, one tab each. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PowerScreen(onOpenDrawer: () -> Unit) {
    val viewModel: PowerViewModel = viewModel()
    val cpu by viewModel.cpuBenchmark.collectAsState()
    val gpu by viewModel.gpuBenchmark.collectAsState()
    // The tab index is only remembered, so it starts at 0 (the CPU tab) whenever the screen is
    // composed anew. A benchmark keeps running in the view model when the tab changes.
    val selectedTab = remember { mutableIntStateOf(0) }
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Power") }, navigationIcon = { PowerScreenMenuButton(onOpenDrawer) })
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            TabRow(
                selectedTabIndex = selectedTab.intValue,
                indicator = { tabPositions -> PowerScreenTabIndicator(tabPositions, selectedTab) }
            ) {
                PowerScreenTabs(listOf("CPU Efficiency", "GPU Efficiency"), selectedTab)
            }
            if (selectedTab.intValue == 0) {
                // Four headers and four cells per row keep the columns aligned. Numbers are
                // formatted with String.format in the default locale: a load of 42.46 reads "42.5
                // %" and a power of 1.234 reads "1.23 W".
                BenchmarkTab(cpu, viewModel::runCpuBenchmark, listOf("Step", "Load", "Power", "Score")) {
                    listOf(
                        "${it.targetFreqMhz} MHz", "%.1f %%".format(it.avgLoadPercent),
                        "%.2f W".format(it.avgRawPowerW), "%.2f".format(it.efficiencyScore)
                    )
                }
            } else {
                // The GPU columns use the same layout. Performance has one decimal and no unit, so
                // 812.37 reads "812.4".
                BenchmarkTab(gpu, viewModel::runGpuBenchmark, listOf("Frequency", "Perf", "Power", "Efficiency")) {
                    listOf(
                        "${it.frequency} MHz", "%.1f".format(it.performance),
                        "%.2f W".format(it.powerW), "%.2f".format(it.efficiency)
                    )
                }
            }
        }
    }
}

/** Run button, progress line, a table of the results (one row each) and the raw logs. */
@Composable
private fun <T> BenchmarkTab(
    state: BenchmarkState<T>,
    onRun: () -> Unit,
    header: List<String>,
    cells: (T) -> List<String>
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            // The button is disabled while a run is in progress, which keeps a second run from
            // starting over the first.
            Button(onClick = onRun, enabled = !state.isRunning) { Text(if (state.isRunning) "Running…" else "Run") }
        }
        item { Text(state.progress) }
        // The header row appears only once there are results, so an idle tab shows just the
        // button, progress and logs.
        if (state.results.isNotEmpty()) item { ResultRow(header, FontWeight.Bold) }
        items(state.results) { ResultRow(cells(it)) }
        item { Text(state.logs, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun ResultRow(cells: List<String>, weight: FontWeight? = null) {
    Row {
        // Every cell gets weight 1, so four cells each take a quarter of the width and header and
        // data columns line up. A null weight leaves the font weight to the text style.
        cells.forEach { Text(it, Modifier.weight(1f), fontWeight = weight) }
    }
}
