package com.ixnenix.firebutton.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** The flame mark: one solid flame shape, drawn to the view's size. */
class FlameView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF5A1F.toInt() }
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        path.reset()
        path.moveTo(w / 2, 0f)
        path.cubicTo(w * 0.95f, h * 0.4f, w, h * 0.7f, w / 2, h)
        path.cubicTo(0f, h * 0.7f, w * 0.05f, h * 0.4f, w / 2, 0f)
        canvas.drawPath(path, paint)
    }
}
