package com.ixnenix.firebutton.chain

import android.util.Base64
import com.ixnenix.firebutton.crypto.Base58
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal Solana JSON-RPC client over HTTP (OkHttp). Provider-agnostic: configured with any
 * mainnet RPC endpoint passed as [rpcUrl].
 *
 * Every method is main-safe: it switches onto [Dispatchers.IO] itself, so callers can invoke it
 * directly from lifecycleScope / UI code without blocking the main thread.
 */
class SolanaRpc(
    private val rpcUrl: String,
    client: OkHttpClient? = null,
) {
    companion object {
        /** Solana public mainnet-beta RPC endpoint. */
        const val DEFAULT_RPC_URL = "https://api.mainnet-beta.solana.com"

        /** Legacy SPL Token program id (base58). */
        const val TOKEN_PROGRAM = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"
        /** Token-2022 program id (base58). */
        const val TOKEN_2022_PROGRAM = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb"
    }

    /**
     * These timeouts apply only when no client is injected.
     */
    private val http: OkHttpClient = client ?: OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /** Thrown for RPC/transport failures; message is always the generic user-safe string. */
    class SolanaRpcException(message: String) : Exception(message)

    data class SplToken(
        val mint: String,
        val accountAddress: String,
        val amountRaw: String,
        val decimals: Int,
        val uiAmount: Double,
    )

    /** getBalance, in lamports. */
    suspend fun getBalanceLamports(address: String): Long = withContext(Dispatchers.IO) {
        // A missing result reads as a zero balance. Transport and RPC errors still throw from
        // rpc().
        val result = rpc("getBalance", JSONArray().put(address)) as? JSONObject ?: return@withContext 0L
        result.optLong("value", 0L)
    }

    /**
     * All positive-amount SPL token accounts owned by [address], across both the legacy Token
     * program and Token-2022, fetched with jsonParsed encoding.
     */
    suspend fun getTokenAccounts(address: String): List<SplToken> = withContext(Dispatchers.IO) {
        val out = mutableListOf<SplToken>()
        // Each getTokenAccountsByOwner call filters by a single programId, so the two programs
        // need separate calls. A missing result for one still lets the other be listed.
        for (programId in listOf(TOKEN_PROGRAM, TOKEN_2022_PROGRAM)) {
            val params = JSONArray()
                .put(address)
                .put(JSONObject().put("programId", programId))
                .put(JSONObject().put("encoding", "jsonParsed"))
            val result = rpc("getTokenAccountsByOwner", params) as? JSONObject ?: continue
            val value = result.optJSONArray("value") ?: continue
            for (i in 0 until value.length()) {
                try {
                    val item = value.getJSONObject(i)
                    val parsed = item.getJSONObject("account")
                        .getJSONObject("data")
                        .getJSONObject("parsed")
                        .getJSONObject("info")
                    val tokenAmount = parsed.getJSONObject("tokenAmount")
                    val uiAmount = tokenAmount.optDouble("uiAmount", 0.0)
                    // optDouble falls back to 0.0, so an account with a missing or null uiAmount
                    // is skipped along with empty ones.
                    if (uiAmount <= 0.0) continue // only list tokens the user actually holds
                    out.add(
                        SplToken(
                            mint = parsed.getString("mint"),
                            accountAddress = item.getString("pubkey"),
                            amountRaw = tokenAmount.getString("amount"),
                            decimals = tokenAmount.getInt("decimals"),
                            uiAmount = uiAmount,
                        )
                    )
                } catch (_: Exception) {
                    // skip malformed/unparseable accounts rather than failing the whole list
                }
            }
        }
        out
    }

    /**
     * Account owner + data (base64), or null if the account does not exist. Used for mint
     * decimals (byte offset 44 of the mint data) and mint program detection.
     */
    suspend fun getAccountInfo(address: String): AccountInfo? = withContext(Dispatchers.IO) {
        val params = JSONArray()
            .put(address)
            .put(JSONObject().put("encoding", "base64"))
        // A missing result throws here, unlike getBalanceLamports. That keeps a network failure
        // from looking like a nonexistent account in accountExists.
        val result = rpc("getAccountInfo", params) as? JSONObject ?: throw SolanaRpcException("Network request failed")
        if (result.isNull("value")) return@withContext null
        val value = result.getJSONObject("value")
        val dataArr = value.optJSONArray("data")
        // With base64 encoding the node returns data as [payload, "base64"], so only element 0 is
        // decoded. Missing or empty data yields an empty array.
        val dataB64 = if (dataArr != null && dataArr.length() > 0) dataArr.getString(0) else ""
        AccountInfo(
            owner = value.getString("owner"),
            lamports = value.optLong("lamports", 0L),
            data = if (dataB64.isEmpty()) ByteArray(0) else Base64.decode(dataB64, Base64.NO_WRAP),
        )
    }

    data class AccountInfo(val owner: String, val lamports: Long, val data: ByteArray)

    /** True if an account exists at [address] (even an empty system-owned one). */
    suspend fun accountExists(address: String): Boolean = getAccountInfo(address) != null

    /** Which token program owns [mint] — Token or Token-2022. Falls back to legacy on RPC error. */
    suspend fun mintTokenProgram(mint: String): String = try {
        val info = getAccountInfo(mint)
        // Any owner other than Token-2022 maps to the legacy program, including a mint that does
        // not exist.
        if (info != null && info.owner == TOKEN_2022_PROGRAM) TOKEN_2022_PROGRAM else TOKEN_PROGRAM
    } catch (e: Exception) {
        TOKEN_PROGRAM
    }

    /**
     * Mint decimals read from byte offset 44 of the mint account data, regardless of program id.
     * Returns null if the account can't be read or its data is too short.
     */
    suspend fun getMintDecimals(mint: String): Int? {
        val info = try {
            getAccountInfo(mint)
        } catch (e: Exception) {
            return null
        }
        val data = info?.data ?: return null
        // Index 44 exists only when the data holds at least 45 bytes, so a size of exactly 44 is
        // rejected too.
        if (data.size <= 44) return null
        // Kotlin bytes are signed. Masking with 0xFF reads a stored 0xF0 as 240 instead of -16,
        // and a typical 0x09 stays 9.
        return data[44].toInt() and 0xFF
    }

    /** Latest blockhash (raw bytes), decoded from base58. */
    suspend fun getLatestBlockhash(): ByteArray = withContext(Dispatchers.IO) {
        val result = rpc("getLatestBlockhash", JSONArray()) as? JSONObject ?: throw SolanaRpcException("Network request failed")
        val blockhash = result.getJSONObject("value").getString("blockhash")
        Base58.decode(blockhash)
    }

    data class SimResult(val err: String?, val unitsConsumed: Long?)

    /**
     * simulateTransaction over a base64 wire tx. [SimResult.err] is null on acceptance.
     */
    suspend fun simulateTransaction(txB64: String): SimResult = withContext(Dispatchers.IO) {
        val params = JSONArray()
            .put(txB64)
            .put(JSONObject().put("encoding", "base64").put("sigVerify", false))
        val result = rpc("simulateTransaction", params) as? JSONObject ?: throw SolanaRpcException("Network request failed")
        val value = result.getJSONObject("value")
        /**
         * err is kept as raw JSON text because the node may report either a string or a nested
         * object.
         */
        val errJson = if (value.isNull("err")) null else value.get("err").toString()
        val units = if (value.isNull("unitsConsumed")) null else value.optLong("unitsConsumed")
        SimResult(errJson, units)
    }

    /** sendTransaction over a base64 wire tx. Returns the signature string reported by the node. */
    suspend fun sendRawTransaction(txB64: String): String = withContext(Dispatchers.IO) {
        val params = JSONArray()
            .put(txB64)
            .put(JSONObject().put("encoding", "base64").put("maxRetries", 2))
        // A successful sendTransaction returns the signature as a plain string. Any other result
        // type is treated as a failure.
        val result = rpc("sendTransaction", params) as? String ?: throw SolanaRpcException("Network request failed")
        result.ifEmpty { throw SolanaRpcException("Network request failed") }
    }

    /**
     * Polls getSignatureStatuses until the tx is confirmed/finalized (true) or the tx errored /
     * [attempts] run out (false). Best-effort — a false result does NOT necessarily mean the tx
     * failed; it may simply not have landed yet.
     */
    suspend fun confirmSignature(signature: String, attempts: Int = 15): Boolean = withContext(Dispatchers.IO) {
        // The default of 15 attempts with a 2 s pause gives roughly 30 s plus request time. An
        // attempts value of zero or less returns false without any request.
        repeat(attempts) {
            try {
                val params = JSONArray()
                    .put(JSONArray().put(signature))
                    .put(JSONObject().put("searchTransactionHistory", true))
                val result = rpc("getSignatureStatuses", params) as? JSONObject
                val statuses = result?.optJSONArray("value")
                // A null entry means the node does not know the signature yet, so this attempt
                // falls through to the delay and polls again.
                if (statuses != null && statuses.length() > 0 && !statuses.isNull(0)) {
                    val status = statuses.getJSONObject(0)
                    // A non-null err means the tx landed and failed. Polling again cannot change
                    // that, so this returns false at once.
                    if (!status.isNull("err")) return@withContext false // landed but errored
                    val conf = status.optString("confirmationStatus", "")
                    if (conf == "confirmed" || conf == "finalized") return@withContext true
                }
            } catch (_: Exception) {
                // transient — keep polling
            }
            delay(2_000)
        }
        false
    }

    /**
     * Full native SOL transfer: fetch blockhash → build tx → hand the message bytes to [signer]
     * → assemble and broadcast. The [signer] function returns the signature over the message.
     */
    suspend fun sendTransfer(
        fromPubkey: ByteArray,
        toAddress: String,
        lamports: Long,
        signer: (messageBytes: ByteArray) -> ByteArray,
    ): String = withContext(Dispatchers.IO) {
        val blockhash = getLatestBlockhash()
        val message = SolanaTx.buildTransferMessage(fromPubkey, toAddress, lamports, blockhash)
        // The signer runs outside the try, so a throwing signer leaves no signature to wipe. Any
        // failure after this point still reaches the finally.
        val signature = signer(message.messageBytes)
        try {
            val wire = SolanaTx.encodeSignedTransaction(signature, message.messageBytes)
            sendRawTransaction(Base64.encodeToString(wire, Base64.NO_WRAP))
        } finally {
            // Never keep signature bytes around longer than needed.
            java.util.Arrays.fill(signature, 0)
        }
    }

    /** Executes one JSON-RPC call, returning its `result` (null → missing/failed). Throws a generic
     *  [SolanaRpcException] on any transport/parse failure. */
    private fun rpc(method: String, params: JSONArray): Any? {
        val body = JSONObject()
            .put("jsonrpc", "2.0")
            .put("id", 1)
            .put("method", method)
            .put("params", params)
            .toString()
            .toRequestBody(jsonMediaType)
        val req = Request.Builder().url(rpcUrl).post(body).build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw SolanaRpcException("Network request failed")
            val json = try {
                JSONObject(text)
            } catch (e: Exception) {
                throw SolanaRpcException("Network request failed")
            }
            // isNull is true both when "error" is absent and when it is JSON null. Any other value
            // fails the call, and the node's message is discarded.
            if (!json.isNull("error")) {
                throw SolanaRpcException("Network request failed")
            }
            // A JSON null result comes back as JSONObject.NULL, not Kotlin null. The callers' safe
            // casts turn it into their missing-result path.
            return json.opt("result")
        }
    }
}
