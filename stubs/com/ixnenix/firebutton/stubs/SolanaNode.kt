// Stand-in for a Solana mainnet RPC node (api.mainnet-beta.solana.com): JSON-RPC over an in-memory ledger.
package com.ixnenix.firebutton.stubs

import com.ixnenix.firebutton.chain.Pda
import com.ixnenix.firebutton.chain.VersionedTx
import com.ixnenix.firebutton.crypto.Base58
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

const val SYSTEM = "11111111111111111111111111111111"
const val TOKEN = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"
const val TOKEN_2022 = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb"
const val WSOL = "So11111111111111111111111111111111111111112"
const val BUDGET = "ComputeBudget111111111111111111111111111111"
private const val ATA = "ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL"
private const val LOOKUP_TABLE_PROGRAM = "AddressLookupTab1e1111111111111111111111111"
private const val RENT = 2_039_280L // rent-exempt lamports of a 165-byte token account
private val NULL = JSONObject.NULL

internal fun le(v: Long, n: Int) = ByteArray(n) { (v ushr (8 * it)).toByte() }
internal fun ByteArray.le(off: Int, n: Int) = (0 until n).fold(0L) { a, i -> a or ((this[off + i].toLong() and 0xFF) shl (8 * i)) }
internal fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)
private fun custom(n: Int) = JSONObject().put("Custom", n)
private class Fail(val err: Any) : Exception()
private fun fail(err: Any): Nothing = throw Fail(err)

/** Lamports and token accounts seeded from [seed] (chain-seed.json); transactions are checked and run on them for real. */
class SolanaNode(val seed: JSONObject) {
    class Token(val mint: String, val o: JSONObject) {
        val name: String = o.getString("name"); val symbol: String = o.getString("symbol")
        val decimals = o.getInt("decimals"); val program: String = o.getString("program")
        val price: Double? = if (o.isNull("price")) null else o.getDouble("price")
    }
    private data class TokenAccount(val owner: String, val mint: String, val amount: Long)
    private class Ledger(val lamports: HashMap<String, Long>, val tokens: HashMap<String, TokenAccount>) {
        fun copy() = Ledger(HashMap(lamports), HashMap(tokens))
    }
    private class RpcError(val code: Int, message: String, val data: Any? = null) : Exception(message)
    private class Tx(val p: VersionedTx.Parsed, val msg: ByteArray, val sigs: List<ByteArray>)
    private class Outcome(val after: Ledger, val units: Long, val err: Any?)

    val tokens = seed.getJSONObject("tokens").let { t -> t.keys().asSequence().associateWith { Token(it, t.getJSONObject(it)) } }
    /** Address lookup tables: table address -> the addresses it holds. */
    private val lookupTables = seed.optJSONObject("lookupTables")?.let { t ->
        t.keys().asSequence().associateWith { a -> t.getJSONArray(a).let { l -> List(l.length()) { l.getString(it) } } }
    }.orEmpty()
    private var ledger = Ledger(HashMap(), HashMap())
    private var height = 280_000_000L
    private val blockhashes = HashMap<String, Long>() // blockhash -> last valid block height
    private val landed = HashSet<String>() // signatures
    private val random = SecureRandom()

    init {
        seed.getJSONObject("lamports").let { l -> l.keys().forEach { ledger.lamports[it] = l.getLong(it) } }
        val holdings = seed.getJSONArray("holdings")
        for (i in 0 until holdings.length()) holdings.getJSONObject(i).let { h ->
            val owner = h.getString("owner"); val mint = h.getString("mint")
            val at = Pda.associatedTokenAddress(owner, mint, tokens.getValue(mint).program)
            ledger.tokens[at] = TokenAccount(owner, mint, h.getLong("amount")); ledger.lamports[at] = RENT
        }
        for ((table, addresses) in lookupTables) ledger.lamports[table] = 6_960L * (56 + 32 * addresses.size + 128)
    }

    @Synchronized fun lamports(address: String): Long = ledger.lamports[address] ?: 0L

    /** Raw amount of [mint] in the token accounts of [owner]. */
    @Synchronized fun tokenBalance(owner: String, mint: String): Long =
        ledger.tokens.values.filter { it.owner == owner && it.mint == mint }.sumOf { it.amount }

