package com.ixnenix.firebutton

import android.app.Activity
import com.ixnenix.firebutton.chain.Pda
import com.ixnenix.firebutton.chain.SolanaRpc
import com.ixnenix.firebutton.overlay.TradeConfirmActivity
import com.ixnenix.firebutton.start.Phone
import com.ixnenix.firebutton.trade.FeeMath
import com.ixnenix.firebutton.trade.Swaps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Send, swap and widget buys through the app's pages, signed with the biometric, read back from the node's ledger. */
@RunWith(RobolectricTestRunner::class)
class TradeFlowTest : WithStandIns() {
    /**
     * ME must be the seeded wallet that open() imports, since balances are read for it. The mints
     * are the tokens the tests buy, block or fail to quote.
     */
    private companion object {
        const val ME = "DkTt7HosXWRdkJNTg7s4562Hf4RuBhsQkr1k3xsmz61o"
        const val TO = "DMk2yT8RCLZCkrnZPYRU8JG84HyoXrdFDCD6ZGXepkiT"
        const val FEE = FeeMath.FEE_WALLET
        const val EMBR = "6kp3pw5pM64q2qPCCHbAt5zeboHdMc2qwY8ZZNdXxMoG"
        const val RUGI = "HQtj6HURCBu3suMXK5sU7RQx5mDdXqxfEnWkhaWHYgbV"
        const val GHOST = "2jo2N4vL7uHXjpmPTCPiQPSJ2YanaXdEcBNwayT7ZAR2"
        const val PYRO = "8npaVMTff1HnorJBnfq5SzpQ8NugrgFxn9A5Qrbr1Ey1"
    }

    private lateinit var main: MainActivity
    private val chain get() = stub.chain

    /** Imports the seeded wallet as a person would and opens [page] ("Send" or "Swap") from home. */
    private fun open(page: String) {
        Phone.setUp()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (step in listOf("Continue to wallet setup", "Import a wallet", "I understand", "Continue to import")) tap(main, step)
        type("Recovery phrase or private key", chain.seed.getJSONObject("wallet").getString("secretKey"))
        tap(main, "Import")
        Phone.approveBiometric()
        tap(main, "Done — open my wallet")
        tap(main, page)
        see(main, "[choice] SOL")
    }

    private fun tap(a: Activity, text: String) = Phone.tap(a.window.decorView, text)

    private fun type(hint: String, text: String) = Phone.type(main.window.decorView, hint, text)

    private fun see(a: Activity, text: String) =
        assertTrue("\"$text\" not shown:\n${Phone.screen(a)}", Phone.waitFor { Phone.screen(a).contains(text) })

    /** Fills [field] with [value], taps [button] and expects [message]. */
    private fun tries(field: String, value: String, button: String, message: String) {
        type(field, value)
        tap(main, button)
        see(main, message)
    }

    /** The confirm screen the app (or the widget's [intent]) started. */
    private fun confirm(intent: android.content.Intent? = null): TradeConfirmActivity {
        // Either a widget intent was passed in, or the page must have started an activity.
        // nextStartedActivity pops that activity, so each started screen is used only once.
        assertTrue(Phone.waitFor { intent != null || shadowOf(main).peekNextStartedActivity() != null })
        return Robolectric.buildActivity(TradeConfirmActivity::class.java, intent ?: shadowOf(main).nextStartedActivity).setup().get()
    }

    /** Fingerprint-confirms on [c]; returns the status once it shows "Completed" with a signature. */
    private fun sign(c: Activity): String {
        tap(c, "Confirm with fingerprint")
        Phone.approveBiometric()
        see(c, "Completed")
        return Phone.screen(c).also { assertTrue(it, Regex("Signature: [1-9A-HJ-NP-Za-km-z]{80,90}").containsMatchIn(it)) }
    }

    /**
     * Builds the intent for a buy directly, skipping the panel. lamports / 1e9 turns 100,000,000
     * into 0.1, and slippage is 50 basis points.
     */
    private fun buy(mint: String, symbol: String, lamports: Long, superFast: Boolean = false) = confirm(TradeConfirmActivity.swapIntent(
        Phone.app, Swaps.NATIVE_SOL, mint, "$lamports", lamports / 1e9, "SOL", symbol, 6, isBuy = true, slippageBps = 50, superFast = superFast,
    ))

    @Test
    fun sendSol() {
        open("Send")
        tries("Recipient address", "3yZe7d", "Review send", "That recipient address doesn't look right.")
        type("Recipient address", TO)
        tries("Amount", "0", "Review send", "Enter an amount above zero.")
        tries("Amount", "5.1", "Review send", "That's more SOL than the wallet holds.")
        type("Amount", "0.25")
        val (me, to) = listOf(chain.lamports(ME), chain.lamports(TO))
        tap(main, "Review send")
        val c = confirm()
        see(c, "Send 0.25 SOL to $TO")
        sign(c)
        // The sender loses 0.25 SOL (250,000,000 lamports) plus a 5,000-lamport fee, and the
        // recipient gains exactly the 0.25 SOL.
        assertEquals(listOf(me - 250_000_000 - 5_000, to + 250_000_000), listOf(chain.lamports(ME), chain.lamports(TO)))
    }

