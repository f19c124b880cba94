package com.ixnenix.firebutton.chain

import com.ixnenix.firebutton.crypto.Base58
import com.ixnenix.firebutton.trade.FeeMath
import java.util.Base64

/**
 * Parse a legacy or v0 (versioned) Solana transaction, append the Fire Button fee instructions
 * and re-serialize it.
 *
 * [assembleTxBytes] leaves every signature slot zeroed; [sign] fills in the fee payer's slot.
 */
object VersionedTx {

    const val COMPUTE_BUDGET_PROGRAM = "ComputeBudget111111111111111111111111111111"

    // ── low-level cursor ───────────────────────────────────────────────────
    private class Cursor(val bytes: ByteArray, var off: Int = 0)

    private fun Cursor.readCompactU16(): Int {
        var shift = 0; var value = 0
        while (true) {
            val b = bytes[off].toInt() and 0xFF; off++
            value = value or ((b and 0x7F) shl shift)
            if (b and 0x80 == 0) break
            shift += 7
        }
        return value
    }

    /**
     * Encodes 7 bits per byte, low bits first, with the high bit meaning more follows. Example:
     * 300 gives 0xAC 0x02.
     */
    internal fun compactU16Bytes(value: Int): ByteArray {
        var v = value
        val out = mutableListOf<Byte>()
        do {
            var b = v and 0x7F
            v = v ushr 7
            if (v != 0) b = b or 0x80
            out.add(b.toByte())
        } while (v != 0)
        return out.toByteArray()
    }

    // ── parsed structure ───────────────────────────────────────────────────
    class Ix(var prog: Int, val accs: MutableList<Int>, var data: ByteArray)
    class Lookup(val table: String, val w: MutableList<Int>, val r: MutableList<Int>)
    class Parsed(
        var sigCount: Int,
        val versioned: Boolean,
        val header: IntArray,               // [numReqSigs, numRoSigned, numRoUnsigned]
        val keys: MutableList<String>,
        val keyBytes: MutableList<ByteArray>,
        val blockhash: ByteArray,
        val ixs: MutableList<Ix>,
        val lookups: MutableList<Lookup>
    )

    fun parse(txB64: String): Parsed {
        val raw = Base64.getDecoder().decode(txB64)
        val c = Cursor(raw)
        /**
         * Existing signatures are skipped and not kept; reassembly writes zeroed slots.
         */
        val sigCount = c.readCompactU16(); c.off += sigCount * 64
        val msgStart = c.off
        /**
         * The high bit of the first message byte marks a versioned message. A legacy header's
         * signer count stays below 128.
         */
        val versioned = (raw[msgStart].toInt() and 0x80) != 0
        if (versioned) c.off += 1
        val h0 = raw[c.off].toInt() and 0xFF; c.off++
        val h1 = raw[c.off].toInt() and 0xFF; c.off++
        val h2 = raw[c.off].toInt() and 0xFF; c.off++
        val nKeys = c.readCompactU16()
        val keys = mutableListOf<String>()
        val keyBytes = mutableListOf<ByteArray>()
        repeat(nKeys) {
            val kb = raw.copyOfRange(c.off, c.off + 32); c.off += 32
            keyBytes.add(kb); keys.add(Base58.encode(kb))
        }
        val blockhash = raw.copyOfRange(c.off, c.off + 32); c.off += 32
        val nIx = c.readCompactU16()
        val ixs = mutableListOf<Ix>()
        repeat(nIx) {
            val prog = raw[c.off].toInt() and 0xFF; c.off++
            val nAcc = c.readCompactU16()
            val accs = mutableListOf<Int>()
            repeat(nAcc) { accs.add(raw[c.off].toInt() and 0xFF); c.off++ }
            val dLen = c.readCompactU16()
            val data = raw.copyOfRange(c.off, c.off + dLen); c.off += dLen
            ixs.add(Ix(prog, accs, data))
        }
        val lookups = mutableListOf<Lookup>()
        if (versioned) {
            val nTables = c.readCompactU16()
            repeat(nTables) {
                val table = Base58.encode(raw.copyOfRange(c.off, c.off + 32)); c.off += 32
                val nw = c.readCompactU16(); val w = mutableListOf<Int>()
                repeat(nw) { w.add(raw[c.off].toInt() and 0xFF); c.off++ }
                val nr = c.readCompactU16(); val r = mutableListOf<Int>()
                repeat(nr) { r.add(raw[c.off].toInt() and 0xFF); c.off++ }
                lookups.add(Lookup(table, w, r))
            }
        }
        return Parsed(sigCount, versioned, intArrayOf(h0, h1, h2), keys, keyBytes, blockhash, ixs, lookups)
    }

