package com.ixnenix.firebutton.trade

/**
 * The free token safety review.
 *
 * Every check renders an explicit status — PASS, FAIL, or NOT_READ. A check whose
 * data could not be read is NEVER shown as PASS. A report with no DexScreener
 * data can NEVER be ranked FIRE — no data, no buy.
 */
object Analyzer {

    // --- Severity rank
    enum class Rank(val bars: Int) {
        FIRE(4), WARM(3), COLD(2), DANGER(1)
    }

    // --- One review check, and how it read
    enum class CheckStatus { PASS, FAIL, NOT_READ }

    data class Check(
        val name: String,
        val status: CheckStatus,
        val detail: String,   // a plain-language reason
    )

    // --- The full free-review report
    data class Review(
        val rank: Rank,
        val checks: List<Check>,
        val buyBlocked: Boolean,
        val blockReason: String?,
    )

    // --- Free float thresholds
    const val FIRE_MIN_LIQUIDITY_USD = 25_000.0
    const val FIRE_MIN_VOLUME24H_USD = 10_000.0
    /**
     * 7,200,000 ms.
     */
    const val FIRE_MIN_AGE_MS = 2L * 60L * 60L * 1000L   // 2 hours
    const val WARM_MIN_LIQUIDITY_USD = 5_000.0
    /**
     * 900,000 ms. A pair younger than this ranks COLD.
     */
    const val COLD_MAX_AGE_MS = 15L * 60L * 1000L        // 15 minutes

    // --- Structural safety thresholds
    const val TOP_HOLDER_DANGER_PCT = 50.0   // a single wallet holding ≥ this → FAIL
    const val TOP_HOLDER_SOFT_PCT = 20.0     // ≥ this → weakens the rank
    const val TOP10_SOFT_PCT = 60.0          // concentrated top-10 weakens the rank

    // --- Mayhem program id, searched for in the raw pair payload
    const val MAYHEM_PROGRAM = "MAyhSmzXzV1pTf7LsNkrNwkWKTo4ougAJ1PPg47MD4e"

    // --- Canonical mints used by the copycat check
    val CANONICAL_MINTS = mapOf(
        "SOL" to FeeMath.WSOL_MINT,
        "USDC" to "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v",
        "USDT" to "Es9vMFrzaCERmJfrF4H2FYD4KCoNkY11McCe8BenwNYB",
        "BONK" to "DezXAZ8z7PnrnRJjz3wXBoRgixCa6xjnB7YaB1pPB263",
        "JUP" to "JUPyiwrYJFskUPiHa7hkeR8VUtAeFoSYbKedZNsDvCN",
        "WIF" to "EKpQGSJtjMFqKZ9KQanSqYXRcF8fBopzLHYxdM65zcjm",
        "TRUMP" to "6p6xgHyF7AeE6TZkSmFsko444wqoP15icUSqi2jfGiPN",
    )

    /** Is the token using a canonical symbol while not being that token? */
    fun isCopycat(symbol: String?, mint: String): Boolean {
        // A null symbol, or one not in the map, is never a copycat. Matching ignores case and
        // surrounding spaces, so " usdc " with any other mint is a copycat.
        val s = symbol?.trim()?.uppercase() ?: return false
        return CANONICAL_MINTS[s]?.let { it != mint } ?: false
    }

    /** Mayhem detection from the pair's dexId, its labels, or the program id in the raw payload. */
    fun isMayhem(dexId: String?, labels: List<String>?, rawPairPayload: String?): Boolean {
        if (dexId != null && dexId.contains("mayhem", ignoreCase = true)) return true
        if (labels != null && labels.any { it.contains("mayhem", ignoreCase = true) }) return true
        // Unlike the dexId and label tests, this is an exact, case-sensitive substring match on
        // the program id.
        return rawPairPayload != null && rawPairPayload.contains(MAYHEM_PROGRAM)
    }

