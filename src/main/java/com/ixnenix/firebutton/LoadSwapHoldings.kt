/*
 * Loads an address's SOL balance and token holdings for the swap screen. The pay spinner lists SOL
 * first, then each token. Up to five held tokens also become shortcut buttons that set the receive
 * token through MainActivity.pickToken, which shares recvMint, recvSymbol and selectedLine with
 * the search results.
 */
package com.ixnenix.firebutton

import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.ixnenix.firebutton.ui.FbUi
import com.ixnenix.firebutton.ui.Holding
import com.ixnenix.firebutton.ui.fmtSol
import com.ixnenix.firebutton.ui.loadHoldings
import kotlin.jvm.internal.Ref

private suspend fun loadSwapHoldings(a: MainActivity, addr: String, solLamports: Ref.LongRef, holdings: Ref.ObjectRef<List<Holding>>, paySpinner: Spinner, resultsBox: LinearLayout, status: TextView, recvMint: Ref.ObjectRef<String>, recvSymbol: Ref.ObjectRef<String>, selectedLine: TextView) {
    try {
        val (lamports, list) = loadHoldings(a.rpc, a.market, addr)
        solLamports.element = lamports; holdings.element = list
        // As on the send side, position 0 is SOL and position n is holdings index n-1.
        paySpinner.adapter = ArrayAdapter(a, android.R.layout.simple_spinner_dropdown_item, listOf("SOL (${fmtSol(lamports)})") + list.map { "${it.symbol} (${a.trimNum(it.uiAmount)})" })
        resultsBox.removeAllViews()
        // Only the first five holdings, in list order, get shortcuts. Each is 44dp tall with a 4dp
        // top margin.
        for (h in list.take(5)) resultsBox.addView(FbUi.button(a, "Your ${h.symbol} — ${h.name}", FbUi.SURFACE) {
            MainActivity.pickToken(recvMint, recvSymbol, selectedLine, h.mint, h.symbol, h.name)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, FbUi.dp(a, 44)).apply { topMargin = FbUi.dp(a, 4) })
        status.text = ""
    } catch (e: Exception) { status.text = "Holdings NOT READ — check your connection" }
}
