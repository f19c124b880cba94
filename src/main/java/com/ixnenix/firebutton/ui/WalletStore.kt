package com.ixnenix.firebutton.ui

import android.content.Context
import com.ixnenix.firebutton.chain.SolanaRpc
import com.ixnenix.firebutton.trade.MarketData
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import kotlin.coroutines.cancellation.CancellationException

/** The wallet's public address, kept in private preferences (the key itself is in SeedVault). */
class WalletStore(context: Context) {
    private val prefs = context.getSharedPreferences("firebutton_wallet", Context.MODE_PRIVATE)

    val address: String? get() = prefs.getString("address", null)

    fun setAddress(address: String) {
        prefs.edit().putString("address", address).apply()
    }
}

data class Holding(
    val mint: String,
    val symbol: String,
    val name: String,
    val uiAmount: Double,
    val rawAmount: String,
    val decimals: Int,
)

// One snapshot of the wallet: SOL balance plus every token account it holds.
suspend fun loadHoldings(
    rpc: SolanaRpc, market: MarketData, address: String,
): Pair<Long, List<Holding>> {
    val lamports = rpc.getBalanceLamports(address)
    val raw = rpc.getTokenAccounts(address)
    val holdings = raw.map { t ->
        // Metadata is optional; a failed lookup falls back to defaults, and a cancelled one stops the load.
        val meta = try {
            market.fetchTokenMeta(t.mint)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        Holding(
            mint = t.mint,
            symbol = meta?.symbol?.ifEmpty { null } ?: shortMint(t.mint),
            name = meta?.name?.ifEmpty { null } ?: "Unknown token",
            uiAmount = t.uiAmount,
            rawAmount = t.amountRaw,
            decimals = t.decimals,
        )
    }.sortedByDescending { it.uiAmount }
    return lamports to holdings
}

// A mint abbreviated to its first and last four characters.
fun shortMint(mint: String): String =
    if (mint.length > 10) "${mint.substring(0, 4)}${mint.substring(mint.length - 4)}" else mint

// --------------------------------------------------------------------------------------------
// Value formatting for display.
// --------------------------------------------------------------------------------------------
fun shortAddress(address: String): String = shortMint(address)

fun fmtUsd(value: Double?): String = when {
    value == null -> "NOT READ"
    value >= 1_000_000 -> "$${"%.2fM".format(value / 1_000_000)}"
    value >= 1_000 -> "$${"%.1fK".format(value / 1_000)}"
    else -> "$${"%.2f".format(value)}"
}

fun fmtPrice(value: Double?): String = when {
    value == null -> "NOT READ"
    value >= 1.0 -> "$${"%.2f".format(value)}"
    value >= 0.01 -> "$${"%.4f".format(value)}"
    else -> "$${"%.10f".format(value).trimEnd('0').trimEnd('.')}"
}

fun fmtAge(ageMs: Long?): String {
    if (ageMs == null) return "NOT READ"
    val min = ageMs / 60_000
    return when {
        min < 1 -> "under a minute"
        min < 60 -> "$min min"
        min < 1440 -> "${min / 60} h ${min % 60} min"
        else -> "${min / 1440} days"
    }
}

fun fmtSol(lamports: Long): String {
    val sol = lamports / 1_000_000_000.0
    return "%.9f".format(sol).trimEnd('0').trimEnd('.')
}

// Converts a UI token amount to raw base units, truncating any fraction below one unit.
fun uiToRaw(amountUi: Double, decimals: Int): String {
    val scaled = BigDecimal.valueOf(amountUi)
        .movePointRight(decimals)
        .setScale(0, RoundingMode.DOWN)
    return scaled.toBigInteger().toString()
}

fun rawToUi(raw: String, decimals: Int): Double =
    BigDecimal(BigInteger(raw)).movePointLeft(decimals).toDouble()

// The given percentage of a raw amount, with integer division.
fun percentOfRaw(raw: String, pct: Int): String =
    (BigInteger(raw) * BigInteger.valueOf(pct.toLong()) / BigInteger.valueOf(100)).toString()
