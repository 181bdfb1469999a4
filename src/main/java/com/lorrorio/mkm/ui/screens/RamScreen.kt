/*
 * Shows RAM and swap usage from RamViewModel and offers a dialog for creating a swap file.
 * RamScreen collects the view model's refresh flag, error message and memory data as State
 * holders. It hands them, with the dialog flag, to RamScreenPullToRefreshContent and calls the
 * result with the scaffold padding. RamScreenContent reads those holders to list an optional error
 * line, a RAM usage card, a swap summary, one card per swap device and the button that raises the
 * dialog. RamScreen draws the dialog outside the scaffold while the flag is true.
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorrorio.mkm.data.RamData
import com.lorrorio.mkm.ui.components.HeroUsageCard
import com.lorrorio.mkm.ui.components.SwapConfigDialog
import com.lorrorio.mkm.ui.viewmodel.RamViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RamScreen(onOpenDrawer: () -> Unit) {
    val viewModel: RamViewModel = viewModel()
    // exitUntilCollapsed lets the top bar collapse as the list scrolls. RamScreenContent links the
    // list to it through nestedScroll.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    val isRefreshing = viewModel.isRefreshing.collectAsState()
    val errorMessage = viewModel.errorMessage.collectAsState()
    val uiState = viewModel.uiState.collectAsState()
    val showSwapDialog = remember { mutableStateOf(false) }
    // Built once per view model and scroll behaviour pair. It receives the State holders rather
    // than their values, so later changes can reach it without rebuilding.
    val content = remember(viewModel, scrollBehavior) {
        RamScreenPullToRefreshContent(viewModel, isRefreshing, scrollBehavior, errorMessage, uiState, showSwapDialog)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("RAM") },
                navigationIcon = { PowerScreenMenuButton(onOpenDrawer) },
                scrollBehavior = scrollBehavior
            )
        }
    ) { innerPadding -> content(innerPadding) }
    // Dismissing clears the flag. onConfirm passes the chosen path and size on to createSwapFile.
    if (showSwapDialog.value) {
        SwapConfigDialog(
            onDismiss = { showSwapDialog.value = false },
            onConfirm = { path, size -> viewModel.createSwapFile(path, size) }
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RamScreenContent(
    scrollBehavior: TopAppBarScrollBehavior,
    errorMessage: State<String?>,
    viewModel: RamViewModel,
    uiState: State<RamData>,
    showSwapDialog: MutableState<Boolean>,
) {
    // Reading uiState.value here ties this composable to the memory data, so each new value
    // redraws the list.
    val data = uiState.value
    LazyColumn(
        modifier = Modifier.fillMaxSize().nestedScroll(scrollBehavior.nestedScrollConnection),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The error line is added only when the message is non-null, and it sits above the RAM
        // card.
        errorMessage.value?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error) }
        }
        // The subtext joins the used, total and available fields exactly as they arrive; no
        // formatting is applied here.
        item {
            HeroUsageCard(
                label = "RAM",
                value = data.memory.usagePercent,
                unit = "used",
                subtext = "${data.memory.used} used of ${data.memory.total}, ${data.memory.available} available",
                onInAreaClick = {}
            )
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Swap", style = MaterialTheme.typography.titleMedium)
                // With swap off only "Swap is off" is shown, but the progress bar below is still
                // drawn from usagePercent.
                Text(
                    if (data.swap.isActive) "${data.swap.used} used of ${data.swap.total}, ${data.swap.free} free"
                    else "Swap is off"
                )
                // The lambda form lets the indicator read the value itself when it draws.
                LinearProgressIndicator(progress = { data.swap.usagePercent }, modifier = Modifier.fillMaxWidth())
            }
        }
        // One card per swap device. Items are keyed by position, since no key is given.
        items(data.swapDevices) { device ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(device.path, fontWeight = FontWeight.Bold)
                    Text(
                        "${device.type} · ${device.sizeUi} · ${device.usedUi} used · priority ${device.priority}",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
        item {
            // This only raises the flag; RamScreen owns the dialog.
            Button(onClick = { showSwapDialog.value = true }) { Text("Configure Swap") }
        }
    }
}