    private const val LOOKUP_TABLE_META_BYTES = 56

    fun buildMessage(p: Parsed): ByteArray {
        val parts = mutableListOf<ByteArray>()
        // Version 0 is always written back, whatever version byte was skipped in parse.
        if (p.versioned) parts.add(byteArrayOf(0x80.toByte()))
        parts.add(byteArrayOf(p.header[0].toByte(), p.header[1].toByte(), p.header[2].toByte()))
        parts.add(compactU16Bytes(p.keys.size))
        p.keyBytes.forEach { parts.add(it) }
        parts.add(p.blockhash)
        parts.add(compactU16Bytes(p.ixs.size))
        for (ix in p.ixs) {
            parts.add(byteArrayOf(ix.prog.toByte()))
            parts.add(compactU16Bytes(ix.accs.size))
            parts.add(ByteArray(ix.accs.size) { ix.accs[it].toByte() })
            parts.add(compactU16Bytes(ix.data.size))
            parts.add(ix.data)
        }
        if (p.versioned) {
            parts.add(compactU16Bytes(p.lookups.size))
            for (l in p.lookups) {
                parts.add(Base58.decode(l.table))
                parts.add(compactU16Bytes(l.w.size))
                parts.add(ByteArray(l.w.size) { l.w[it].toByte() })
                parts.add(compactU16Bytes(l.r.size))
                parts.add(ByteArray(l.r.size) { l.r[it].toByte() })
            }
        }
        val total = parts.sumOf { it.size }
        val out = ByteArray(total)
        var off = 0
        for (b in parts) { b.copyInto(out, off); off += b.size }
        return out
    }

    fun assembleTxBytes(p: Parsed): ByteArray {
        val msg = buildMessage(p)
        val sigLen = compactU16Bytes(p.sigCount)
        // The signature area is left zeroed: sigCount × 64 bytes between the length prefix and the
        // message.
        val tx = ByteArray(sigLen.size + p.sigCount * 64 + msg.size)
        sigLen.copyInto(tx); msg.copyInto(tx, sigLen.size + p.sigCount * 64)
        return tx
    }

    /**
     * Resolve the full account list *including* address-lookup-table-resolved accounts. Static
     * accounts come first (indices 0..keys.size-1), then writable-ALT accounts, then readonly-ALT
     * accounts — matching Solana's runtime ordering.
     */
    suspend fun resolveCombinedKeys(rpc: SolanaRpc, p: Parsed): List<String>? {
        // Solana orders accounts as static keys, then writable lookups from all tables, then
        // read-only lookups from all tables.
        if (p.lookups.isEmpty()) return p.keys.toList()
        val tables = p.lookups.map { l ->
            val info = try { rpc.getAccountInfo(l.table) } catch (_: Exception) { null }
                ?: return null
            // Returns null if any table fails to load or is shorter than its 56-byte metadata
            // header. Callers that add keys then refuse the swap, since a key they add could be
            // one of the table's.
            if (info.data.size < LOOKUP_TABLE_META_BYTES) return null
            val payload = info.data
            val addrs = mutableListOf<String>()
            var off = LOOKUP_TABLE_META_BYTES
            // Addresses are 32-byte entries after the metadata; a trailing partial entry is
            // ignored.
            while (off + 32 <= payload.size) {
                addrs.add(Base58.encode(payload.copyOfRange(off, off + 32))); off += 32
            }
            addrs
        }
        val combined = p.keys.toMutableList()
        p.lookups.forEachIndexed { i, l -> l.w.forEach { combined.add(tables[i][it]) } }
        p.lookups.forEachIndexed { i, l -> l.r.forEach { combined.add(tables[i][it]) } }
        return combined
    }

    // Inserts a static account key at [pos] and shifts every instruction index at or after it.
    private fun insertStatic(p: Parsed, combined: MutableList<String>, addr: String, pos: Int, roUnsigned: Boolean) {
        p.keys.add(pos, addr)
        p.keyBytes.add(pos, Base58.decode(addr))
        if (roUnsigned) p.header[2] = p.header[2] + 1
        for (ix in p.ixs) {
            if (ix.prog >= pos) ix.prog = ix.prog + 1
            for (i in 0 until ix.accs.size) if (ix.accs[i] >= pos) ix.accs[i] = ix.accs[i] + 1
        }
        combined.add(pos, addr)
    }

