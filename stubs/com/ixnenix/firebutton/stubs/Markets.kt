// Stand-in for DexScreener (api.dexscreener.com) pairs and RugCheck (api.rugcheck.xyz) reports, from the seed's token facts.
package com.ixnenix.firebutton.stubs

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/** A token's "dex" facts make its one pair; its "rug" facts and mint authorities make its report. */
class Markets(private val node: SolanaNode) {
    private fun notFound(what: String) = 404 to JSONObject().put("error", "$what not found")

    /** GET /latest/dex/tokens/{mints, comma-separated}. */
    fun dex(mints: String): Pair<Int, Any> {
        // Each token yields at most one pair, built from its "dex" facts, whereas DexScreener
        // lists every pair it knows for a token.
        val pairs = mints.split(',').mapNotNull { node.tokens[it] }.filter { it.o.has("dex") }.map { t ->
            val d = t.o.getJSONObject("dex"); val price = d.optDouble("priceUsd", t.price ?: Double.NaN)
            JSONObject().put("chainId", "solana").put("dexId", d.getString("dexId"))
                .put("baseToken", JSONObject().put("address", t.mint).put("name", t.name).put("symbol", t.symbol))
                .put("priceUsd", BigDecimal.valueOf(price).toPlainString()).put("marketCap", d.getDouble("marketCap"))
                .put("liquidity", JSONObject().put("usd", d.getDouble("liquidity"))).put("volume", JSONObject().put("h24", d.getDouble("volume24h")))
                .put("pairCreatedAt", System.currentTimeMillis() - (d.getDouble("ageHours") * 3_600_000).toLong())
                .put("labels", d.optJSONArray("labels") ?: JSONArray())
        }
        // No known pair gives 404 here, where DexScreener answers 200 with pairs set to null.
        return if (pairs.isEmpty()) notFound("Pairs") else 200 to JSONObject().put("pairs", JSONArray(pairs))
    }

    /** GET /v1/tokens/{mint}/report: a renounced authority is JSON null. */
    fun rug(mint: String): Pair<Int, Any> {
        val t = node.tokens[mint]?.takeIf { it.o.has("rug") } ?: return notFound("Token")
        val r = t.o.getJSONObject("rug"); val holders = r.getJSONArray("topHolders")
        val token = JSONObject().put("mintAuthority", t.o.str("mintAuthority") ?: JSONObject.NULL)
            .put("freezeAuthority", t.o.str("freezeAuthority") ?: JSONObject.NULL)
        return 200 to JSONObject().put("mint", mint).put("token", token)
            .put("markets", JSONArray().put(JSONObject().put("lp", JSONObject().put("lpLockedPct", r.getDouble("lpLockedPct")))))
            .put("topHolders", JSONArray((0 until holders.length()).map { JSONObject().put("pct", holders.getDouble(it)) }))
            .put("risks", r.getJSONArray("risks"))
    }
}
