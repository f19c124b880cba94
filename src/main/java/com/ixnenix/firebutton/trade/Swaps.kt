package com.ixnenix.firebutton.trade

import com.ixnenix.firebutton.ui.rawToUi
import com.ixnenix.firebutton.ui.shortMint

/** The wallet's general swap: checks that Jupiter has a route, then hands the confirm screen its context. */
object Swaps {
    const val NATIVE_SOL = FeeMath.WSOL_MINT

    /** What the confirm screen needs for a swap; [quote] is the route found when it was reviewed. */
    data class Context(
        val inputMint: String,
        val outputMint: String,
        val amountRaw: String,
        val amountUi: Double,
        val inputSymbol: String,
        val outputSymbol: String,
        val outputDecimals: Int,
        val slippageBps: Int,
        val quote: JupiterClient.Quote,
    )

    /** Throws JupiterClient.JupiterException, whose message the page shows as it is, when there is no route. */
    suspend fun quote(
        userPubkey: String,
        inputMint: String,
        outputMint: String,
        inputDecimals: Int,
        outputDecimals: Int,
        actionLabel: String,
        amountRaw: String,
        slippageBps: Int,
    ): Context {
        val market = MarketData()
        // The fee tier is priced again on the confirm screen; the route is what is checked here.
        val quote = JupiterClient().quote(inputMint, outputMint, amountRaw, slippageBps, 0)
        return Context(
            inputMint = inputMint,
            outputMint = outputMint,
            amountRaw = amountRaw,
            amountUi = rawToUi(amountRaw, inputDecimals),
            inputSymbol = symbolOf(market, inputMint),
            outputSymbol = symbolOf(market, outputMint),
            outputDecimals = outputDecimals,
            slippageBps = slippageBps,
            quote = quote,
        )
    }

    private suspend fun symbolOf(market: MarketData, mint: String): String =
        if (mint == NATIVE_SOL) "SOL" else market.fetchTokenMeta(mint)?.symbol?.ifEmpty { null } ?: shortMint(mint)
}