    /** Raw [amount] of [inMint] at both tokens' USD prices, in raw units of [outMint]; null without both prices. */
    fun convert(inMint: String, outMint: String, amount: Long): Long? {
        val a = tokens[inMint]?.takeIf { it.price != null } ?: return null
        val b = tokens[outMint]?.takeIf { it.price != null && it !== a } ?: return null
        return BigDecimal(amount).multiply(BigDecimal.valueOf(a.price!!)).movePointRight(b.decimals - a.decimals)
            .divide(BigDecimal.valueOf(b.price!!), 0, RoundingMode.DOWN).toBigInteger().takeIf { amount > 0 && it.bitLength() < 64 }?.toLong()
    }

    /** A new block: its hash and the last block height it stays valid for. */
    @Synchronized fun newBlockhash(): Pair<String, Long> {
        val hash = Base58.encode(ByteArray(32).also(random::nextBytes))
        // Every call adds a block and moves the height on, whereas Solana's getLatestBlockhash
        // returns the current blockhash without producing a block.
        blockhashes[hash] = ++height + 150
        return hash to height + 150
    }

    /** One JSON-RPC request body in, its response out. */
    @Synchronized fun rpc(body: String): JSONObject {
        // A body that is not a JSON object becomes an empty request, so it gets Method not found
        // (-32601) with a null id, where Solana answers Parse error (-32700).
        val req = runCatching { JSONObject(body) }.getOrElse { JSONObject() }
        val out = JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id") ?: NULL)
        return try { out.put("result", call(req.optString("method"), req.optJSONArray("params") ?: JSONArray())) } catch (e: Exception) {
            val err = e as? RpcError ?: RpcError(-32602, "Invalid params: $e")
            out.put("error", JSONObject().put("code", err.code).put("message", err.message).putOpt("data", err.data))
        }
    }

    private fun ctx(value: Any) = JSONObject().put("context", JSONObject().put("slot", height)).put("value", value)

    private fun address(p: JSONArray) = p.getString(0).also { if (Base58.decodeOrNull(it)?.size != 32) throw RpcError(-32602, "Invalid param: Invalid") }

    private fun call(method: String, p: JSONArray): Any = when (method) {
        "getBalance" -> ctx(ledger.lamports[address(p)] ?: 0L)
        "getAccountInfo" -> ctx(accountInfo(address(p)) ?: NULL)
        "getTokenAccountsByOwner" -> {
            val owner = address(p); val program = p.getJSONObject(1).optString("programId")
            // Only the programId filter is read, so a {mint} filter, which Solana also accepts, is
            // rejected here as an unrecognized Token program id.
            if (program != TOKEN && program != TOKEN_2022) throw RpcError(-32602, "Invalid param: unrecognized Token program id")
            // Accounts always come back in jsonParsed form whatever encoding is asked for, while
            // Solana returns parsed data only for jsonParsed.
            ctx(JSONArray(ledger.tokens.filter { (_, t) -> t.owner == owner && tokens.getValue(t.mint).program == program }
                .map { (at, t) -> parsedTokenAccount(at, t) }))
        }
        "getLatestBlockhash" -> newBlockhash().let { (hash, last) -> ctx(JSONObject().put("blockhash", hash).put("lastValidBlockHeight", last)) }
        "simulateTransaction" -> {
            val cfg = p.optJSONObject(1) ?: JSONObject()
            val tx = decode(p.getString(0), cfg)
            if (cfg.optBoolean("sigVerify")) verify(tx)
            val o = execute(tx, !cfg.optBoolean("replaceRecentBlockhash"))
            // Logs are always empty, and no accounts or return data are given, where Solana
            // returns the programs' logs.
            ctx(JSONObject().put("err", o.err ?: NULL).put("logs", JSONArray()).put("unitsConsumed", o.units))
        }
        "sendTransaction" -> {
            // Every option except encoding is ignored, skipPreflight included, so each send is
            // simulated and a failure is thrown at once; a success is applied and confirmed within
            // this call rather than landing later.
            val tx = decode(p.getString(0), p.optJSONObject(1) ?: JSONObject()).also(::verify)
            val signature = Base58.encode(tx.sigs[0])
            val o = if (signature in landed) Outcome(ledger, 0, "AlreadyProcessed") else execute(tx, true)
            if (o.err != null) throw RpcError(-32002, "Transaction simulation failed: ${o.err}", JSONObject().put("err", o.err))
            ledger = o.after; landed += signature; height++
            signature
        }
        "getSignatureStatuses" -> p.getJSONArray(0).let { sigs ->
            ctx(JSONArray((0 until sigs.length()).map { i ->
                if (sigs.getString(i) in landed) JSONObject().put("err", NULL).put("confirmationStatus", "confirmed") else NULL
            }))
        }
        else -> throw RpcError(-32601, "Method not found")
    }

