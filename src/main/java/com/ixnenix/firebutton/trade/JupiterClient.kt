/*
 * Fetches swap quotes over HTTP and turns a chosen quote into a base64 transaction ready to sign.
 * quote tries each entry of QUOTE_SOURCES in order on the IO dispatcher and keeps the first JSON
 * answer that carries an outAmount. swap then posts that Quote's JSON back unchanged, along with
 * the user's key and an optional fee account. Both calls share one OkHttpClient, and every failure
 * reaches the caller as a JupiterException.
 */
package com.ixnenix.firebutton.trade

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Jupiter swap client.
 *
 * Quote: Jupiter v6 first, then the current v1, then the lite endpoint.
 * Swap: posts the quote to `https://api.jup.ag/swap/v1/swap`.
 *
 * The quote JSON Jupiter returned is handed back untouched as `quoteResponse`
 * in the swap call.
 */
class JupiterClient(client: OkHttpClient? = null) {
    /**
     * Uses the injected client when one is given, otherwise builds one with a 10 s connect timeout
     * and 20 s read and write timeouts.
     */
    private val http: OkHttpClient = client ?: OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    class JupiterException(message: String) : Exception(message)

    /** A quote plus the quoting source that produced it. */
    data class Quote(val json: JSONObject, val source: String, val fetchedAtMs: Long) {
        // Amounts stay strings and come back empty when the field is absent.
        val inAmount: String get() = json.optString("inAmount", "")
        val outAmount: String get() = json.optString("outAmount", "")
        // Returns -1 when the quote carries no slippageBps.
        val slippageBps: Int get() = json.optInt("slippageBps", -1)
        // Returns null when platformFee is missing or its feeBps is JSON null, otherwise the
        // integer.
        val platformFeeBps: Int? get() =
            json.optJSONObject("platformFee")?.takeIf { !it.isNull("feeBps") }?.optInt("feeBps")
    }

    data class SwapResult(val swapTransactionB64: String)

    companion object {
        /**
         * Quote endpoints in preference order. First answer wins.
         */
        val QUOTE_SOURCES = listOf(
            "Jupiter v6" to "https://quote-api.jup.ag/v6/quote",
            "Jupiter v6" to "https://api.jup.ag/swap/v1/quote",
            "Jupiter lite" to "https://lite-api.jup.ag/swap/v1/quote",
        )
    }

    /**
     * Fetch a quote. [amountRaw] is the input amount in the input mint's smallest units.
     */
    suspend fun quote(
        inputMint: String,
        outputMint: String,
        amountRaw: String,
        slippageBps: Int,
        platformFeeBps: Int,
    ): Quote = withContext(Dispatchers.IO) {
        // Keeps only the latest failure, so the final message describes the last endpoint tried.
        var lastError: Exception? = null
        for ((source, base) in QUOTE_SOURCES) {
            try {
                val url = buildString {
                    append(base)
                    append("?inputMint="); append(enc(inputMint))
                    append("&outputMint="); append(enc(outputMint))
                    append("&amount="); append(enc(amountRaw))
                    append("&slippageBps="); append(slippageBps)
                    // The fee parameter is left out when it is zero or negative.
                    if (platformFeeBps > 0) { append("&platformFeeBps="); append(platformFeeBps) }
                }
                // httpGet gives null both for non-2xx answers and for network errors.
                val text = httpGet(url) ?: throw JupiterException("$source did not answer")
                // Malformed JSON throws here, is caught below, and the loop moves on to the next
                // source.
                val obj = JSONObject(text)
                // A successful answer without outAmount still counts as a failure, so the next
                // endpoint is tried.
                if (obj.optString("outAmount").isEmpty()) {
                    throw JupiterException("$source returned no route")
                }
                return@withContext Quote(obj, source, System.currentTimeMillis())
            } catch (e: Exception) {
                lastError = e
            }
        }
        // If every source fails and the last one reports "Jupiter lite returned no route", the
        // message reads "No quote — Jupiter lite returned no route"; "network failure" is used
        // only when that exception has no message.
        throw JupiterException("No quote — ${lastError?.message ?: "network failure"}")
    }

    /**
     * Turn a quote into a base64 transaction, ready to sign.
     * [feeAccount] receives the referral fee. Null = no fee taken.
     */
    suspend fun swap(
        quote: Quote,
        userPublicKey: String,
        feeAccount: String?,
    ): SwapResult = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("quoteResponse", quote.json)
            .put("userPublicKey", userPublicKey)
            .put("wrapAndUnwrapSol", true)
            .put("dynamicComputeUnitLimit", true)
            .put("prioritizationFeeLamports", "auto")
        // With no fee account the field is omitted entirely rather than sent as null.
        if (feeAccount != null) body.put("feeAccount", feeAccount)

        val request = Request.Builder()
            .url("https://api.jup.ag/swap/v1/swap")
            .post(body.toString().toRequestBody(jsonMediaType))
            .header("User-Agent", "FireButton/1.1")
            .build()

        // use closes the response on every path, including the throws below.
        http.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // The body is read before this check, but a non-2xx status still throws, reporting
            // only the status code.
            if (!resp.isSuccessful) {
                throw JupiterException("Jupiter did not return a transaction (HTTP ${resp.code})")
            }
            // A parse error is replaced with a JupiterException so callers see one exception type.
            val obj = try { JSONObject(text) } catch (e: Exception) {
                throw JupiterException("Jupiter did not return a transaction")
            }
            // optString yields an empty string for a missing field, so one check covers both
            // absent and blank values.
            val tx = obj.optString("swapTransaction")
            if (tx.isEmpty()) {
                throw JupiterException("Jupiter did not return a transaction for this quote (it may have expired)")
            }
            SwapResult(tx)
        }
    }

    /**
     * Blocking call, run inside quote's IO context; any exception maps to null.
     */
    private fun httpGet(url: String): String? = try {
        val request = Request.Builder().url(url)
            .header("User-Agent", "FireButton/1.1").build()
        http.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null }
    } catch (e: Exception) {
        null
    }

    private val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Form-style encoding, so a space becomes "+".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
