/*
 * Reads SOL and token balances for an address and redraws the home screen. The SOL amount goes
 * into balanceLine, and each holding becomes one label. A single dim placeholder is shown when
 * there are none.
 */
package com.ixnenix.firebutton

import android.widget.LinearLayout
import android.widget.TextView
import com.ixnenix.firebutton.ui.FbUi
import com.ixnenix.firebutton.ui.fmtSol
import com.ixnenix.firebutton.ui.loadHoldings

private suspend fun refreshHomeBalances(a: MainActivity, addr: String, balanceLine: TextView, holdingsBox: LinearLayout) {
    try {
        val (lamports, holdings) = loadHoldings(a.rpc, a.market, addr)
        balanceLine.text = fmtSol(lamports)
        holdingsBox.removeAllViews()
        if (holdings.isEmpty()) holdingsBox.addView(FbUi.label(a, "No tokens yet.", 13f, FbUi.TEXT_DIM))
        for (h in holdings) holdingsBox.addView(FbUi.label(a, "${h.symbol} — ${a.trimNum(h.uiAmount)}  (${h.name})", 13.5f, FbUi.TEXT))
    } catch (e: Exception) {
        balanceLine.text = "Balances NOT READ — check your connection"
    }
}
