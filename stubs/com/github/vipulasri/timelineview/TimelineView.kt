// Stand-in for the TimelineView library (com.github.vipulasri.timelineview, not served by Maven Central):
// a vertical line with the marker drawn on its middle.
package com.github.vipulasri.timelineview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

class TimelineView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var marker: Drawable? = null
    private val line = Paint().apply { color = Color.GRAY; strokeWidth = 4f }

    fun setMarker(marker: Drawable?) {
        this.marker = marker
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawLine(width / 2f, 0f, width / 2f, height.toFloat(), line)
        val half = minOf(width, height) / 2
        marker?.setBounds(width / 2 - half, height / 2 - half, width / 2 + half, height / 2 + half)
        marker?.draw(canvas)
    }
}
