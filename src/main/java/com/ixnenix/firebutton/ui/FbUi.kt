package com.ixnenix.firebutton.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import android.widget.TextView

/** The app's code-built UI kit: colours, text, buttons and rounded backgrounds (no layouts). */
object FbUi {
    val BG = 0xFF0B0B10.toInt()
    val TEXT = 0xFFF4F4F8.toInt()
    val TEXT_DIM = 0xFF9A9AAE.toInt()
    val PURPLE = 0xFF7B2FF7.toInt()
    val SURFACE = 0xFF1A1A24.toInt()
    val SURFACE_LIGHT = 0xFF2C2C3A.toInt()
    val GREEN = 0xFF16A34A.toInt()
    val RED = 0xFFDC2626.toInt()
    /** Amber: data that could not be read, or a step not done yet. */
    val NOT_READ = 0xFFF59E0B.toInt()

    fun dp(context: Context, v: Int): Int = (v * context.resources.displayMetrics.density + 0.5f).toInt()

    fun label(context: Context, text: String, sizeSp: Float, color: Int, bold: Boolean = false): TextView =
        TextView(context).apply {
            this.text = text
            textSize = sizeSp
            setTextColor(color)
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    fun button(context: Context, text: String, color: Int, onClick: () -> Unit): Button =
        Button(context).apply {
            this.text = text
            isAllCaps = false
            setTextColor(TEXT)
            background = roundedBg(color, 10, context)
            setOnClickListener { onClick() }
        }

    fun roundedBg(color: Int, radiusDp: Int, context: Context): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(context, radiusDp).toFloat()
        }

    /** A disabled button is also dimmed, so the two states look different. */
    fun setButtonEnabled(button: Button, enabled: Boolean) {
        button.isEnabled = enabled
        button.alpha = if (enabled) 1f else 0.4f
    }

    fun lamportsToSol(lamports: Long): Double = lamports / 1_000_000_000.0
}
