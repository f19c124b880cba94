/*
 * Fetches token data from three HTTP sources and turns each JSON reply into small Kotlin records:
 * DexScreener pairs into DexFacts, RugCheck reports into RugFacts, and Jupiter replies into
 * prices, search results and metadata. fetchFacts calls fetchDex and then fetchRug, and merges
 * both results into one Analyzer.TokenFacts. Every network read goes through the private get
 * helper on the shared OkHttpClient. Each public fetch runs on Dispatchers.IO and catches its own
 * parse errors. A failure therefore turns into null or an empty result and is never thrown.
 */
package com.ixnenix.firebutton.trade

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pulls third‑party data for Solana tokens — DexScreener (market facts), RugCheck (on‑chain
 * security) and Jupiter (prices, token index). Each fetch returns null (or empty) on any
 * network/parse failure.
 */
class MarketData(
    client: OkHttpClient? = null,
) {
    /**
     * A client passed in by the caller is used as-is; only the fallback client gets these 10 s
     * connect and 15 s read timeouts.
     */
    private val http: OkHttpClient = client ?: OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Each nullable field is null when DexScreener omitted or could not parse that value; mayhem
     * is always a definite Boolean.
     */
    data class DexFacts(
        val name: String?,
        val symbol: String?,
        val priceUsd: Double?,
        val liquidityUsd: Double?,
        val marketCapUsd: Double?,
        val volume24hUsd: Double?,
        val pairAgeMs: Long?,
        val mayhem: Boolean,
    )

    /**
     * For each Boolean here, null means the report gave no usable answer, not a safe answer.
     */
    data class RugFacts(
        val mintAuthorityLive: Boolean?,
        val freezeAuthorityLive: Boolean?,
        val lpLockedOrBurned: Boolean?,
        val topHolderPct: Double?,
        val top10Pct: Double?,
        val dangerRisks: List<String>?,
    )

    /** Facts for a token; a null field is just that source being unavailable. */
    suspend fun fetchFacts(mint: String): Analyzer.TokenFacts {
        // The two sources fail independently, so dexReadOk reflects only DexScreener.
        val dex = fetchDex(mint)
        // The RugCheck call starts only after the DexScreener call returns, so the total wait is
        // the sum of both requests.
        val rug = fetchRug(mint)
        // When dex is null, mayhem falls back to false and the copycat check still runs, receiving
        // a null symbol.
        return Analyzer.TokenFacts(
            mint = mint,
            symbol = dex?.symbol,
            name = dex?.name,
            priceUsd = dex?.priceUsd,
            liquidityUsd = dex?.liquidityUsd,
            marketCapUsd = dex?.marketCapUsd,
            volume24hUsd = dex?.volume24hUsd,
            pairAgeMs = dex?.pairAgeMs,
            dexReadOk = dex != null,
            mayhem = dex?.mayhem == true,
            mintAuthorityLive = rug?.mintAuthorityLive,
            freezeAuthorityLive = rug?.freezeAuthorityLive,
            lpLockedOrBurned = rug?.lpLockedOrBurned,
            topHolderPct = rug?.topHolderPct,
            top10Pct = rug?.top10Pct,
            rugDangerRisks = rug?.dangerRisks,
            copycat = Analyzer.isCopycat(dex?.symbol, mint),
        )
    }

    /** Live price in USD for a Solana mint, or null if it couldn't be priced. */
    suspend fun fetchPriceUsd(mint: String): Double? = fetchPricesUsd(listOf(mint))[mint]

    /**
     * Batch live prices in USD for many mints in one Jupiter Price API v3 request. Returns only
     * the mints it could price (with a positive price); empty on any failure.
     */
    suspend fun fetchPricesUsd(mints: List<String>): Map<String, Double> = withContext(Dispatchers.IO) {
        // An empty list returns at once, without a network call.
        if (mints.isEmpty()) return@withContext emptyMap()
        // All mints go into one comma-separated ids parameter, so a single request prices the
        // whole batch.
        val ids = mints.joinToString(",")
        val body = get("https://api.jup.ag/price/v3?ids=$ids") ?: return@withContext emptyMap()
        try {
            val data = JSONObject(body).optJSONObject("data") ?: return@withContext emptyMap()
            val out = mutableMapOf<String, Double>()
            for (mint in mints) {
                // A mint that is absent from data is skipped, so the map holds only the mints
                // Jupiter answered for.
                val entry = data.optJSONObject(mint) ?: continue
                // The price may arrive as a JSON number or as a string; "0.5" becomes 0.5, while
                // "abc" or a missing price becomes null.
                val p = when (val v = entry.opt("price")) {
                    is Number -> v.toDouble()
                    is String -> v.toDoubleOrNull()
                    else -> null
                }
                // Zero and negative prices are dropped, so fetchPriceUsd returns null for them,
                // just as it does for an unknown mint.
                if (p != null && p > 0) out[mint] = p
            }
            out
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /** Lightweight token identity (name/symbol/icon) from Jupiter's token index, by mint. */
    data class TokenMeta(val name: String, val symbol: String, val iconUrl: String?)

    /** A token found by [searchTokens]. */
    data class TokenSearchResult(val mint: String, val name: String, val symbol: String, val iconUrl: String?)

    /**
     * Search Jupiter's token index by symbol/name. Rows without a mint are skipped. Empty on failure.
     */
    suspend fun searchTokens(query: String): List<TokenSearchResult> = withContext(Dispatchers.IO) {
        /**
         * The query is form-encoded before it goes into the URL; for example, a space becomes "+".
         */
        val q = URLEncoder.encode(query, "UTF-8")
        val body = get("https://lite-api.jup.ag/tokens/v2/search?query=$q") ?: return@withContext emptyList()
        try {
            val arr = JSONArray(body)
            val out = mutableListOf<TokenSearchResult>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // optString yields "" for a missing id, so rows without a mint are skipped here.
                val mint = o.optString("id"); if (mint.isEmpty()) continue
                // A missing or empty icon is stored as null rather than "".
                out.add(TokenSearchResult(mint, o.optString("name"), o.optString("symbol"), o.optString("icon").ifEmpty { null }))
            }
            out
        } catch (_: Exception) { emptyList() }
    }

   /** Name/symbol/icon for a single mint, or null if Jupiter doesn't list it. */
   suspend fun fetchTokenMeta(mint: String): TokenMeta? = withContext(Dispatchers.IO) {
       // Search can return rows for other tokens, so the loop below keeps only the row whose id
       // equals the mint exactly.
       val body = get("https://lite-api.jup.ag/tokens/v2/search?query=$mint") ?: return@withContext null
       try {
           val arr = JSONArray(body)
           for (i in 0 until arr.length()) {
               val o = arr.optJSONObject(i) ?: continue
               if (o.optString("id") == mint) {
                   return@withContext TokenMeta(o.optString("name"), o.optString("symbol"), o.optString("icon").ifEmpty { null })
               }
           }
           null
       } catch (_: Exception) { null }
   }

    suspend fun fetchDex(mint: String): DexFacts? = withContext(Dispatchers.IO) {
        val body = get("https://api.dexscreener.com/latest/dex/tokens/$mint") ?: return@withContext null
        try {
            val pairs = JSONObject(body).optJSONArray("pairs") ?: return@withContext null
            // Pick the most liquid pair whose base token is this mint.
            var best: JSONObject? = null
            // Starting at -1 lets a pair with zero or missing liquidity still be chosen. The
            // strict > below keeps the earlier pair on a tie.
            var bestLiq = -1.0
            for (i in 0 until pairs.length()) {
                // getJSONObject throws when an entry is not an object; the catch then makes the
                // whole fetch return null.
                val p = pairs.getJSONObject(i)
                // Pairs where this mint is only the quote token are ignored.
                if (p.optJSONObject("baseToken")?.optString("address") != mint) continue
                // A missing liquidity object or usd value counts as 0 when pairs are compared.
                val liq = p.optJSONObject("liquidity")?.optDouble("usd", 0.0) ?: 0.0
                if (liq > bestLiq) {
                    bestLiq = liq
                    best = p
                }
            }
            // With no pair based on this mint, the result is null, so fetchFacts reports dexReadOk
            // as false.
            val p = best ?: return@withContext null
            val base = p.getJSONObject("baseToken")
            // A missing or zero pairCreatedAt gives a pairAgeMs of null instead of an age measured
            // from the epoch.
            val created = p.optLong("pairCreatedAt", 0L)
            // priceUsd is parsed from a string. isNull is true both for a missing marketCap and
            // for an explicit JSON null; in that case fdv is used, and an fdv that is not a number
            // becomes null.
            DexFacts(
                name = base.optString("name").ifEmpty { null },
                symbol = base.optString("symbol").ifEmpty { null },
                priceUsd = p.optString("priceUsd").toDoubleOrNull(),
                liquidityUsd = p.optJSONObject("liquidity")?.optDouble("usd"),
                marketCapUsd = if (p.isNull("marketCap")) p.optDouble("fdv").takeIf {
                    !it.isNaN()
                } else {
                    p.optDouble("marketCap")
                },
                volume24hUsd = p.optJSONObject("volume")?.optDouble("h24"),
                pairAgeMs = if (created > 0) System.currentTimeMillis() - created else null,
                mayhem = Analyzer.isMayhem(p.optString("dexId"), labels(p), p.toString()),
            )
        } catch (_: Exception) {
            null
        }
    }

    suspend fun fetchRug(mint: String): RugFacts? = withContext(Dispatchers.IO) {
        val body = get("https://api.rugcheck.xyz/v1/tokens/$mint/report") ?: return@withContext null
        try {
            val o = JSONObject(body)
            val token = o.optJSONObject("token")
            // locked stays null when no market supplies any of the LP figures checked below.
            var locked: Boolean? = null
            // First market with a usable LP figure decides whether liquidity is locked/burned.
            o.optJSONArray("markets")?.let { markets ->
                for (i in 0 until markets.length()) {
                    val lp = markets.optJSONObject(i)?.optJSONObject("lp") ?: continue
                    when {
                        lp.has("lpLockedPct") -> {
                            // The first market that has lpLockedPct decides the result: 92.5 gives
                            // true and 80 gives false.
                            locked = lp.optDouble("lpLockedPct", 0.0) >= 90.0
                            break
                        }
                        lp.has("lpUnlocked") -> {
                            // The -1.0 default makes a non-numeric lpUnlocked count as not locked;
                            // only exactly 0 unlocked counts as locked.
                            locked = lp.optDouble("lpUnlocked", -1.0) == 0.0
                            break
                        }
                        lp.has("lpLocked") && lp.has("lpTotalSupply") -> {
                            val lockedAmount = lp.optDouble("lpLocked", 0.0)
                            val supply = lp.optDouble("lpTotalSupply", 0.0)
                            // A zero supply makes no decision and no break, so the loop goes on to
                            // the next market. For example, 900 locked of 1000 gives 0.9, which is
                            // true.
                            if (supply > 0) {
                                locked = lockedAmount / supply >= 0.9
                                break
                            }
                        }
                    }
                }
            }

            var topPct: Double? = null
            var top10Pct: Double? = null
            // Entries without a numeric pct become NaN and are filtered out. The rest are sorted
            // in descending order, so pcts of 5, 30 and 10 give a topPct of 30 and a top10Pct of
            // 45.
            o.optJSONArray("topHolders")?.let { holders ->
                val pcts = (0 until holders.length())
                    .map { holders.optJSONObject(it)?.optDouble("pct", Double.NaN) ?: Double.NaN }
                    .filter { !it.isNaN() }.sortedDescending()
                if (pcts.isNotEmpty()) {
                    topPct = pcts.first()
                    top10Pct = pcts.take(10).sum()
                }
            }

            // dangers is null when the report has no risks array, and an empty list when the array
            // exists but holds no danger-level entries.
            val dangers = o.optJSONArray("risks")?.let { risks ->
                val out = mutableListOf<String>()
                for (i in 0 until risks.length()) {
                    val r = risks.optJSONObject(i) ?: continue
                    // The level match ignores case, so "Danger" and "DANGER" both count.
                    if (r.optString("level").equals("danger", ignoreCase = true)) {
                        out.add(r.optString("name").ifEmpty { "Unnamed danger risk" })
                    }
                }
                out
            }

            RugFacts(
                mintAuthorityLive = liveAuthority(token, "mintAuthority"),
                freezeAuthorityLive = liveAuthority(token, "freezeAuthority"),
                lpLockedOrBurned = locked,
                topHolderPct = topPct,
                top10Pct = top10Pct,
                dangerRisks = dangers,
            )
        } catch (_: Exception) {
            null
        }
    }

    /** true = live authority (danger), false = renounced, null = unknown. */
    private fun liveAuthority(token: JSONObject?, key: String): Boolean? = when {
        // An absent key means unknown, an explicit JSON null means renounced, a non-empty value
        // means live, and an empty string falls through to renounced.
        token == null || !token.has(key) -> null
        token.isNull(key) -> false
        token.optString(key, "").isNotEmpty() -> true
        else -> false
    }

    private fun labels(p: JSONObject): List<String>? {
        // The result is null when there is no labels array; entries are read with optString, so a
        // missing entry becomes "".
        val arr = p.optJSONArray("labels") ?: return null
        return (0 until arr.length()).map { arr.optString(it) }
    }

    /**
     * The call blocks, so every caller wraps it in Dispatchers.IO. Thrown exceptions, such as a
     * connection failure or a timeout, become null.
     */
    private fun get(url: String): String? = try {
        val req = Request.Builder().url(url).header("User-Agent", "FireButton/1.0").build()
        // use closes the response whether or not it succeeded, and any non-2xx status returns null
        // instead of the body.
        http.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
    } catch (_: Exception) {
        null
    }
}
