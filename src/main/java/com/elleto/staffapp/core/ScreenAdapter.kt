/*
 * Overrides the activity's display density so the screen's short edge spans 800 dp when the ratio
 * lies in 0.5–2.0, and reports that raw ratio.
 */
package com.elleto.staffapp.core

import android.app.Activity
import android.util.DisplayMetrics
import android.util.Log

/**
 * 适配多种分辨率的设备 按设计稿短边 800 来缩放
 */
object ScreenAdapter {

    /** 设计稿基准尺寸（dp） */
    const val DESIGN_WIDTH = 1280f
    const val DESIGN_HEIGHT = 800f

    /** 适配比例低于此值视为无效 DisplayMetrics */
    private const val MIN_SCALE = 0.1f

    /**
     * 按屏幕短边与设计稿高度的比例调整 metrics.density / scaledDensity / densityDpi。
     */
    fun adapt(activity: Activity) {
        val metrics = activity.resources.displayMetrics
        val shortEdgePx = minOf(metrics.widthPixels, metrics.heightPixels).toFloat()
        if (shortEdgePx <= 0f) return

        // A 1200×1920 screen gives 1200/800 = 1.5, so density becomes 1.5 and densityDpi rounds
        // 160×1.5+0.5 down to 240.
        val scale = shortEdgePx / DESIGN_HEIGHT
        if (scale < MIN_SCALE) return // metrics 无效，不处理

        // 安全范围：避免异常系数导致界面失真
        if (scale < 0.5f || scale > 2.0f) {
            Log.i("ScreenAdapter", "适配比例 $scale 超出安全范围 [0.5, 2.0]，保持系统原生 density")
            return
        }

        val target = ((DisplayMetrics.DENSITY_DEFAULT * scale) + 0.5f).toInt()
        // Nothing is written when the metrics already match, so repeated calls leave them
        // unchanged.
        if (Math.abs(scale - metrics.density) < 0.005f && metrics.densityDpi == target) return

        metrics.density = scale
        metrics.scaledDensity = scale
        metrics.densityDpi = target
    }

    /** 当前设备相对基准设计稿的整体缩放比例。 */
    fun scale(activity: Activity): Float {
        val metrics = activity.resources.displayMetrics
        val shortEdgePx = minOf(metrics.widthPixels, metrics.heightPixels).toFloat()
        // No range checks here, so this can return ratios adapt refused, or 0 for empty metrics.
        return shortEdgePx / DESIGN_HEIGHT
    }
}
