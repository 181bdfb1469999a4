package com.lorrorio.mkm.service

import android.view.Gravity
import android.view.WindowManager
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.ComposeView

class DragPointerHandler(
    private val params: WindowManager.LayoutParams,
    private val service: OverlayService,
    private val view: ComposeView
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Each callback gives only the delta since the previous event, so the window position
        // accumulates it.
        detectDragGestures { change, dragAmount ->
            change.consume()
            // toInt truncates toward zero, so sub-pixel movement in each event is dropped rather
            // than carried over.
            // With a right or bottom gravity the offset counts from that edge, so it moves the
            // other way there.
            params.x += if (params.gravity and Gravity.RIGHT == Gravity.RIGHT) -dragAmount.x.toInt() else dragAmount.x.toInt()
            params.y += if (params.gravity and Gravity.BOTTOM == Gravity.BOTTOM) -dragAmount.y.toInt() else dragAmount.y.toInt()
            // The view must already be attached through this window manager, or updating its
            // layout fails.
            service.windowManager.updateViewLayout(view, params)
        }
    }
}