    @Test
    fun sendToken() {
        open("Send")
        // Picks the second entry in the token chooser, which the next line expects to be EMBR.
        Phone.choose(main.window.decorView, 1)
        see(main, "[choice] EMBR")
        type("Recipient address", TO)
        type("Amount", "1234.5")
        val ata = Pda.associatedTokenAddress(TO, EMBR, SolanaRpc.TOKEN_PROGRAM) // the recipient's EMBR account, not there yet
        fun state() = listOf(chain.lamports(ME), chain.lamports(ata), chain.tokenBalance(ME, EMBR), chain.tokenBalance(TO, EMBR))
        val (me, rent, mine, theirs) = state()
        assertEquals(0L, rent)
        tap(main, "Review send")
        val c = confirm()
        see(c, "Send 1234.5 EMBR to $TO")
        sign(c)
        // At 6 decimals, 1234.5 EMBR is 1,234,500,000 raw units. The sender also pays the
        // 5,000-lamport fee and 2,039,280 lamports of rent, which lands on the newly created
        // recipient account.
        assertEquals(listOf(me - 5_000 - 2_039_280, 2_039_280L, mine - 1_234_500_000, theirs + 1_234_500_000), state())
    }

    private fun ledger(mint: String) = listOf(chain.lamports(ME), chain.lamports(FEE), chain.tokenBalance(ME, mint), chain.tokenBalance(FEE, mint))

    /** [pay] spends 0.1 SOL on [mint]: the wallet gets [out], the fee wallet the [cut], 195000 lamports and the [remainder]. */
    private fun paysTenthOfASol(mint: String, out: Long, cut: Long, remainder: Long = 0, pay: () -> Unit) {
        // Uses the mint's own token program, because the same owner and mint give a different
        // account address under each program.
        val feeAta = Pda.associatedTokenAddress(FEE, mint, chain.tokens.getValue(mint).program)
        // Read before pay(), so whichever test first swaps into a mint is the one expected to pay
        // this rent, whatever order the tests run in.
        val rent = if (chain.lamports(feeAta) == 0L) 2_039_280 else 0 // the fee wallet's token account, made by the swap
        val (me, fee, got, cutBefore) = ledger(mint)
        pay()
        // The wallet pays the 100,000,000 lamports swapped, a 5,000 signature fee, a 2,000
        // priority fee, 195,000 to the fee wallet, and any remainder and rent. For EMBR,
        // 1,199,760,000 out plus the 240,000 cut is 1,200,000,000 raw, and the cut is 0.02% of
        // that, which is the tier the confirm screen names.
        assertEquals(listOf(me - 100_000_000 - 5_000 - 2_000 - 195_000 - remainder - rent, fee + 195_000 + remainder, got + out, cutBefore + cut), ledger(mint))
    }

    /** Pays 0.1 SOL ($15) on the Swap page for the token [pick] chooses; the confirm screen shows [received]. */
    private fun swap(mint: String, received: String, out: Long, cut: Long, pick: () -> Unit) {
        open("Swap")
        tries("Amount", "0.1", "Review swap", "Pick the token you want to receive first.")
        // pick() runs before paysTenthOfASol reads the ledger, so anything it does, such as the
        // unsigned RUGI review, falls outside the checked deltas.
        pick()
        tries("Amount", "5.1", "Review swap", "That's more than the wallet holds.")
        type("Amount", "0.1")
        paysTenthOfASol(mint, out, cut) {
            tap(main, "Review swap")
            val c = confirm()
            see(c, "You receive: ≈ $received")
            see(c, "Swap value: ≈ \$15.00 — fee tier 0.02% tier (under \$200)")
            assertTrue(sign(c).contains("Priority fee: 0.000002 SOL"))
        }
    }

    @Test
    fun swapForASearchedToken() = swap(EMBR, "1199.76 EMBR", 1_199_760_000, 240_000) {
        tries("Token name, ticker, or contract address", "ember", "Search", "EMBR — Ember")
        tap(main, "EMBR — Ember")
        see(main, "You receive: EMBR — Ember")
    }

    private fun paste(mint: String) = tries("Token name, ticker, or contract address", mint, "Search", "Using the pasted contract address.")

    @Test
    fun swapForAPastedContractAddress() = swap(PYRO, "14.702941 PYRO", 14_702_941, 2_941) {
        paste(RUGI) // 9 decimals: quoted in its own units
        type("Amount", "0.1")
        tap(main, "Review swap")
        // confirm() pops this RUGI screen, so the later confirm() in swap() gets the PYRO one.
        see(confirm(), "You receive: ≈ 37492.5 RUGI")
        paste(PYRO)
    }

    @Test
    fun widgetBuyBlocksRugiAndBuysEmbrSuperFast() {
        open("Swap")
        val rugi = buy(RUGI, "RUGI", 100_000_000)
        see(rugi, "Buy blocked — Mint authority")
        assertFalse(Phone.find(rugi.window.decorView, "Confirm with fingerprint").isEnabled)

        // Super Fast sends another 2,498,000 lamports to the fee wallet, which the status shows as
        // 0.002498 SOL.
        paysTenthOfASol(EMBR, 1_199_760_000, 240_000, remainder = 2_498_000) {
            val embr = buy(EMBR, "EMBR", 100_000_000, superFast = true)
            see(embr, "Analyzer: FIRE")
            see(embr, "You receive: ≈ 1199.76 EMBR")
            val status = sign(embr)
            assertTrue(status, status.contains("Priority fee spent: 0.000002 SOL · Super Fast remainder to Fire Button: 0.002498 SOL"))
        }
    }

    @Test
    fun ghostHasNoQuoteAndNothingIsSigned() {
        open("Swap")
        // Both the Swap page and a direct widget intent must fail to quote GHOST and leave this
        // ledger snapshot unchanged.
        val before = ledger(GHOST)
        paste(GHOST)
        tries("Amount", "0.1", "Review swap", "No quote — ")
        val c = buy(GHOST, "GHOST", 100_000_000)
        see(c, "No quote right now: ")
        assertFalse(Phone.find(c.window.decorView, "Confirm with fingerprint").isEnabled)
        assertEquals(before, ledger(GHOST))
    }
}