    // --- The facts — everything the review needs.
    data class TokenFacts(
        val mint: String,
        val name: String? = null,
        val symbol: String? = null,
        val priceUsd: Double? = null,
        val liquidityUsd: Double? = null,
        val marketCapUsd: Double? = null,
        val volume24hUsd: Double? = null,
        val pairAgeMs: Long? = null,         // null = unknown
        /** true only if the DexScreener pairs read succeeded. */
        val dexReadOk: Boolean = false,
        /** Mayhem-mode detection verdict. */
        val mayhem: Boolean = false,
        /** SPL Mint authority STILL LIVE? true = can inflate; null = not read. */
        val mintAuthorityLive: Boolean? = null,
        /** SPL Freeze authority STILL LIVE? true = can freeze you; null = not read. */
        val freezeAuthorityLive: Boolean? = null,
        /** Liquidity locked/burned? true = committed; null = not read. */
        val lpLockedOrBurned: Boolean? = null,
        /** Largest holder's % of supply; null = not read. */
        val topHolderPct: Double? = null,
        /** Top-10 holders' combined % of supply; null = not read. */
        val top10Pct: Double? = null,
        /** Danger-level risk names; null = not read.
         *  Empty list = scanned, nothing dangerous found. */
        val rugDangerRisks: List<String>? = null,
        val copycat: Boolean = false,
    )

