package com.ixnenix.firebutton.chain

import com.ixnenix.firebutton.crypto.Base58
import java.security.MessageDigest
import org.bouncycastle.math.ec.rfc8032.Ed25519

/** Program derived addresses: the associated token account of an owner and a mint. */
object Pda {
    /** find-program-address of [owner, tokenProgram, mint] under the Associated Token Account program. */
    fun associatedTokenAddress(owner: String, mint: String, tokenProgram: String): String =
        Base58.encode(findProgramAddress(
            listOf(Base58.decode(owner), Base58.decode(tokenProgram), Base58.decode(mint)),
            Base58.decode(LegacyTx.ASSOCIATED_TOKEN_PROGRAM),
        ))

    /** Bump seeds from 255 down: the first hash that is not an Ed25519 point is the address. */
    private fun findProgramAddress(seeds: List<ByteArray>, programId: ByteArray): ByteArray {
        for (bump in 255 downTo 0) {
            val sha = MessageDigest.getInstance("SHA-256")
            seeds.forEach { sha.update(it) }
            sha.update(bump.toByte())
            sha.update(programId)
            sha.update("ProgramDerivedAddress".toByteArray(Charsets.US_ASCII))
            val hash = sha.digest()
            if (!Ed25519.validatePublicKeyPartial(hash, 0)) return hash
        }
        throw IllegalStateException("No program address found for these seeds")
    }
}
