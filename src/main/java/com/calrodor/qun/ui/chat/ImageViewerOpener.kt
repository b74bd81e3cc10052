/*
 * Implements the (urls, index) function type so it can be passed as a plain callback; each call
 * stores the list and start index before raising showImageViewer, so the viewer opens with both
 * already set.
 */
package com.calrodor.qun.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ImageViewerOpener(
    private val viewerImages: MutableState<List<String>>,
    private val viewerInitialIndex: MutableIntState,
    private val showImageViewer: MutableState<Boolean>,
) : (List<String>, Int) -> Unit {
    override fun invoke(imageUrls: List<String>, index: Int) {
        viewerImages.value = imageUrls
        viewerInitialIndex.intValue = index
        showImageViewer.value = true
    }
}