    /**
     * Build the free-review [Review] from [f]. Only what was judged is judged —
     * an intended FIRE over absent critical data is COLD.
     */
    fun analyze(f: TokenFacts): Review {
        val checks = mutableListOf<Check>()

        // Mayhem — shown, but always FAIL → excluded.
        checks.add(
            when {
                // This is checked before the Mayhem flag, because that verdict comes from pair
                // data. Without a pair read it is NOT_READ whatever the flag says.
                !f.dexReadOk -> Check("Mayhem mode", CheckStatus.NOT_READ, "Pair data could not be read")
                f.mayhem -> Check("Mayhem mode", CheckStatus.FAIL, "Mayhem bonding curve — excluded")
                else -> Check("Mayhem mode", CheckStatus.PASS, "Not a Mayhem token")
            }
        )

        // Authorities & liquidity — unread data is shown as NOT_READ, never as PASS.
        checks.add(authorityCheck("Mint authority", f.mintAuthorityLive, "Mint authority is still live — the supply can be inflated"))
        checks.add(authorityCheck("Freeze authority", f.freezeAuthorityLive, "Freeze authority is still live — your tokens can be frozen"))
        checks.add(
            when (f.lpLockedOrBurned) {
                true -> Check("Liquidity lock", CheckStatus.PASS, "Liquidity is locked or burned")
                false -> Check("Liquidity lock", CheckStatus.FAIL, "Liquidity is NOT locked — it can be pulled")
                null -> Check("Liquidity lock", CheckStatus.NOT_READ, "Lock status could not be read")
            }
        )

        // Copycat detection
        if (f.copycat) {
            // Copycat is never NOT_READ, because the fact defaults to false.
            checks.add(Check("Copycat check", CheckStatus.FAIL, "This token imitates a well-known token's name — it is not the real one"))
        } else {
            checks.add(Check("Copycat check", CheckStatus.PASS, "Name does not imitate a well-known token"))
        }

        // Top holder
        checks.add(
            when {
                f.topHolderPct == null -> Check(
                    "Top holder", CheckStatus.NOT_READ, "Holder data could not be read")
                // The danger threshold must be tested before the soft one. A holder at 20–50%
                // still PASSes here but adds a soft flag to the rank.
                f.topHolderPct >= TOP_HOLDER_DANGER_PCT -> Check(
                    "Top holder", CheckStatus.FAIL, "One wallet holds ${pct(f.topHolderPct)}% of the supply")
                f.topHolderPct >= TOP_HOLDER_SOFT_PCT -> Check(
                    "Top holder", CheckStatus.PASS, "One wallet holds ${pct(f.topHolderPct)}% — concentrated")
                else -> Check("Top holder", CheckStatus.PASS, "Largest holder has ${pct(f.topHolderPct)}%")
            }
        )

        // Risk scan — any danger-level risk fails the check.
        val rugDangerRisks = f.rugDangerRisks
        checks.add(
            when {
                rugDangerRisks == null -> Check(
                    "Risk scan", CheckStatus.NOT_READ, "Risk report could not be read")
                // Null means the scan was not read. An empty list means scanned and clean, so it
                // PASSes.
                rugDangerRisks.isNotEmpty() -> Check(
                    "Risk scan", CheckStatus.FAIL,
                    "Danger risks: " + rugDangerRisks.joinToString(", "))
                else -> Check("Risk scan", CheckStatus.PASS, "No danger-level risks reported")
            }
        )

        // --- Ranking severity.
        val anyFail = checks.any { it.status == CheckStatus.FAIL }
        /**
         * Holder and risk-scan data are not in this list, so NOT_READ on those alone does not stop
         * FIRE.
         */
        val criticalNotRead = !f.dexReadOk || f.mintAuthorityLive == null || f.freezeAuthorityLive == null || f.lpLockedOrBurned == null
        var softFlags = 0
        /**
         * A null metric adds no flag. For example, liquidity 12,000 and a 1-hour-old pair give two
         * flags, which ranks COLD.
         */
        if (f.liquidityUsd != null && f.liquidityUsd < FIRE_MIN_LIQUIDITY_USD) softFlags++
        if (f.volume24hUsd != null && f.volume24hUsd < FIRE_MIN_VOLUME24H_USD) softFlags++
        if (f.pairAgeMs != null && f.pairAgeMs < FIRE_MIN_AGE_MS) softFlags++
        if (f.topHolderPct != null && f.topHolderPct >= TOP_HOLDER_SOFT_PCT) softFlags++
        if (f.top10Pct != null && f.top10Pct >= TOP10_SOFT_PCT) softFlags++
        val weakLiquidityOrNew = f.liquidityUsd != null && f.liquidityUsd < WARM_MIN_LIQUIDITY_USD
            || f.pairAgeMs != null && f.pairAgeMs < COLD_MAX_AGE_MS

        /**
         * Order matters: any FAIL wins as DANGER before the unread check, and critical unread data
         * ranks COLD before soft flags are counted, so it can never reach FIRE.
         */
        val rank = when {
            anyFail -> Rank.DANGER
            criticalNotRead -> Rank.COLD        // unknown critical safety → never FIRE
            weakLiquidityOrNew -> Rank.COLD
            softFlags >= 2 -> Rank.COLD
            softFlags == 1 -> Rank.WARM
            else -> Rank.FIRE
        }

        // --- Absolute buy gate.
        val (buyBlocked, blockReason) = when {
            // The reason shown is the first FAIL in check order: Mayhem, mint, freeze, lock,
            // copycat, top holder, then risk scan.
            rank == Rank.DANGER -> true to (checks.firstOrNull { it.status == CheckStatus.FAIL }
                ?.let { "${it.name}: ${it.detail}" } ?: "This token failed a safety check")
            // Only an unread DexScreener read blocks a non-DANGER buy. Unread authorities or lock
            // status rank COLD but stay buyable.
            !f.dexReadOk -> true to "Token data could not be read — buy blocked. No data, no buy."
            else -> false to null
        }

        return Review(rank, checks, buyBlocked, blockReason)
    }

    // --- Helpers
    private fun authorityCheck(name: String, live: Boolean?, failDetail: String): Check = when (live) {
        // Live means the power still exists, so true is the FAIL case.
        true -> Check(name, CheckStatus.FAIL, failDetail)
        false -> Check(name, CheckStatus.PASS, "$name has been given up")
        null -> Check(name, CheckStatus.NOT_READ, "Could not be read")
    }

    /**
     * Whole values print without decimals (37.0 → "37"), others with one (12.34 → "12.3"). The
     * separator follows the default locale.
     */
    private fun pct(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else "%.1f".format(v)
}
