/*
 * Shows StorageViewModel's status: the storage type, each partition's usage and a UFS tuning card.
 * The status flow is collected once. Each partition in it gets its mount point, used and total
 * text, and a progress bar. The tuning card receives the UFS status along with the view model's
 * governor and frequency setters, so changes made on the card go straight to StorageViewModel.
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorrorio.mkm.ui.components.UfsTuningCard
import com.lorrorio.mkm.ui.viewmodel.StorageViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StorageScreen(onOpenDrawer: () -> Unit) {
    val vm: StorageViewModel = viewModel()
    val status by vm.status.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Storage") }, navigationIcon = { PowerScreenMenuButton(onOpenDrawer) })
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item { Text("Storage type: ${status.type}", style = MaterialTheme.typography.titleMedium) }
            // Partitions appear in the order the status lists them, one entry each, keyed by
            // position.
            items(status.partitions) { partition ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(partition.mountPoint, fontWeight = FontWeight.Bold)
                    Text("${partition.used} used of ${partition.total}")
                    // Progress is read inside a lambda, so the bar picks up the value when it
                    // draws.
                    LinearProgressIndicator(progress = { partition.usagePercent }, modifier = Modifier.fillMaxWidth())
                }
            }
            // The setters are passed as method references, so the card calls the view model
            // directly without any wrapper here.
            item { UfsTuningCard(status.ufsStatus, vm::setGovernor, vm::setMinFreq, vm::setMaxFreq) }
        }
    }
}
