package com.ixnenix.firebutton.chain

import com.ixnenix.firebutton.crypto.Base58
import java.math.BigInteger

/** Legacy (unversioned) Solana messages: the instructions of a token send and their compilation. */
object LegacyTx {
    const val SYSTEM_PROGRAM = "11111111111111111111111111111111"
    const val ASSOCIATED_TOKEN_PROGRAM = "ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL"

    class AccountMeta(val pubkey: ByteArray, val isSigner: Boolean, val isWritable: Boolean)
    class Instruction(val programId: ByteArray, val accounts: List<AccountMeta>, val data: ByteArray)

    /** Associated Token Account program CreateIdempotent (data [1]): no error when the account exists. */
    fun createAtaIdempotentInstruction(
        payer: ByteArray, ata: ByteArray, owner: ByteArray, mint: ByteArray, tokenProgram: ByteArray,
    ) = Instruction(
        Base58.decode(ASSOCIATED_TOKEN_PROGRAM),
        listOf(
            AccountMeta(payer, isSigner = true, isWritable = true),
            AccountMeta(ata, isSigner = false, isWritable = true),
            AccountMeta(owner, isSigner = false, isWritable = false),
            AccountMeta(mint, isSigner = false, isWritable = false),
            AccountMeta(Base58.decode(SYSTEM_PROGRAM), isSigner = false, isWritable = false),
            AccountMeta(tokenProgram, isSigner = false, isWritable = false),
        ),
        byteArrayOf(1),
    )

    /** SPL Token Transfer: tag 3, then the raw amount as u64 little-endian. */
    fun splTransferInstruction(
        source: ByteArray, dest: ByteArray, authority: ByteArray, amount: BigInteger, tokenProgram: ByteArray,
    ): Instruction {
        require(amount.signum() >= 0 && amount.bitLength() <= 64) { "Token amount out of range" }
        val data = ByteArray(9)
        data[0] = 3
        val v = amount.toLong()
        for (i in 0 until 8) data[1 + i] = ((v ushr (i * 8)) and 0xFFL).toByte()
        return Instruction(
            tokenProgram,
            listOf(
                AccountMeta(source, isSigner = false, isWritable = true),
                AccountMeta(dest, isSigner = false, isWritable = true),
                AccountMeta(authority, isSigner = true, isWritable = false),
            ),
            data,
        )
    }

    /**
     * Message bytes: header [signatures, read-only signed, read-only unsigned], the account keys
     * (fee payer first, then signer-writable, signer-readonly, writable, readonly), the blockhash
     * and the instructions by account index.
     */
    fun compileMessage(feePayer: ByteArray, instructions: List<Instruction>, blockhash: ByteArray): ByteArray {
        class Key(val bytes: ByteArray, var signer: Boolean, var writable: Boolean)
        val keys = mutableListOf(Key(feePayer, signer = true, writable = true))
        fun add(pubkey: ByteArray, signer: Boolean, writable: Boolean) {
            val k = keys.firstOrNull { it.bytes.contentEquals(pubkey) }
                ?: Key(pubkey, false, false).also { keys.add(it) }
            k.signer = k.signer || signer
            k.writable = k.writable || writable
        }
        for (ix in instructions) {
            ix.accounts.forEach { add(it.pubkey, it.isSigner, it.isWritable) }
            add(ix.programId, signer = false, writable = false)
        }
        // sortedBy is stable: first-seen order holds within each group, and the payer stays first.
        val ordered = keys.sortedBy { (if (it.signer) 0 else 2) + (if (it.writable) 0 else 1) }
        fun index(pubkey: ByteArray) = ordered.indexOfFirst { it.bytes.contentEquals(pubkey) }

        val out = java.io.ByteArrayOutputStream()
        out.write(ordered.count { it.signer })
        out.write(ordered.count { it.signer && !it.writable })
        out.write(ordered.count { !it.signer && !it.writable })
        out.write(VersionedTx.compactU16Bytes(ordered.size))
        ordered.forEach { out.write(it.bytes) }
        out.write(blockhash)
        out.write(VersionedTx.compactU16Bytes(instructions.size))
        for (ix in instructions) {
            out.write(index(ix.programId))
            out.write(VersionedTx.compactU16Bytes(ix.accounts.size))
            ix.accounts.forEach { out.write(index(it.pubkey)) }
            out.write(VersionedTx.compactU16Bytes(ix.data.size))
            out.write(ix.data)
        }
        return out.toByteArray()
    }
}
