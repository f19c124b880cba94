/*
 * Searches tokens through the market and adds up to ten result buttons. Tapping one picks that
 * token as the swap's receive token.
 */
package com.ixnenix.firebutton

import android.widget.LinearLayout
import android.widget.TextView
import com.ixnenix.firebutton.ui.FbUi
import kotlin.jvm.internal.Ref

private suspend fun searchSwapTokens(a: MainActivity, query: String, status: TextView, resultsBox: LinearLayout, recvMint: Ref.ObjectRef<String>, recvSymbol: Ref.ObjectRef<String>, selectedLine: TextView) {
    val found = a.market.searchTokens(query)
    status.text = if (found.isEmpty()) "No tokens found for that search." else ""
    // Buttons are appended without clearing resultsBox, so any views already in it stay above
    // them.
    for (t in found.take(10)) resultsBox.addView(FbUi.button(a, "${t.symbol} — ${t.name}", FbUi.SURFACE) {
        MainActivity.pickToken(recvMint, recvSymbol, selectedLine, t.mint, t.symbol, t.name)
    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, FbUi.dp(a, 44)).apply { topMargin = FbUi.dp(a, 4) })
}
