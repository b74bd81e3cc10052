/*
 * Maps five named chat font size presets to fixed sizes and back.
 */
package com.calrodor.qun.data.store

/**
 * 聊天字号预设 —— 每档对照一个固定磅值。
 */
enum class ChatFontSize(val displayName: String, val size: Float) {
    /**
     * Sizes rise by 2 per step, so an input of 18f is equally close to 17f and 19f, and fromSize
     * returns STANDARD.
     */
    STANDARD("标准", 17f),
    MEDIUM("中", 19f),
    LARGE("大", 21f),
    EXTRA_LARGE("特大", 23f),
    ULTRA_LARGE("超大", 25f);

    /**
     * Sizes below 17f map to STANDARD and sizes above 25f map to ULTRA_LARGE.
     */
    companion object {
        /** 把 Float 磅值对回最接近的预设档（距离相同时取靠前的档）。 */
        fun fromSize(size: Float): ChatFontSize =
            entries.minBy { kotlin.math.abs(it.size - size) }
    }
}
