/*
 * Holds the user's trading settings (two buy amounts in SOL, a sell percentage, slippage in basis
 * points, a bubble colour and a speed flag) with defaults. validated() returns a copy with the
 * numeric fields clamped into range.
 */
package com.ixnenix.firebutton.trade

/**
 * Configurable trading presets. Persisted locally.
 */
data class Presets(
    val buy1Sol: Double = 0.1,
    val buy2Sol: Double = 0.25,
    val sellPct: Int = 50,
    val slippageBps: Int = FeeMath.DEFAULT_SLIPPAGE_BPS, // 0.50% = 50 bps
    val bubbleColor: Int = COLOR_PURPLE,
    val superFast: Boolean = false,
) {
    companion object {
        /**
         * Bounds applied by validated().
         */
        const val MIN_BUY_SOL = 0.01
        const val MAX_BUY_SOL = 1.0
        const val MIN_SELL_PCT = 10
        const val MAX_SELL_PCT = 100

        // A small palette.
        const val COLOR_PURPLE = 0xFF7C3AED.toInt()
        const val COLOR_MAGENTA = 0xFFC026D3.toInt()
        const val COLOR_RED = 0xFFDC2626.toInt()
        const val COLOR_ORANGE = 0xFFEA580C.toInt()
        const val COLOR_BLUE = 0xFF2563EB.toInt()
        /**
         * Display name paired with its colour value.
         */
        val COLOR_CHOICES = listOf(
            "Purple" to COLOR_PURPLE,
            "Magenta" to COLOR_MAGENTA,
            "Red" to COLOR_RED,
            "Orange" to COLOR_ORANGE,
            "Blue" to COLOR_BLUE,
        )
    }

    /**
     * For example, buy1Sol 5.0 becomes 1.0, sellPct 5 becomes 10 and slippageBps 2000 becomes
     * 1000; colour and flag pass through unchecked.
     */
    fun validated(): Presets = copy(
        buy1Sol = buy1Sol.coerceIn(MIN_BUY_SOL, MAX_BUY_SOL),
        buy2Sol = buy2Sol.coerceIn(MIN_BUY_SOL, MAX_BUY_SOL),
        sellPct = sellPct.coerceIn(MIN_SELL_PCT, MAX_SELL_PCT),
        slippageBps = slippageBps.coerceIn(10, 1000),
        bubbleColor = bubbleColor,
        superFast = superFast,
    )
}