    /**
     * A program id must be a static key. One that only a lookup table loads is appended as a
     * read-only unsigned static key and taken out of its table, since a key loaded twice is
     * refused; the accounts that pointed at its lookup position point at the static key.
     */
    private fun staticProgramIdx(p: Parsed, combined: MutableList<String>, addr: String): Int {
        val at = combined.indexOf(addr)
        if (at in 0 until p.keys.size) return at
        insertStatic(p, combined, addr, p.keys.size, roUnsigned = true)
        val pos = p.keys.size - 1
        if (at < 0) return pos
        val loaded = at + 1 // its lookup position, shifted by the insert
        combined.removeAt(loaded)
        for (ix in p.ixs) for (i in 0 until ix.accs.size) {
            if (ix.accs[i] == loaded) ix.accs[i] = pos else if (ix.accs[i] > loaded) ix.accs[i] = ix.accs[i] - 1
        }
        // Lookup positions run through every table's writable indexes, then every read-only one.
        var n = loaded - p.keys.size
        for (list in p.lookups.map { it.w } + p.lookups.map { it.r }) {
            if (n < list.size) { list.removeAt(n); break }
            n -= list.size
        }
        p.lookups.removeAll { it.w.isEmpty() && it.r.isEmpty() }
        return pos
    }

    fun systemTransferData(lamports: Long): ByteArray {
        val data = ByteArray(12)
        // Bytes 0..3 hold the u32 LE instruction tag 2, and bytes 4..11 hold the lamports as u64
        // LE. Example: 195,000 = 0x02F9B8 gives bytes 4..7 = B8 F9 02 00.
        data[0] = 2
        for (i in 0 until 8) data[4 + i] = ((lamports ushr (i * 8)) and 0xFFL).toByte()
        return data
    }

    /** Assembled tx + the exact combined (lookup-table-resolved) key order its account indices
     *  refer to. */
    class Assembled(val b64: String, val combinedKeys: List<String>)

    class FeeInfo(
        val feeAccount: String?,
        val createFeeAta: Boolean,
        val feeAtaMint: String?,
        val feeAtaProgram: String?
    )

    /** Thrown when the fee instructions can't fit in the tx (caller must refuse). */
    class FeeAssemblyException(message: String) : Exception(message)

