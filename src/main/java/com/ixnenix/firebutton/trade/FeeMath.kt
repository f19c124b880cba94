package com.ixnenix.firebutton.trade

import kotlin.math.ceil
import kotlin.math.max

/**
 * Pure fee policy and math for the client-side swap path.
 *
 * Holds the fee constants, the tier bps for a Jupiter quote, the priority fee from
 * a per-CU price and CU limit, and the super-fast remainder.
 */
object FeeMath {
    // ── constants ───────────────────────────────────────────────────────────────────
    const val FEE_WALLET = "utJ3CPNT6zHiaQvr356vURiQVQ3GhobWUDbRMUybHww"
    const val FEE_FLAT_LAMPORTS = 195_000L
    const val FEE_TIER_USD_THRESHOLD = 200.0
    const val FEE_TIER_LOW_RATE = 0.00013   // below the USD threshold
    const val FEE_TIER_HIGH_RATE = 0.00026  // at/above the USD threshold
    /**
     * At 1e9 lamports per SOL, 2_500_000 lamports is 0.0025 SOL.
     */
    const val SUPER_FAST_BUDGET_LAMPORTS = 2_500_000L // 0.0025 SOL, constant
    const val MAX_PRIORITY_FEE_LAMPORTS = 10_000_000L // hard cap, client estimate ceiling
    const val QUOTE_MAX_AGE_MS = 30_000L    // maximum quote age
    const val DEFAULT_SLIPPAGE_BPS = 50     // 0.5%
    /**
     * This is the Solana limit, in bytes, for a serialized transaction.
     */
    const val TX_SIZE_LIMIT = 1232
    const val WSOL_MINT = "So11111111111111111111111111111111111111112"

    // ── the tier picker ────────────────────────────────────────────────────────────

    /**
     * Jupiter `platformFeeBps` for a USD trade value, rounded up and at least 1.
     * `null` when the value is unknown, NaN or negative.
     *
     *   usd >= 200  ->  ceil(10000 * 0.00026) = 3 bps
     *   usd <  200  ->  ceil(10000 * 0.00013) = 2 bps
     */
    fun feeBpsForUsd(usdValue: Double?): Int? {
        // A NaN check is needed explicitly because every comparison with NaN is false, so NaN
        // would otherwise fall into the low tier.
        if (usdValue == null || usdValue.isNaN() || usdValue < 0.0) return null
        val rate = if (usdValue >= FEE_TIER_USD_THRESHOLD) FEE_TIER_HIGH_RATE else FEE_TIER_LOW_RATE
        // Rounding up gives 10000 × 0.00013 = 1.3 → 2 bps and 10000 × 0.00026 = 2.6 → 3 bps.
        return max(1, ceil(10_000.0 * rate).toInt())
    }

    /** Human label for the confirmation card, e.g. "0.03% tier ($200 or more)". */
    fun tierLabel(usdValue: Double?): String = when {
        usdValue == null || usdValue.isNaN() -> "fee tier unknown — quote required"
        usdValue >= FEE_TIER_USD_THRESHOLD -> "0.03% tier (${"$"}200 or more)"
        else -> "0.02% tier (under ${"$"}200)"
    }

    // ── priority fee = priceMicroLamportsPerCu * cuLimit / 1e6 ──────────────────────

    /**
     * Priority fee in lamports from a per-CU price in micro-lamports and a compute
     * unit limit. Returns 0 when either input is null.
     */
    fun priorityFeeLamports(priceMicroLamportsPerCu: Long?, cuLimit: Long?): Long {
        if (priceMicroLamportsPerCu == null || cuLimit == null) return 0
        // Multiplying before dividing keeps precision, and integer division truncates. For
        // example, 1_000_000 × 200_000 / 1_000_000 = 200_000 lamports.
        return priceMicroLamportsPerCu * cuLimit / 1_000_000L
    }

    /** True when the fee is within the client cap. */
    fun priorityFeeWithinCap(lamports: Long): Boolean = lamports <= MAX_PRIORITY_FEE_LAMPORTS

    // ── super-fast remainder: 0.0025 SOL budget ─────────────────────────────────────

    /**
     * Lamports left of the 0.0025 SOL budget after [spentLamports]. Null when the spent
     * amount is negative or exceeds the budget.
     */
    fun superFastRemainder(spentLamports: Long): Long? {
        // Both bounds are inclusive, so spending the full budget leaves 0 and spending 500_000
        // leaves 2_000_000.
        if (spentLamports < 0 || spentLamports > SUPER_FAST_BUDGET_LAMPORTS) return null
        return SUPER_FAST_BUDGET_LAMPORTS - spentLamports
    }
}
