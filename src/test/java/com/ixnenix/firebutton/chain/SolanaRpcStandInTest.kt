package com.ixnenix.firebutton.chain

import com.ixnenix.firebutton.crypto.Base58
import com.ixnenix.firebutton.crypto.SolanaKeys
import com.ixnenix.firebutton.WithStandIns
import com.ixnenix.firebutton.trade.JupiterClient
import com.ixnenix.firebutton.trade.TradeEngine
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own RPC client and send path against the node stand-in's ledger. */
@RunWith(RobolectricTestRunner::class)
class SolanaRpcStandInTest : WithStandIns() {
    @Test fun sendSolMovesLamportsAndTheBalanceReadsBack() = runBlocking {
        val chain = stub.chain
        val wallet = chain.seed.getJSONObject("wallet")
        val from = wallet.getString("address")
        val to = chain.seed.getString("recipient")
        val rpc = SolanaRpc(SolanaRpc.DEFAULT_RPC_URL)
        val fromBefore = chain.lamports(from)
        val toBefore = chain.lamports(to)

        TradeEngine(rpc, JupiterClient()).executeSendSol(
            SolanaKeys.rawSeedFromPrivateKeyText(wallet.getString("secretKey")), Base58.decode(from), to, 12_345_678L,
        )

        // The sender loses the amount plus the 5,000-lamport fee; the recipient gains exactly the
        // amount.
        assertEquals(fromBefore - 12_345_678L - 5_000L, chain.lamports(from))
        assertEquals(toBefore + 12_345_678L, chain.lamports(to))
        // The client's balance read must agree with the ledger's own figure.
        assertEquals(chain.lamports(from), rpc.getBalanceLamports(from))
    }

    @Test fun swapFeeTransferRunsWhenTheSystemProgramIsOnlyInALookupTable() = runBlocking {
        val wallet = stub.chain.seed.getJSONObject("wallet").getString("address")
        val embr = "6kp3pw5pM64q2qPCCHbAt5zeboHdMc2qwY8ZZNdXxMoG"
        val ata = Pda.associatedTokenAddress(wallet, embr, SolanaRpc.TOKEN_PROGRAM)
        // v0: wallet, its EMBR account, the ATA program; a CreateIdempotent whose mint, system and token
        // program come from the seed's lookup table (system, token program, EMBR).
        val message = byteArrayOf(0x80.toByte(), 1, 0, 1, 3) +
            listOf(wallet, ata, LegacyTx.ASSOCIATED_TOKEN_PROGRAM, stub.chain.newBlockhash().first).flatMap { Base58.decode(it).toList() } +
            byteArrayOf(1, 2, 6, 0, 1, 0, 5, 3, 4, 1, 1, 1) + Base58.decode("7W2miGZrcggq8y2SEo33xUi7ArzoUeot1cn12fwDTbs3") + byteArrayOf(0, 3, 0, 1, 2)
        val rpc = SolanaRpc(SolanaRpc.DEFAULT_RPC_URL)
        // The message is wrapped as a transaction with one signature slot of 64 zero bytes, then
        // Base64-encoded as a swap would arrive.
        val assembled = VersionedTx.assembleSwapWithFee(rpc, Base64.getEncoder().encodeToString(byteArrayOf(1) + ByteArray(64) + message),
            VersionedTx.FeeInfo(null, false, null, null))

        // No simulation error means the assembled fee transfer runs even though the system program
        // is reachable only through the lookup table.
        assertEquals(null, rpc.simulateTransaction(assembled.b64).err)
    }
}
