/*
 * Lays out the CPU screen as one scrolling list: status summary, refresh control, load section,
 * one card per cluster, sensors section and per-core settings trigger. Cluster cards only write
 * the tapped cluster into selection states owned by the caller, and the core trigger gets its own
 * holder, so whatever reacts to a selection lives outside this function.
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.lorrorio.mkm.data.model.CpuCluster
import com.lorrorio.mkm.data.model.CpuCore
import com.lorrorio.mkm.data.model.CpuStatus
import com.lorrorio.mkm.ui.viewmodel.CpuViewModel

@Composable
internal fun CpuScreenContent(
    scrollBehavior: TopAppBarScrollBehavior,
    cpuStatus: State<CpuStatus>,
    viewModel: CpuViewModel,
    isRefreshing: State<Boolean>,
    selectedClusterForGovernor: MutableState<CpuCluster?>,
    selectedClusterForMaxFreq: MutableState<CpuCluster?>,
    selectedClusterForMinFreq: MutableState<CpuCluster?>,
    selectedCoreForSettings: MutableState<CpuCore?>
) {
    // The keys are the State holders, not their values, so the same content lambda is kept while
    // the status or refresh flag changes; current values are read through .value when the list
    // content runs.
    val listContent : LazyListScope.() -> Unit = remember(
        cpuStatus,
        viewModel,
        isRefreshing
    ) {
        {
            item { CpuStatusSummary(cpuStatus = cpuStatus) }
            item {
                CpuRefreshControl(
                    viewModel = viewModel,
                    isRefreshing = isRefreshing
                )
            }
            item { CpuLoadProvider() }

            // One card per CPU cluster
            val clusters = cpuStatus.value.clusters
            // Every cluster maps to content type null, so all cluster cards share one content
            // type.
            val contentTypeOf : (Any?) -> Any? = { null }
            // With key null each card is identified by its index, so item state follows the
            // position rather than the cluster.
            items(
                count = clusters.size,
                key = null,
                contentType = CpuScreenItemKeyLambda(contentTypeOf, clusters)
            ) { index ->
                val cluster = clusters[index]
                // Each click lambda is rebuilt only when the cluster at this index changes, and
                // stores that cluster in the matching selection.
                val onGovernorClick : () -> Unit = remember(
                    cluster
                ) { { selectedClusterForGovernor.value = cluster } }
                val onMaxFreqClick : () -> Unit = remember(
                    cluster
                ) { { selectedClusterForMaxFreq.value = cluster } }
                val onMinFreqClick : () -> Unit = remember(
                    cluster
                ) { { selectedClusterForMinFreq.value = cluster } }

                CpuClusterCard(
                    cluster = cluster,
                    onGovernorClick = onGovernorClick,
                    onMaxFreqClick = onMaxFreqClick,
                    onMinFreqClick = onMinFreqClick
                )
            }

            item { CpuSystemSensorsProvider() }

            // Per-core settings
            item {
                CpuCoreSettingsTrigger(
                    cpuStatus = cpuStatus,
                    selectedCore = selectedCoreForSettings
                )
            }
        }
    }
    // nestedScroll hands the list's scroll deltas to the app bar behavior, and every item is
    // separated by 24dp.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .nestedScroll(scrollBehavior.nestedScrollConnection),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        content = listContent
    )
}
