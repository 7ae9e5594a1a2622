/*
 * Toggles fullscreen on a double tap: each double tap flips the shared isFullscreen state, then,
 * only when the context is an Activity, sets the window's decor view system UI flags to match the
 * new value.
 */
package com.app.bebinim.ui.screens

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectFullscreenTaps(context: Context, isFullscreen: MutableState<Boolean>) {
    detectTapGestures(
        onDoubleTap = {
            isFullscreen.value = !isFullscreen.value

            val activity = context as? Activity
            activity?.window?.decorView?.let { decor ->
                if (isFullscreen.value) {
                    // Sticky immersive mode hides both system bars, and an edge swipe shows them
                    // only briefly.
                    decor.systemUiVisibility = (
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            )
                } else {
                    // Resetting to the visible flag clears every flag set above, which brings the
                    // bars back.
                    decor.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                }
            }
        }
    )
}