    /**
     * Token accounts: 165 bytes (mint, owner, amount u64 at 64); mints: 82 bytes (decimals at 44); lookup tables: 56 bytes of
     * metadata (type 1, never deactivated), then the addresses; system accounts: none.
     */
    private fun accountInfo(at: String): JSONObject? {
        val t = ledger.tokens[at]; val mint = tokens[at]
        val (owner, data) = when {
            t != null -> tokens.getValue(t.mint).program to ByteArray(165).also { b ->
                Base58.decode(t.mint).copyInto(b); Base58.decode(t.owner).copyInto(b, 32); le(t.amount, 8).copyInto(b, 64); b[108] = 1
            }
            mint != null -> mint.program to ByteArray(82).also { b ->
                mint.o.str("mintAuthority")?.let { b[0] = 1; Base58.decode(it).copyInto(b, 4) }
                le(ledger.tokens.values.filter { it.mint == at }.sumOf { it.amount }, 8).copyInto(b, 36)
                b[44] = mint.decimals.toByte(); b[45] = 1
                mint.o.str("freezeAuthority")?.let { b[46] = 1; Base58.decode(it).copyInto(b, 50) }
            }
            at in lookupTables -> LOOKUP_TABLE_PROGRAM to (ByteArray(56).also { b -> b[0] = 1; b.fill(-1, 4, 12) } +
                lookupTables.getValue(at).flatMap { Base58.decode(it).toList() })
            (ledger.lamports[at] ?: 0L) > 0 -> SYSTEM to ByteArray(0)
            else -> return null
        }
        // Data is always base64 whatever encoding is requested, where Solana defaults to base58;
        // executable, rentEpoch and space are left out, and a mint reports a fixed 1_461_600
        // lamports rather than its balance.
        return JSONObject().put("data", JSONArray().put(Base64.getEncoder().encodeToString(data)).put("base64"))
            .put("lamports", if (mint != null) 1_461_600L else ledger.lamports.getValue(at)).put("owner", owner)
    }

    private fun parsedTokenAccount(at: String, t: TokenAccount): JSONObject {
        val mint = tokens.getValue(t.mint); val ui = BigDecimal(t.amount).movePointLeft(mint.decimals)
        val amount = JSONObject().put("amount", "${t.amount}").put("decimals", mint.decimals).put("uiAmount", ui.toDouble())
        val info = JSONObject().put("mint", t.mint).put("owner", t.owner).put("tokenAmount", amount)
        val data = JSONObject().put("program", if (mint.program == TOKEN) "spl-token" else "spl-token-2022")
            .put("parsed", JSONObject().put("info", info).put("type", "account"))
        return JSONObject().put("pubkey", at)
            .put("account", JSONObject().put("data", data).put("lamports", ledger.lamports[at]).put("owner", mint.program))
    }

    /** Wire form: compact-u16 signature count, the signatures, a legacy or v0 message. */
    private fun decode(text: String, cfg: JSONObject): Tx = try {
        val raw = if (cfg.optString("encoding") == "base64") Base64.getDecoder().decode(text) else Base58.decode(text)
        var off = 0; var n = 0; var shift = 0
        while (true) { val b = raw[off++].toInt() and 0xFF; n = n or ((b and 0x7F) shl shift); shift += 7; if (b < 0x80) break }
        val p = VersionedTx.parse(Base64.getEncoder().encodeToString(raw))
        val msg = raw.copyOfRange(off + 64 * n, raw.size)
        check(n > 0 && n == p.header[0] && p.keys.toSet().size == p.keys.size && (!p.versioned || msg[0] == 0x80.toByte()))
        check(VersionedTx.buildMessage(p).contentEquals(msg)) // nothing left over
        check(p.lookups.all { it.w.size + it.r.size > 0 }) // each table loads an account
        // Program ids are static keys; other accounts may be loaded from the tables.
        val accountCount = p.keys.size + p.lookups.sumOf { it.w.size + it.r.size }
        check(p.ixs.all { ix -> ix.prog in 1 until p.keys.size && ix.accs.all { it < accountCount } })
        Tx(p, msg, List(n) { raw.copyOfRange(off + 64 * it, off + 64 * it + 64) })
    } catch (e: Exception) {
        throw RpcError(-32602, "invalid transaction: it could not be decoded or sanitized")
    }

