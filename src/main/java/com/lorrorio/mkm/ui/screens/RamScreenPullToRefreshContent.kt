/*
 * Shows the RAM screen content under a pull-to-refresh gesture and turns a pull into a refresh
 * request on the view model. The class keeps the screen's state holders and, when invoked with
 * scaffold padding, reads only the refreshing flag itself and hands the rest to RamScreenContent.
 */
package com.lorrorio.mkm.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.lorrorio.mkm.data.RamData
import com.lorrorio.mkm.ui.components.PullToRefreshWrapper
import com.lorrorio.mkm.ui.viewmodel.RamViewModel

internal class RamScreenPullToRefreshContent(
    private val viewModel: RamViewModel,
    private val isRefreshing: State<Boolean>,
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val errorMessage: State<String?>,
    private val uiState: State<RamData>,
    private val showSwapDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Keyed on viewModel, so recompositions reuse one lambda and a new lambda is made only
        // when the view model changes.
        val onRefresh = remember(viewModel) { { viewModel.refresh() } }
        PullToRefreshWrapper(
            isRefreshing = isRefreshing.value,
            onRefresh = onRefresh,
            modifier = Modifier.padding(innerPadding),
        ) {
            RamScreenContent(
                scrollBehavior = scrollBehavior,
                errorMessage = errorMessage,
                viewModel = viewModel,
                uiState = uiState,
                showSwapDialog = showSwapDialog,
            )
        }
    }
}
