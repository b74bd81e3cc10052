/*
 * Releases the wrapped ExoPlayer when the Compose effect that returned it is disposed.
 */
package com.calrodor.qun.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerDisposable(private val exoPlayer: ExoPlayer) : DisposableEffectResult { override fun dispose() { exoPlayer.release() } }
