/*
 * Checks the exact layout of the messages the app builds, without any network. Each message is
 * signed with a fixed key and the signature is verified against its public key. It is then parsed
 * back with VersionedTx.parse so its header, account keys and instructions can be compared.
 * Associated token addresses are compared with known ones under both token programs.
 */
package com.ixnenix.firebutton.chain

import com.ixnenix.firebutton.crypto.Base58
import java.math.BigInteger
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TxLayoutTest {
    /**
     * A fixed seed makes the key pair, and so every message, the same on each run.
     */
    private val seed = ByteArray(32) { 3 }
    private val pub = Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded
    private val blockhash = ByteArray(32) { 9 }
    private val to = "GmaDrppBC7P5ARKV8g3djiwP89vz1jLK23V2GBjuAEGB"
    private val usdc = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"
    private val feeWallet = "utJ3CPNT6zHiaQvr356vURiQVQ3GhobWUDbRMUybHww"

    private fun signedAndParsed(message: ByteArray): VersionedTx.Parsed {
        val wire = SolanaTx.encodeSignedTransaction(SolanaTx.sign(message, seed), message)
        val verifier = Ed25519Signer().apply { init(false, Ed25519PrivateKeyParameters(seed, 0).generatePublicKey()) }
        // The signed bytes start after the one-byte signature count and the 64-byte signature, so
        // verification covers exactly the message.
        verifier.update(wire, 65, wire.size - 65)
        assertTrue("signature verifies with the wallet's public key", verifier.verifySignature(wire.copyOfRange(1, 65)))
        return VersionedTx.parse(Base64.getEncoder().encodeToString(wire)).also { assertEquals(1, it.sigCount) }
    }

    @Test
    fun associatedTokenAddressesMatchKnownOnes() {
        assertEquals("EM1NUSKKTGhLP5HYzWra3oynDZGUu6Gu6yWzyr8dnsAL",
            Pda.associatedTokenAddress(feeWallet, usdc, SolanaRpc.TOKEN_PROGRAM))
        // Same owner and mint under the other program gives a different address.
        assertEquals("3RrWP9BTE4mQk3TisuftzHuFv4saMFHeeZ5HaS9vDudw",
            Pda.associatedTokenAddress(feeWallet, usdc, SolanaRpc.TOKEN_2022_PROGRAM))
    }

    @Test
    fun solTransferIsOneSignedSystemTransfer() {
        val p = signedAndParsed(SolanaTx.buildTransferMessage(pub, to, 250_000_000L, blockhash).messageBytes)
        // One signer, no read-only signers, and one read-only unsigned account, the system
        // program.
        assertEquals(listOf(1, 0, 1), p.header.toList())
        assertEquals(listOf(Base58.encode(pub), to, LegacyTx.SYSTEM_PROGRAM), p.keys)
        assertArrayEquals(blockhash, p.blockhash)
        val ix = p.ixs.single()
        // Program index 2 is the system program; accounts 0 and 1 are the payer and the recipient.
        assertEquals(listOf(2, 0, 1), listOf(ix.prog) + ix.accs)
        assertArrayEquals(VersionedTx.systemTransferData(250_000_000L), ix.data)
    }

    @Test
    fun tokenSendCreatesTheRecipientAccountThenTransfers() {
        val owner = Base58.encode(pub)
        val program = Base58.decode(SolanaRpc.TOKEN_PROGRAM)
        val source = Pda.associatedTokenAddress(owner, usdc, SolanaRpc.TOKEN_PROGRAM)
        val dest = Pda.associatedTokenAddress(to, usdc, SolanaRpc.TOKEN_PROGRAM)
        val message = LegacyTx.compileMessage(pub, listOf(
            LegacyTx.createAtaIdempotentInstruction(pub, Base58.decode(dest), Base58.decode(to), Base58.decode(usdc), program),
            LegacyTx.splTransferInstruction(Base58.decode(source), Base58.decode(dest), pub, BigInteger("1500000"), program),
        ), blockhash)
        val p = signedAndParsed(message)
        // payer, then the writable accounts, then the read-only ones
        assertEquals(listOf(1, 0, 5), p.header.toList())
        // The writable keys are the payer, then the recipient's token account, then the sender's.
        assertEquals(listOf(owner, dest, source), p.keys.take(3))
        val (create, transfer) = p.ixs
        assertEquals(LegacyTx.ASSOCIATED_TOKEN_PROGRAM, p.keys[create.prog])
        assertEquals(listOf(owner, dest, to, usdc, LegacyTx.SYSTEM_PROGRAM, SolanaRpc.TOKEN_PROGRAM), create.accs.map { p.keys[it] })
        assertArrayEquals(byteArrayOf(1), create.data)
        assertEquals(SolanaRpc.TOKEN_PROGRAM, p.keys[transfer.prog])
        assertEquals(listOf(source, dest, owner), transfer.accs.map { p.keys[it] })
        assertArrayEquals(byteArrayOf(3, 0x60, -29, 0x16, 0, 0, 0, 0, 0), transfer.data)
    }
}
