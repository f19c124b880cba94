package com.ixnenix.firebutton.chain

import com.ixnenix.firebutton.crypto.Base58
import com.ixnenix.firebutton.crypto.SolanaKeys
import com.ixnenix.firebutton.WithStandIns
import com.ixnenix.firebutton.trade.JupiterClient
import com.ixnenix.firebutton.trade.TradeEngine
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
        val rpc = SolanaRpc("https://api.mainnet-beta.solana.com")
        val fromBefore = chain.lamports(from)
        val toBefore = chain.lamports(to)

        TradeEngine(rpc, JupiterClient()).executeSendSol(
            SolanaKeys.rawSeedFromPrivateKeyText(wallet.getString("secretKey")), Base58.decode(from), to, 12_345_678L,
        )

        assertEquals(fromBefore - 12_345_678L - 5_000L, chain.lamports(from))
        assertEquals(toBefore + 12_345_678L, chain.lamports(to))
        assertEquals(chain.lamports(from), rpc.getBalanceLamports(from))
    }
}
