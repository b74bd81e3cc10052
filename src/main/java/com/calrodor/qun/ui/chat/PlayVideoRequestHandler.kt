/*
 * Records the requested video URL through setPlayingVideoUrl, then turns showVideoPlayer on
 * through setShowVideoPlayer; the second argument is ignored.
 */
package com.calrodor.qun.ui.chat

import androidx.compose.runtime.MutableState

internal class PlayVideoRequestHandler(
    private val playingVideoUrl: MutableState<String?>,
    private val showVideoPlayer: MutableState<Boolean>,
) : (String, String?) -> Unit {

    override fun invoke(videoUrl: String, _key: String?) {
        setPlayingVideoUrl(playingVideoUrl, videoUrl)
        setShowVideoPlayer(showVideoPlayer, true)
    }
}