    /**
     * Append the fixed fee system transfer + optional idempotent fee-ATA creation to a swap tx,
     * then simulate it once and raise the compute-unit limit if the simulation shows it's too low.
     */
    @Throws(FeeAssemblyException::class)
    suspend fun assembleSwapWithFee(rpc: SolanaRpc, txB64: String, feeInfo: FeeInfo): Assembled {
        val p = parse(txB64)
        val combined = resolveCombinedKeys(rpc, p) ?: throw FeeAssemblyException(
            "This route's address lookup tables could not be read, so the fee instructions " +
            "cannot be placed. Swap refused. Nothing was signed or sent.")
        val combinedMut = combined.toMutableList()

        fun idx(addr: String) = combinedMut.indexOf(addr)
        fun ensureStatic(addr: String, writable: Boolean) {
            if (idx(addr) >= 0) return
            // A writable unsigned key goes just before the read-only unsigned block, so no header
            // count changes. A read-only key is appended at the end and counted in header[2].
            if (writable) insertStatic(p, combinedMut, addr, p.keys.size - p.header[2], false)
            else          insertStatic(p, combinedMut, addr, p.keys.size, true)
        }

        // 1) fee recipient account. Must be writable so it can receive lamports.
        ensureStatic(FeeMath.FEE_WALLET, writable = true)
        /**
         * The system program is appended after this position, so feeIdx stays valid. Later
         * insertions in step 2 also shift the transfer below, because insertStatic rewrites every
         * instruction already in p.ixs.
         */
        val feeIdx = idx(FeeMath.FEE_WALLET)

        // 1b) system program (needed by the fee transfer + ATA creation). Builtin — read-only ok.
        staticProgramIdx(p, combinedMut, LegacyTx.SYSTEM_PROGRAM)
        val sysIdx = idx(LegacyTx.SYSTEM_PROGRAM)

        // Append the fee transfer from the fee payer (account 0).
        p.ixs.add(Ix(sysIdx, mutableListOf(0, feeIdx), systemTransferData(FeeMath.FEE_FLAT_LAMPORTS)))

        // 2) fee ATA creation (idempotent), only when the caller asks for it.
        if (feeInfo.createFeeAta && feeInfo.feeAccount != null && feeInfo.feeAtaMint != null
            && feeInfo.feeAtaProgram != null) {
            ensureStatic(feeInfo.feeAccount, writable = true)
            ensureStatic(feeInfo.feeAtaMint, writable = false)
            ensureStatic(feeInfo.feeAtaProgram, writable = false)
            staticProgramIdx(p, combinedMut, LegacyTx.ASSOCIATED_TOKEN_PROGRAM)
            // An existing create instruction only counts if its full account list matches.
            val wantCreateAccs = listOf(
                0,                          // payer
                idx(feeInfo.feeAccount),    // fee ATA
                idx(FeeMath.FEE_WALLET),  // ATA owner
                idx(feeInfo.feeAtaMint),
                idx(LegacyTx.SYSTEM_PROGRAM),
                idx(feeInfo.feeAtaProgram)  // token program
            )
            val ataIdx = idx(LegacyTx.ASSOCIATED_TOKEN_PROGRAM)
            // An existing create counts only if its data is the single byte 1 and its account list
            // matches exactly. A missing index (-1) blocks both the match and the insert.
            val createExists = wantCreateAccs.all { it >= 0 } && p.ixs.any { ix ->
                ix.prog == ataIdx && ix.data.size == 1 && ix.data[0] == 1.toByte() &&
                    ix.accs.toList() == wantCreateAccs
            }
            if (!createExists && wantCreateAccs.all { it >= 0 }) {
                val createIx = Ix(
                    prog = ataIdx,
                    accs = wantCreateAccs.toMutableList(),
                    data = byteArrayOf(1)  // createIdempotent
                )
                // Insert after CB instructions (those must stay first for unit-limit/price semantics).
                val cbIdx = idx(COMPUTE_BUDGET_PROGRAM)
                var insPos = 0
                // Stops at the first instruction that is not a ComputeBudget instruction, so only
                // a leading run of them is skipped.
                while (insPos < p.ixs.size && cbIdx >= 0 && p.ixs[insPos].prog == cbIdx) insPos++
                p.ixs.add(insPos, createIx)
            }
        }

        checkSize(p)
        var b64 = currentB64(p)

        // Simulate once during assembly; if the compute budget is too small, raise the
        // SetComputeUnitLimit and re-assemble. No second simulation.
        try {
            val sim = rpc.simulateTransaction(b64)
            val errStr = sim.err ?: ""
            val existing = cuLimitIx(p, combinedMut)?.let { readU32Le(it.data, 1) } ?: 0L
            val units = sim.unitsConsumed ?: 0L
            val errMentionsCompute =
                errStr.contains("omputational") || errStr.contains("compute", ignoreCase = true)
            val errMentionsExceeded = errStr.contains("xceeded") || errStr.contains("udget")
            // Without a limit instruction (existing 0), only the error text can trigger a raise.
            // "omputational" matches both capitalizations.
            val needsMore = (errMentionsCompute && errMentionsExceeded) ||
                (units > 0 && existing > 0 && units > existing)
            if (needsMore) {
                // Example: existing 200,000 and 250,000 units consumed give max(400,000,
                // max(375,000, 700,000)) = 700,000. The result is capped at 1,400,000.
                val newLimit = minOf(1_400_000L, maxOf(existing * 2L, maxOf((units * 1.5).toLong(), 700_000L)))
                // An existing limit is never lowered. At 1,400,000 the new limit equals the
                // existing one and nothing is rewritten.
                if (existing <= 0 || newLimit > existing) {
                    setCuLimit(p, combinedMut, newLimit)
                    checkSize(p)
                    b64 = currentB64(p)
                }
            }
        } catch (e: FeeAssemblyException) {
            // checkSize runs inside this try, so its exception must escape the best-effort catch
            // below.
            throw e
        } catch (_: Exception) { /* simulation is best-effort; never block assembly */ }

        return Assembled(b64, combinedMut.toList())
    }

    private fun currentB64(p: Parsed): String {
        val out = assembleTxBytes(p)
        return Base64.getEncoder().encodeToString(out)
    }

    private fun checkSize(p: Parsed) {
        val out = assembleTxBytes(p)
        // 1,232 bytes is Solana's transaction size limit. Past it, the swap is refused instead of
        // dropping the fee.
        if (out.size > FeeMath.TX_SIZE_LIMIT) throw FeeAssemblyException(
            "This route is too long to include the Fire Button fee instructions — the assembled " +
            "transaction is ${out.size} bytes, over Solana's 1,232-byte limit. Swap refused: " +
            "the fee is never dropped silently. Nothing was signed or sent.")
    }

