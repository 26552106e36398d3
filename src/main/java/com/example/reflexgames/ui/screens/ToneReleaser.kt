/*
 * Compose disposable result that releases the wrapped ToneGenerator when its effect leaves
 * composition.
 */
package com.example.reflexgames.ui.screens

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult

private class ToneReleaser(private val tone: ToneGenerator) : DisposableEffectResult {
    override fun dispose() = tone.release()
}
