/*
 * Fetches an address's SOL balance and token holdings, writes them into the Ref holders the caller
 * passes, and fills the asset spinner with one entry per asset. Any failure shows a connection
 * message in status instead.
 */
package com.ixnenix.firebutton

import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import com.ixnenix.firebutton.ui.Holding
import com.ixnenix.firebutton.ui.fmtSol
import com.ixnenix.firebutton.ui.loadHoldings
import kotlin.jvm.internal.Ref

private suspend fun loadSendHoldings(a: MainActivity, addr: String, solLamports: Ref.LongRef, holdings: Ref.ObjectRef<List<Holding>>, assetSpinner: Spinner, status: TextView) {
    try {
        val (lamports, list) = loadHoldings(a.rpc, a.market, addr)
        solLamports.element = lamports; holdings.element = list
        // SOL always sits at position 0, so spinner position n matches holdings index n-1.
        assetSpinner.adapter = ArrayAdapter(a, android.R.layout.simple_spinner_dropdown_item, listOf("SOL (${fmtSol(lamports)})") + list.map { "${it.symbol} (${a.trimNum(it.uiAmount)})" })
        status.text = ""
    } catch (e: Exception) { status.text = "Holdings NOT READ — check your connection" }
}
