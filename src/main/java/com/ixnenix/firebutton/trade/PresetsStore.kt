/*
 * Persists Presets in a private SharedPreferences file. Both load and save pass through
 * validated(), so values read back are always clamped.
 */
package com.ixnenix.firebutton.trade

import android.content.Context
import android.content.SharedPreferences

/** Local, private persistence of the presets. */
class PresetsStore(context: Context) {

    private val prefs = context.getSharedPreferences("firebutton_presets", Context.MODE_PRIVATE)

    /**
     * Missing keys fall back to the same defaults as Presets.
     */
    fun load(): Presets = Presets(
        buy1Sol = prefs.getFloat("buy1_sol", 0.10f).toDouble(),
        buy2Sol = prefs.getFloat("buy2_sol", 0.25f).toDouble(),
        sellPct = prefs.getInt("sell_pct", 50),
        slippageBps = prefs.getInt("slippage_bps", FeeMath.DEFAULT_SLIPPAGE_BPS),
        bubbleColor = prefs.getInt("bubble_color", Presets.COLOR_PURPLE),
        superFast = prefs.getBoolean("super_fast", false),
    ).validated()

    fun save(p: Presets) {
        val v = p.validated()
        // Amounts are stored as Float, so a saved 0.1 reads back as roughly 0.10000000149. apply()
        // writes asynchronously, though later loads see the new values.
        prefs.edit()
            .putFloat("buy1_sol", v.buy1Sol.toFloat())
            .putFloat("buy2_sol", v.buy2Sol.toFloat())
            .putInt("sell_pct", v.sellPct)
            .putInt("slippage_bps", v.slippageBps)
            .putInt("bubble_color", v.bubbleColor)
            .putBoolean("super_fast", v.superFast)
            .apply()
    }

}