    /**
     * Append one SystemTransfer of [remainderLamports] from the fee payer to the fee recipient,
     * adding the recipient (writable) and the system program when the tx doesn't carry them.
     * A zero remainder returns the tx unchanged. Stays within the 1,232-byte limit or throws.
     */
    @Throws(FeeAssemblyException::class)
    suspend fun appendSuperFastRemainder(rpc: SolanaRpc, txB64: String, remainderLamports: Long): Assembled {
        require(remainderLamports >= 0) { "Super Fast remainder cannot be negative" }
        // With nothing to append, the tx is returned as is, along with its resolved key order.
        if (remainderLamports == 0L) {
            val parsed = parse(txB64)
            return Assembled(txB64, resolveCombinedKeys(rpc, parsed) ?: parsed.keys.toList())
        }
        val parsed = parse(txB64)
        val combined = resolveCombinedKeys(rpc, parsed) ?: throw FeeAssemblyException(
            "This route's address lookup tables could not be read, so the Super Fast remainder " +
            "cannot be placed. Swap refused. Nothing was signed or sent.")
        val combinedMut = combined.toMutableList()
        fun idx(addr: String) = combinedMut.indexOf(addr)
        var feeIdx = idx(FeeMath.FEE_WALLET)
        if (feeIdx < 0) {
            // The recipient is inserted before the read-only unsigned block. The system program is
            // appended later at the end, so feePos does not shift.
            val feePos = parsed.keys.size - parsed.header[2]
            insertStatic(parsed, combinedMut, FeeMath.FEE_WALLET, feePos, false)
            feeIdx = feePos
        }
        val sysIdx = staticProgramIdx(parsed, combinedMut, LegacyTx.SYSTEM_PROGRAM)
        parsed.ixs.add(Ix(sysIdx, mutableListOf(0, feeIdx), systemTransferData(remainderLamports)))
        val out = assembleTxBytes(parsed)
        if (out.size > FeeMath.TX_SIZE_LIMIT) throw FeeAssemblyException(
            "This route is too long to include the Super Fast remainder — the assembled " +
            "transaction is ${out.size} bytes, over Solana's 1,232-byte limit. Swap refused: " +
            "the remainder is never dropped silently. Nothing was signed or sent.")
        return Assembled(Base64.getEncoder().encodeToString(out), combinedMut.toList())
    }

    // ── compute budget helpers ─────────────────────────────────────────────
    private fun cuLimitIx(p: Parsed, combinedKeys: List<String>): Ix? {
        val cbIdx = combinedKeys.indexOf(COMPUTE_BUDGET_PROGRAM); if (cbIdx < 0) return null
        // A SetComputeUnitLimit is tag 2 plus a u32 LE limit, 5 bytes in total. Only the first
        // match is used.
        return p.ixs.firstOrNull { it.prog == cbIdx && it.data.size == 5 && it.data[0].toInt() == 2 }
    }

    private fun setCuLimit(p: Parsed, combined: MutableList<String>, units: Long) {
        val existing = cuLimitIx(p, combined)
        if (existing != null) {
            writeU32Le(existing.data, 1, units); return
        }
        var cbIdx = combined.indexOf(COMPUTE_BUDGET_PROGRAM)
        if (cbIdx < 0) {
            insertStatic(p, combined, COMPUTE_BUDGET_PROGRAM, p.keys.size, roUnsigned = true)
            cbIdx = p.keys.size - 1
        }
        val data = ByteArray(5); data[0] = 2; writeU32Le(data, 1, units)
        // Put first with no accounts. The ComputeBudget program is added as a read-only unsigned
        // key when absent.
        p.ixs.add(0, Ix(cbIdx, mutableListOf(), data))
    }