    private fun verify(tx: Tx) = tx.sigs.forEachIndexed { i, sig ->
        val ok = runCatching {
            Ed25519Signer().run { init(false, Ed25519PublicKeyParameters(tx.p.keyBytes[i], 0)); update(tx.msg, 0, tx.msg.size); verifySignature(sig) }
        }
        if (ok.getOrNull() != true) throw RpcError(-32003, "Transaction signature verification failure")
    }

    /** Runs [tx] on a copy of the ledger: the fee (5000 a signature + unit price x unit limit / 1e6), then all instructions or none. */
    private fun execute(tx: Tx, checkBlockhash: Boolean): Outcome {
        val p = tx.p; val payer = p.keys[0]
        if (checkBlockhash && (blockhashes[Base58.encode(p.blockhash)] ?: -1) < height) return Outcome(ledger, 0, "BlockhashNotFound")
        // Account keys: the static ones, then the writable ones loaded from all tables, then the read-only ones.
        val loaded = (p.lookups.map { it to it.w } + p.lookups.map { it to it.r }).flatMap { (l, indexes) ->
            val table = lookupTables[l.table] ?: return Outcome(ledger, 0, "AddressLookupTableNotFound")
            indexes.map { table.getOrNull(it) ?: return Outcome(ledger, 0, "InvalidAddressLookupTableIndex") }
        }
        val keys = p.keys + loaded; val writableLoaded = p.lookups.sumOf { it.w.size }
        if (keys.toSet().size != keys.size) return Outcome(ledger, 0, "AccountLoadedTwice")
        val budget = p.keys.indexOf(BUDGET)
        var limit = minOf(1_400_000L, 200_000L * p.ixs.count { it.prog != budget }); var price = 0L
        for (ix in p.ixs) if (ix.prog == budget) when {
            // An explicit limit is not capped at 1_400_000, and a second SetComputeUnitLimit or
            // SetComputeUnitPrice simply replaces the first, whereas Solana caps the limit and
            // rejects duplicates with DuplicateInstruction.
            ix.data.size == 5 && ix.data[0].toInt() == 2 -> limit = ix.data.le(1, 4)
            ix.data.size == 9 && ix.data[0].toInt() == 3 -> price = ix.data.le(1, 8)
        }
        val fee = 5_000L * p.header[0] + price * limit / 1_000_000
        if (p.header[1] == p.header[0] || payer in ledger.tokens || (ledger.lamports[payer] ?: 0L) < fee) {
            return Outcome(ledger, 0, "InsufficientFundsForFee")
        }
        val l = ledger.copy().apply { lamports[payer] = lamports.getValue(payer) - fee }
        var units = 0L
        p.ixs.forEachIndexed { i, ix ->
            try {
                units += Instruction(l, p, keys, writableLoaded, ix).run()
                if (units > limit) fail("ComputationalBudgetExceeded")
            } catch (e: Fail) {
                // A failing instruction leaves the fee uncharged, while a failed transaction that
                // lands on Solana still pays its fee; here such a transaction is only ever
                // simulated.
                return Outcome(ledger, minOf(units, limit), JSONObject().put("InstructionError", JSONArray().put(i).put(e.err)))
            }
        }
        return Outcome(l, units, null)
    }

