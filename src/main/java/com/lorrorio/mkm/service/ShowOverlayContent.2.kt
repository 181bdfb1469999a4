package com.lorrorio.mkm.service

import android.view.WindowManager
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp

/** The live card UI, bound to the service's observable [OverlayService.uiState]. When the
 *  overlay is movable, the card gets a pointer handler working on the window [params]. */
@Composable
internal fun ShowOverlayContent(
    service: OverlayService,
    params: WindowManager.LayoutParams,
    view: ComposeView
) {
    // Collecting as state makes this composable recompose whenever the service publishes a new UI
    // state, so the card content always reflects the latest value.
    val state = service.uiState.collectAsState()
    // Pointer input is attached to the Card's own Modifier only when the overlay is movable.
    val cardModifier: Modifier
    if (service.isMovableState()) {
        // Keyed on params, service and view so the handler is rebuilt only when one of them
        // changes, not on every recomposition.
        val pointerHandler = remember(params, service, view) {
            showOverlayPointerHandler(params, service, view)
        }
        // The Unit key keeps the pointer coroutine alive across recompositions; it is not
        // restarted when a new handler instance is remembered.
        cardModifier = Modifier.pointerInput(Unit, pointerHandler)
    } else {
        cardModifier = Modifier
    }
    // Padding is applied after any pointer input, so touches in the 2dp margin still reach the
    // drag handler.
    Card(
        modifier = cardModifier.padding(2.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = service.overlayOpacityState)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        ShowOverlayInner(state, service)
    }
}