    /**
     * Priority fee this transaction will pay, in lamports, from the ComputeBudget
     * SetComputeUnitPrice and SetComputeUnitLimit instructions — see [FeeMath.priorityFeeLamports].
     */
    fun priorityFeeLamports(p: Parsed, combinedKeys: List<String>): Long {
        // Returns 0 when the ComputeBudget program is absent, since no price or limit can apply.
        val cbIdx = combinedKeys.indexOf(COMPUTE_BUDGET_PROGRAM); if (cbIdx < 0) return 0L
        var microLamportsPerCu: Long? = null
        var cuLimit: Long? = null
        for (ix in p.ixs) {
            if (ix.prog != cbIdx) continue
            when {
                // Tag 3 plus a u64 LE price in micro-lamports per compute unit makes 9 bytes. If
                // several are present, the last of each kind wins.
                ix.data.size == 9 && ix.data[0].toInt() == 3 -> microLamportsPerCu = readU64Le(ix.data, 1)
                ix.data.size == 5 && ix.data[0].toInt() == 2 -> cuLimit = readU32Le(ix.data, 1)
            }
        }
        return FeeMath.priorityFeeLamports(microLamportsPerCu, cuLimit)
    }

    /**
     * Number of flat fee instructions (SystemTransfer of exactly 195,000 lamports from the fee
     * payer to the fee recipient) present in an assembled swap tx.
     */
    fun countFlatFeeTransfers(p: Parsed, combinedKeys: List<String>): Int {
        var n = 0
        for (ix in p.ixs) {
            if (ix.accs.size != 2) continue
            val prog = combinedKeys.getOrNull(ix.prog) ?: continue
            if (prog != LegacyTx.SYSTEM_PROGRAM) continue
            if (ix.data.size != 12) continue
            if (readU32Le(ix.data, 0) != 2L) continue
            if (readU64Le(ix.data, 4) != FeeMath.FEE_FLAT_LAMPORTS) continue
            // Only transfers from account 0, the fee payer, to the fee recipient with exactly
            // 195,000 lamports are counted.
            if (ix.accs[0] != 0) continue
            if (combinedKeys.getOrNull(ix.accs[1]) != FeeMath.FEE_WALLET) continue
            n++
        }
        return n
    }

    /**
     * Number of Super Fast remainder instructions (SystemTransfer of exactly [remainderLamports]
     * from the fee payer to the fee recipient) present in an assembled swap tx, as appended by
     * [appendSuperFastRemainder].
     */
    fun countSuperFastRemainderTransfers(p: Parsed, combinedKeys: List<String>, remainderLamports: Long): Int {
        var n = 0
        for (ix in p.ixs) {
            if (ix.accs.size != 2) continue
            val prog = combinedKeys.getOrNull(ix.prog) ?: continue
            if (prog != LegacyTx.SYSTEM_PROGRAM) continue
            if (ix.data.size != 12) continue
            if (readU32Le(ix.data, 0) != 2L) continue
            if (readU64Le(ix.data, 4) != remainderLamports) continue
            if (ix.accs[0] != 0) continue
            if (combinedKeys.getOrNull(ix.accs[1]) != FeeMath.FEE_WALLET) continue
            n++
        }
        return n
    }

    // ── sign / re-serialize ────────────────────────────────────────────────
    fun sign(txB64: String, privSeed: ByteArray, expectedPub: ByteArray): String {
        val p = parse(txB64)
        // Refuses unless slot 0, the fee payer, belongs to the given key.
        require(p.keyBytes.isNotEmpty() && p.keyBytes[0].contentEquals(expectedPub)) {
            "The wallet key does not match this transaction's fee payer. Nothing was signed."
        }
        val msg = buildMessage(p)
        // Signs the message bytes only; the signature area is not part of what is signed.
        val sig = SolanaTx.sign(msg, privSeed)
        // Assemble: [sigCount][sigs][msg]; the fee payer's signature goes in the first slot.
        val out = assembleTxBytes(p)
        val sigLen = compactU16Bytes(p.sigCount)
        // Only the first slot, right after the length prefix, is filled. Other signer slots stay
        // zeroed.
        sig.copyInto(out, sigLen.size)
        return Base64.getEncoder().encodeToString(out)
    }

    // ── little-endian integer helpers ──────────────────────────────────────
    private fun readU32Le(buf: ByteArray, off: Int): Long {
        var v = 0L
        for (i in 0 until 4) v = v or ((buf[off + i].toLong() and 0xFFL) shl (i * 8))
        return v
    }
    private fun readU64Le(buf: ByteArray, off: Int): Long {
        var v = 0L
        for (i in 0 until 8) v = v or ((buf[off + i].toLong() and 0xFFL) shl (i * 8))
        return v
    }
    private fun writeU32Le(buf: ByteArray, off: Int, v: Long) {
        for (i in 0 until 4) buf[off + i] = ((v ushr (i * 8)) and 0xFFL).toByte()
    }
}