    /** One instruction on ledger [l]; [run] returns the compute units it used. */
    private inner class Instruction(val l: Ledger, val p: VersionedTx.Parsed, val keys: List<String>, val writableLoaded: Int, val ix: VersionedTx.Ix) {
        val d = ix.data

        fun key(n: Int, signer: Boolean = false, writable: Boolean = false): String {
            val i = ix.accs.getOrNull(n) ?: fail("NotEnoughAccountKeys"); val h = p.header
            if (signer && i >= h[0]) fail("MissingRequiredSignature")
            val readonly = when {
                i < h[0] -> i >= h[0] - h[1]
                i < p.keys.size -> i >= p.keys.size - h[2]
                else -> i >= p.keys.size + writableLoaded
            }
            if (writable && readonly) fail("ReadonlyLamportChange")
            return keys[i]
        }

        /** Moves [n] lamports; null is outside the ledger (the swap pool). */
        fun move(from: String?, to: String?, n: Long) {
            if (n < 0 || from != null && (l.lamports[from] ?: 0L) < n) fail(custom(1))
            from?.let { l.lamports[it] = l.lamports.getValue(it) - n }; to?.let { l.lamports[it] = (l.lamports[it] ?: 0L) + n }
        }

        /** Adds [n] to token account [at] of [mint]; a debit needs the account's [owner]. */
        fun addTokens(at: String, mint: String, n: Long, owner: String? = null) {
            val t = l.tokens[at]?.takeIf { it.mint == mint } ?: fail("InvalidAccountData")
            if (owner != null && t.owner != owner) fail(custom(4))
            if (t.amount + n < 0) fail(custom(1))
            l.tokens[at] = t.copy(amount = t.amount + n)
        }

        fun createTokenAccount(payer: String, at: String, owner: String, mint: String, program: String) {
            if (tokens[mint]?.program != program) fail("IncorrectProgramId")
            if (Pda.associatedTokenAddress(owner, mint, program) != at) fail("InvalidSeeds")
            if ((l.lamports[at] ?: 0L) > 0) fail(custom(0))
            move(payer, at, RENT); l.tokens[at] = TokenAccount(owner, mint, 0)
        }

        fun run(): Long = when (p.keys[ix.prog]) {
            BUDGET -> 150
            SYSTEM -> {
                // Only the System Transfer instruction (tag 2) runs; CreateAccount and the other
                // System instructions fail here, though Solana supports them.
                if (d.size != 12 || d.le(0, 4) != 2L) fail("InvalidInstructionData")
                val from = key(0, signer = true, writable = true)
                if (from in l.tokens) fail("InvalidArgument") // a transfer's source must carry no data
                move(from, key(1, writable = true), d.le(4, 8)); 150
            }
            ATA -> { // Create (data empty or [0]) and CreateIdempotent ([1]): payer, account, owner, mint, system, token program
                if (d.size > 1 || d.isNotEmpty() && d[0] > 1) fail("InvalidInstructionData")
                val payer = key(0, signer = true, writable = true); val at = key(1, writable = true); val owner = key(2); val mint = key(3)
                if (key(4) != SYSTEM) fail("IncorrectProgramId")
                val have = l.tokens[at]
                when {
                    have == null -> { createTokenAccount(payer, at, owner, mint, key(5)); 21_000 }
                    d.isNotEmpty() && d[0].toInt() == 1 && have.owner == owner && have.mint == mint -> 4_000
                    else -> fail(custom(0))
                }
            }
            TOKEN, TOKEN_2022 -> { // Transfer: source, destination, owner of the source
                // Only Transfer (tag 3) is handled; TransferChecked and the other token
                // instructions fail here with InvalidInstructionData.
                if (d.size != 9 || d[0].toInt() != 3) fail("InvalidInstructionData")
                val source = key(0, writable = true); val dest = key(1, writable = true); val authority = key(2, signer = true)
                val from = l.tokens[source] ?: fail("InvalidAccountData"); val amount = d.le(1, 8)
                if (tokens.getValue(from.mint).program != p.keys[ix.prog]) fail("IncorrectProgramId")
                if (amount < 0) fail(custom(1))
                l.tokens[dest]?.let { if (it.mint != from.mint) fail(custom(3)) }
                addTokens(source, from.mint, -amount, authority); addTokens(dest, from.mint, amount); 4_645
            }
            Jupiter.PROGRAM -> { // accounts: see Jupiter.swap; data: tag, in amount u64, minimum out u64, fee bps u16
                if (d.size != 19 || d[0] != Jupiter.SWAP_TAG) fail("InvalidInstructionData")
                val user = key(0, signer = true, writable = true); val source = key(1, writable = true); val dest = key(2, writable = true)
                val inMint = key(3); val outMint = key(4); val feeTo = if (ix.accs.size > 6) key(6, writable = true) else null
                val amount = d.le(1, 8)
                val gross = convert(inMint, outMint, amount) ?: fail(custom(6000))
                val cut = if (feeTo == null) 0 else gross * d.le(17, 2) / 10_000
                if (gross - cut < d.le(9, 8)) fail(custom(6001)) // slippage tolerance exceeded
                var units = 85_000L
                if (inMint == WSOL && source == user) move(user, null, amount) else addTokens(source, inMint, -amount, user)
                if (outMint == WSOL && dest == user) move(null, user, gross - cut) else {
                    if (dest !in l.tokens) { createTokenAccount(user, dest, user, outMint, key(5)); units += 20_000 }
                    addTokens(dest, outMint, gross - cut)
                }
                if (feeTo != null) addTokens(feeTo, outMint, cut)
                units
            }
            else -> fail("UnsupportedProgramId")
        }
    }
}
