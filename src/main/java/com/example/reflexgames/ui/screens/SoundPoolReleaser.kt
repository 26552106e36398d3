/*
 * Compose disposable result that releases the wrapped SoundPool when its effect leaves
 * composition.
 */
package com.example.reflexgames.ui.screens

import android.media.SoundPool
import androidx.compose.runtime.DisposableEffectResult

private class SoundPoolReleaser(private val pool: SoundPool) : DisposableEffectResult {
    override fun dispose() = pool.release()
}
