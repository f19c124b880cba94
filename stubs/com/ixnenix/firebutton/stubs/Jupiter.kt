// Stand-in for Jupiter (quote-api.jup.ag, api.jup.ag, lite-api.jup.ag): quotes, swap transactions, prices, token search.
package com.ixnenix.firebutton.stubs

import com.ixnenix.firebutton.chain.Pda
import com.ixnenix.firebutton.crypto.Base58
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** One pool, [PROGRAM], trading at the tokens' USD prices; the node runs its swap instruction. */
class Jupiter(private val node: SolanaNode) {
    companion object {
        const val PROGRAM = "JupStubSwap11111111111111111111111111111111"
        const val SWAP_TAG: Byte = 0x2A
        const val CU_LIMIT = 200_000L
        const val CU_PRICE = 10_000L // micro-lamports a compute unit: a 2_000-lamport priority fee
    }

    private fun error(message: String) = 400 to JSONObject().put("error", message)
    private fun isKey(s: String) = Base58.decodeOrNull(s)?.size == 32

    /** GET …/quote, ExactIn: the platform fee is taken from the output. */
    fun quote(q: Map<String, String>): Pair<Int, Any> {
        val inMint = q["inputMint"].orEmpty(); val outMint = q["outputMint"].orEmpty(); val amount = q["amount"]?.toLongOrNull()
        val slippage = q["slippageBps"]?.toIntOrNull() ?: 50; val feeBps = q["platformFeeBps"]?.toIntOrNull() ?: 0
        if (!isKey(inMint) || !isKey(outMint) || amount == null || slippage !in 0..10_000 || feeBps !in 0..10_000) {
            return error("Invalid query parameters")
        }
        val gross = node.convert(inMint, outMint, amount) ?: return error("Could not find any route: no price for a token")
        val fee = gross * feeBps / 10_000; val out = gross - fee
        return 200 to JSONObject().put("inputMint", inMint).put("inAmount", "$amount").put("outputMint", outMint).put("outAmount", "$out")
            .put("otherAmountThreshold", "${out * (10_000 - slippage) / 10_000}").put("swapMode", "ExactIn").put("slippageBps", slippage)
            .put("platformFee", if (feeBps > 0) JSONObject().put("amount", "$fee").put("feeBps", feeBps) else JSONObject.NULL)
    }

    /**
     * POST api.jup.ag/swap/v1/swap: an unsigned v0 transaction paid by userPublicKey: SetComputeUnitLimit,
     * SetComputeUnitPrice, then [PROGRAM] with user, source, destination, input mint, output mint, output token program
     * and feeAccount. Keys: the user, the writable accounts, the read-only ones.
     */
    fun swap(body: String): Pair<Int, Any> {
        val b = runCatching { JSONObject(body) }.getOrElse { return error("Invalid JSON body") }
        val q = b.optJSONObject("quoteResponse") ?: JSONObject()
        val user = b.optString("userPublicKey"); val feeAccount = b.optString("feeAccount").ifEmpty { null }
        val inTok = node.tokens[q.optString("inputMint")]; val outTok = node.tokens[q.optString("outputMint")]
        val amount = q.optString("inAmount").toLongOrNull(); val minOut = q.optString("otherAmountThreshold").toLongOrNull()
        if (!isKey(user) || feeAccount?.let(::isKey) == false || inTok == null || outTok == null || amount == null || minOut == null) {
            return error("Invalid swap request")
        }
        val wrap = b.optBoolean("wrapAndUnwrapSol", true)
        fun side(t: SolanaNode.Token) = if (wrap && t.mint == WSOL) user else Pda.associatedTokenAddress(user, t.mint, t.program)
        val accounts = listOfNotNull(user, side(inTok), side(outTok), inTok.mint, outTok.mint, outTok.program, feeAccount)
        val feeBps = if (feeAccount == null) 0 else q.optJSONObject("platformFee")?.optInt("feeBps") ?: 0
        val readonly = listOf(BUDGET, PROGRAM, inTok.mint, outTok.mint, outTok.program).distinct()
        val keys = (accounts.filter { it !in readonly } + readonly).distinct()
        val (blockhash, lastValid) = node.newBlockhash()
        val message = ByteArrayOutputStream().apply {
            write(byteArrayOf(0x80.toByte(), 1, 0, readonly.size.toByte(), keys.size.toByte())) // v0, header, key count
            keys.forEach { write(Base58.decode(it)) }
            write(Base58.decode(blockhash))
            write(3)
            fun ix(program: String, accs: List<String>, data: ByteArray) {
                write(keys.indexOf(program)); write(accs.size); accs.forEach { write(keys.indexOf(it)) }; write(data.size); write(data)
            }
            ix(BUDGET, listOf(), byteArrayOf(2) + le(CU_LIMIT, 4))
            ix(BUDGET, listOf(), byteArrayOf(3) + le(CU_PRICE, 8))
            ix(PROGRAM, accounts, byteArrayOf(SWAP_TAG) + le(amount, 8) + le(minOut, 8) + le(feeBps.toLong(), 2))
            write(0) // no address lookup tables
        }.toByteArray()
        return 200 to JSONObject().put("swapTransaction", Base64.getEncoder().encodeToString(byteArrayOf(1) + ByteArray(64) + message))
            .put("lastValidBlockHeight", lastValid)
    }

    /** GET api.jup.ag/price/v3?ids=a,b: the priced mints only. */
    fun prices(ids: String?): Pair<Int, Any> {
        val data = JSONObject()
        for (id in ids.orEmpty().split(',')) node.tokens[id]?.price?.let { data.put(id, JSONObject().put("price", it)) }
        return 200 to JSONObject().put("data", data)
    }

    /** GET lite-api.jup.ag/tokens/v2/search?query=q: symbol or name containing q, or the mint q. */
    fun search(query: String?): Pair<Int, Any> {
        val q = query?.trim().orEmpty().ifEmpty { return error("Query parameter query is required") }
        return 200 to JSONArray(node.tokens.values.filter { it.mint == q || it.symbol.contains(q, true) || it.name.contains(q, true) }.map {
            JSONObject().put("id", it.mint).put("name", it.name).put("symbol", it.symbol).put("decimals", it.decimals)
                .put("icon", "https://icons.invalid/${it.symbol.lowercase()}.png")
        })
    }
}
