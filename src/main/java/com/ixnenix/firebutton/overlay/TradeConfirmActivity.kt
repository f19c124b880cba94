/*
 * Shows a full-screen confirmation for a swap, a SOL send or a token send, driven only by Intent
 * extras that the companion's factory methods set. onCreate builds a title, a summary, a status
 * line and Confirm/Cancel buttons. For swaps it then runs prepareSwap, which keeps Confirm
 * disabled until a USD price, a fee tier and a live quote all succeed, plus the analyzer check for
 * buys. Confirm opens a biometric prompt holding a vault decrypt cipher, and the unlocked cipher
 * goes to executeWithSeed, which derives the keypair and calls the TradeEngine for that kind.
 * Coroutines run on a main-dispatcher scope cancelled in onDestroy.
 */
package com.ixnenix.firebutton.overlay

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.ixnenix.firebutton.chain.SolanaRpc
import com.ixnenix.firebutton.crypto.SeedVault
import com.ixnenix.firebutton.crypto.SolanaKeys
import com.ixnenix.firebutton.trade.Analyzer
import com.ixnenix.firebutton.trade.FeeMath
import com.ixnenix.firebutton.trade.JupiterClient
import com.ixnenix.firebutton.trade.MarketData
import com.ixnenix.firebutton.trade.TradeEngine
import com.ixnenix.firebutton.ui.Biometrics
import com.ixnenix.firebutton.ui.FbUi
import com.ixnenix.firebutton.ui.fmtUsd
import com.ixnenix.firebutton.ui.rawToUi

import java.math.BigInteger

import javax.crypto.Cipher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Confirmation for an on-chain action (Swap / Buy / Send).
 *
 * Confirm requires the device fingerprint or face (a fresh decrypt cipher is
 * handed to the prompt). Only then is the seed loaded, the key derived, and the
 * action run; the seed buffers are zeroed in a finally path no matter what happens.
 */
class TradeConfirmActivity : FragmentActivity() {

    /**
     * Extra keys shared by the factory methods and the readers below; onCreate closes the screen
     * when EXTRA_KIND is absent.
     */
    companion object {
        /**
         * Any other kind string gets the generic "Confirm" title and an empty summary.
         */
        const val EXTRA_KIND = "kind" // SWAP | SEND_SOL | SEND_TOKEN
        const val KIND_SWAP = "SWAP"
        const val KIND_SEND_SOL = "SEND_SOL"
        const val KIND_SEND_TOKEN = "SEND_TOKEN"

        const val EXTRA_INPUT_MINT = "input_mint"
        const val EXTRA_OUTPUT_MINT = "output_mint"
        /**
         * Kept as a string. It is passed unchanged to the quote and swap calls, and parsed with
         * BigInteger only for token sends.
         */
        const val EXTRA_AMOUNT_RAW = "amount_raw"
        const val EXTRA_AMOUNT_UI = "amount_ui" // swap input, human units
        const val EXTRA_AMOUNT_TEXT = "amount_text" // send: what the user typed
        const val EXTRA_INPUT_SYMBOL = "input_symbol"
        const val EXTRA_OUTPUT_SYMBOL = "output_symbol"
        const val EXTRA_OUTPUT_DECIMALS = "output_decimals"
        const val EXTRA_IS_BUY = "is_buy" // run the analyzer hard block
        /**
         * Read back with FeeMath.DEFAULT_SLIPPAGE_BPS as the default when absent.
         */
        const val EXTRA_SLIPPAGE_BPS = "slippage_bps"
        const val EXTRA_SUPER_FAST = "super_fast" // prioritized confirmation
        const val EXTRA_TO = "to"
        const val EXTRA_MINT = "mint"
        /**
         * Read back with 0L as the default when absent.
         */
        const val EXTRA_LAMPORTS = "lamports"

        /**
         * Every factory adds FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is
         * started from a non-activity Context.
         */
        fun swapIntent(
            context: Context,
            inputMint: String,
            outputMint: String,
            amountRaw: String,
            amountUi: Double,
            inputSymbol: String,
            outputSymbol: String,
            outputDecimals: Int,
            isBuy: Boolean,
            slippageBps: Int,
            superFast: Boolean = false,
        ): Intent = Intent(context, TradeConfirmActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(EXTRA_KIND, KIND_SWAP)
            putExtra(EXTRA_INPUT_MINT, inputMint)
            putExtra(EXTRA_OUTPUT_MINT, outputMint)
            putExtra(EXTRA_AMOUNT_RAW, amountRaw)
            putExtra(EXTRA_AMOUNT_UI, amountUi)
            putExtra(EXTRA_INPUT_SYMBOL, inputSymbol)
            putExtra(EXTRA_OUTPUT_SYMBOL, outputSymbol)
            putExtra(EXTRA_OUTPUT_DECIMALS, outputDecimals)
            putExtra(EXTRA_IS_BUY, isBuy)
            putExtra(EXTRA_SLIPPAGE_BPS, slippageBps)
            putExtra(EXTRA_SUPER_FAST, superFast)
        }

        /**
         * amountText is only shown in the summary; the lamports value is what executeSendSol
         * receives.
         */
        fun sendSolIntent(
            context: Context,
            to: String,
            lamports: Long,
            amountText: String,
        ): Intent = Intent(context, TradeConfirmActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(EXTRA_KIND, KIND_SEND_SOL)
            putExtra(EXTRA_TO, to)
            putExtra(EXTRA_LAMPORTS, lamports)
            putExtra(EXTRA_AMOUNT_TEXT, amountText)
        }

        /**
         * amountRaw must be a decimal integer string. A non-numeric value makes BigInteger throw
         * at execution, which the catch in executeWithSeed reports as "Not completed".
         */
        fun sendTokenIntent(
            context: Context,
            mint: String,
            to: String,
            amountRaw: String,
            amountText: String,
        ): Intent = Intent(context, TradeConfirmActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(EXTRA_KIND, KIND_SEND_TOKEN)
            putExtra(EXTRA_MINT, mint)
            putExtra(EXTRA_TO, to)
            putExtra(EXTRA_AMOUNT_RAW, amountRaw)
            putExtra(EXTRA_AMOUNT_TEXT, amountText)
        }
    }

    /**
     * Both are assigned in onCreate before prepareSwap or any click can read them; the
     * early-finish path never touches them.
     */
    private lateinit var statusView: TextView
    private lateinit var confirmButton: Button

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later ones, and the Main
     * dispatcher lets coroutine bodies set view text directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Lazy, so the vault, RPC client, market data and engine are built only on first use. For
     * example, the market client is created only for swaps.
     */
    private val vault by lazy { SeedVault(applicationContext) }
    private val rpc by lazy { SolanaRpc(SolanaRpc.DEFAULT_RPC_URL) }
    private val market by lazy { MarketData() }
    /**
     * The engine shares the rpc instance, while prepareSwap builds its own separate JupiterClient
     * for the preview quote.
     */
    private val engine by lazy { TradeEngine(rpc, JupiterClient()) }

    /**
     * Set when execution starts and cleared in finally; onConfirm ignores taps while it is set, so
     * a second prompt cannot start a parallel run.
     */
    private var executing = false

    override fun onDestroy() {
        // Cancels any running preview or execution when the screen goes away; a cancelled
        // execution still runs its finally block.
        scope.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val kind = intent.getStringExtra(EXTRA_KIND)
        if (kind == null) {
            finish()
            return
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(FbUi.BG)
            setPadding(
                FbUi.dp(this@TradeConfirmActivity, 20), FbUi.dp(this@TradeConfirmActivity, 24),
                FbUi.dp(this@TradeConfirmActivity, 20), FbUi.dp(this@TradeConfirmActivity, 20),
            )
        }
        val scroll = ScrollView(this).apply { addView(root) }
        // The ScrollView wrapper lets the long swap summary, which grows once the quote lines are
        // added, scroll on small screens.
        setContentView(scroll)

        root.addView(FbUi.label(this, titleFor(kind), 22f, FbUi.TEXT, true))
        val summary = FbUi.label(this, summaryFor(kind), 15f, FbUi.TEXT_DIM)
        summary.setPadding(0, FbUi.dp(this, 10), 0, 0)
        root.addView(summary)

        statusView = FbUi.label(this, "", 14f, FbUi.TEXT_DIM)
        statusView.setPadding(0, FbUi.dp(this, 14), 0, 0)
        root.addView(statusView)

        // The click handler captures kind, so onConfirm and executeWithSeed always act on the kind
        // read here.
        confirmButton = FbUi.button(this, "Confirm with fingerprint", FbUi.PURPLE) {
            onConfirm(kind)
        }
        root.addView(confirmButton, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = FbUi.dp(this@TradeConfirmActivity, 18) })

        root.addView(FbUi.button(this, "Cancel", FbUi.SURFACE_LIGHT) { finish() },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = FbUi.dp(this@TradeConfirmActivity, 10) },
        )

        // Only swaps get a preview step; for sends the Confirm button stays as FbUi.button created
        // it.
        if (kind == KIND_SWAP) prepareSwap(summary)
    }

    private fun titleFor(kind: String): String = when (kind) {
        // EXTRA_IS_BUY decides the title, so the same swap flow is labelled a buy or a swap.
        KIND_SWAP -> if (intent.getBooleanExtra(EXTRA_IS_BUY, false)) "Confirm buy" else "Confirm swap"
        KIND_SEND_SOL, KIND_SEND_TOKEN -> "Confirm send"
        else -> "Confirm"
    }

    private fun summaryFor(kind: String): String = when (kind) {
        KIND_SWAP -> {
            val inSym = intent.getStringExtra(EXTRA_INPUT_SYMBOL) ?: "?"
            val outSym = intent.getStringExtra(EXTRA_OUTPUT_SYMBOL) ?: "?"
            val amountUi = intent.getDoubleExtra(EXTRA_AMOUNT_UI, 0.0)
            val superFast = intent.getBooleanExtra(EXTRA_SUPER_FAST, false)
            // The "You receive: about to be quoted ($outSym)" text must match the search string in
            // prepareSwap exactly, or the quote replacement finds nothing and the placeholder
            // stays on screen.
            val base = "You pay: ${trim(amountUi)} $inSym\n" +
                "You receive: about to be quoted ($outSym)\n" +
                "Fire Button fee: a small percentage of the swap (0.02% under " +
                "$200, 0.03% at $200+) plus a flat 0.000195 SOL, collected in the " +
                "same transaction. Priority fee is capped at 0.01 SOL — a swap " +
                "that would exceed the cap is refused."
            // The Super Fast note is appended only when EXTRA_SUPER_FAST is true; the base text is
            // returned unchanged otherwise.
            if (superFast) {
                base + "\nSuper Fast is ON: up to 0.0025 SOL is set aside for " +
                    "priority fees so this buy lands faster. What the network " +
                    "needs is spent; the rest is the Fire Button fee."
            } else base
        }
        KIND_SEND_SOL -> {
            // Shows the amount as typed, not the lamports or raw amount that is actually sent.
            val text = intent.getStringExtra(EXTRA_AMOUNT_TEXT) ?: ""
            val to = intent.getStringExtra(EXTRA_TO) ?: ""
            "Send $text to $to"
        }
        KIND_SEND_TOKEN -> {
            val text = intent.getStringExtra(EXTRA_AMOUNT_TEXT) ?: ""
            val to = intent.getStringExtra(EXTRA_TO) ?: ""
            "Send $text to $to"
        }
        else -> ""
    }

    /** Before confirm: analyzer hard-block (buys), usd value + fee tier, live quote. */
    private fun prepareSwap(summary: TextView) {
        val isBuy = intent.getBooleanExtra(EXTRA_IS_BUY, false)
        // Missing mints or amount end the preview before the button is disabled or any network
        // call is made.
        val inputMint = intent.getStringExtra(EXTRA_INPUT_MINT) ?: return
        val outputMint = intent.getStringExtra(EXTRA_OUTPUT_MINT) ?: return
        val amountRaw = intent.getStringExtra(EXTRA_AMOUNT_RAW) ?: return
        val amountUi = intent.getDoubleExtra(EXTRA_AMOUNT_UI, 0.0)
        // Falls back to 6 decimals when none were passed; rawToUi uses this to scale
        // quote.outAmount.
        val outDecimals = intent.getIntExtra(EXTRA_OUTPUT_DECIMALS, 6)
        val outSym = intent.getStringExtra(EXTRA_OUTPUT_SYMBOL) ?: "tokens"
        val slippage = intent.getIntExtra(EXTRA_SLIPPAGE_BPS, FeeMath.DEFAULT_SLIPPAGE_BPS)

        // Every failure path below returns with the button still disabled, so Confirm becomes
        // usable only after a quote succeeds.
        FbUi.setButtonEnabled(confirmButton, false)
        statusView.text = "Reading the token and getting a fresh quote…"

        scope.launch {
            // Analyzer hard block applies to buys only.
            if (isBuy) {
                // Facts are fetched for the output mint, because the bought token is the one under
                // review.
                val facts = market.fetchFacts(outputMint)
                val report = Analyzer.analyze(facts)
                if (report.buyBlocked) {
                    statusView.text = "Buy blocked — " +
                        (report.blockReason ?: "this token failed a safety check")
                    statusView.setTextColor(FbUi.RED)
                    return@launch
                }
                // For buys this analyzer line stays as the final status; the "Ready" message below
                // is set only for non-buys.
                statusView.text = "Analyzer: ${report.rank.name} — no block on this buy."
            }

            val inputPrice = market.fetchPriceUsd(inputMint)
            // usd stays null when no price is found; for example, a price of 150.0 and amountUi
            // 2.0 give 300.0.
            val usd = inputPrice?.let { it * amountUi }
            val feeBps = FeeMath.feeBpsForUsd(usd)
            // A null fee tier from FeeMath ends the preview with Confirm still disabled.
            if (feeBps == null) {
                statusView.text = "The price of what you're paying with could not " +
                    "be read, so the fee cannot be priced. Swap refused — nothing will be signed."
                statusView.setTextColor(FbUi.RED)
                return@launch
            }

            try {
                // feeBps is part of the quote request, so the previewed output already reflects
                // the fee tier.
                val quote = JupiterClient().quote(
                    inputMint, outputMint, amountRaw, slippage, feeBps,
                )
                val outUi = rawToUi(quote.outAmount, outDecimals)
                // Edits the summary text in place, swapping the placeholder line for the quoted
                // amount, the USD value and the tier label.
                summary.text = summary.text.toString().replace(
                    "You receive: about to be quoted ($outSym)",
                    "You receive: ≈ ${trim(outUi)} $outSym (fresh quote; the final " +
                        "quote is taken again when you confirm)\n" +
                        "Swap value: ≈ ${fmtUsd(usd)} — fee tier ${FeeMath.tierLabel(usd)}",
                )
                if (!isBuy) statusView.text = "Ready when you are."
                FbUi.setButtonEnabled(confirmButton, true)
            } catch (e: Exception) {
                // Any exception from the quote, rawToUi or the text update lands here and leaves
                // Confirm disabled.
                statusView.text = "No quote right now: ${e.message ?: "network failure"}. " +
                    "Nothing will be signed."
                statusView.setTextColor(FbUi.RED)
            }
        }
    }

    private fun onConfirm(kind: String) {
        // Returns early while a run is in progress, so extra taps open no second prompt.
        if (executing) return
        // Without biometric support no cipher can be unlocked, so the flow stops here and shows
        // how to enable it. On prompt failure, only the message is shown and nothing runs.
        if (!Biometrics.canAuthenticateWithBiometrics(this)) {
            statusView.text = "Fingerprint or face sign-in is not available on this " +
                "device, so Fire Button cannot sign. Add one in system Settings."
            return
        }
        // The prompt unlocks a fresh decrypt cipher for the vault.
        Biometrics.authenticate(
            this,
            vault.newDecryptCipher(),
            "Confirm it's you",
            "Fire Button needs your fingerprint or face to sign",
            { authedCipher -> executeWithSeed(kind, authedCipher) },
            { msg -> statusView.text = msg },
        )
    }

    /**
     * Runs only after a successful prompt, using the unlocked cipher to decrypt the stored key
     * material.
     */
    private fun executeWithSeed(kind: String, cipher: Cipher) {
        executing = true
        // Confirm stays disabled for the whole run and is re-enabled on both the success and
        // failure paths.
        FbUi.setButtonEnabled(confirmButton, false)
        scope.launch {
            // Nullable so finally can zero whatever buffers were assigned before an exception.
            var material: ByteArray? = null
            var priv: ByteArray? = null
            try {
                material = vault.loadKeyMaterial(cipher)
                val (privSeed, pub) = SolanaKeys.keypairFromKeyMaterial(material)
                // priv points at the same array as privSeed, so zeroing priv in finally clears the
                // key the engine received.
                priv = privSeed
                statusView.text = "Working…"

                when (kind) {
                    KIND_SEND_SOL -> {
                        // A missing extra throws here, and the catch below reports it as not
                        // completed.
                        val to = intent.getStringExtra(EXTRA_TO)!!
                        val lamports = intent.getLongExtra(EXTRA_LAMPORTS, 0L)
                        val sig = engine.executeSendSol(privSeed, pub, to, lamports)
                        statusView.text = "Completed — send confirmed on-chain.\nSignature: $sig"
                        statusView.setTextColor(FbUi.GREEN)
                    }
                    KIND_SEND_TOKEN -> {
                        val mint = intent.getStringExtra(EXTRA_MINT)!!
                        val to = intent.getStringExtra(EXTRA_TO)!!
                        val raw = intent.getStringExtra(EXTRA_AMOUNT_RAW)!!
                        val sig = engine.executeSendToken(
                            privSeed, pub, mint, to, BigInteger(raw),
                        )
                        statusView.text = "Completed — send confirmed on-chain.\nSignature: $sig"
                        statusView.setTextColor(FbUi.GREEN)
                    }
                    KIND_SWAP -> {
                        val inputMint = intent.getStringExtra(EXTRA_INPUT_MINT)!!
                        val outputMint = intent.getStringExtra(EXTRA_OUTPUT_MINT)!!
                        val amountRaw = intent.getStringExtra(EXTRA_AMOUNT_RAW)!!
                        val amountUi = intent.getDoubleExtra(EXTRA_AMOUNT_UI, 0.0)
                        val slippage = intent.getIntExtra(EXTRA_SLIPPAGE_BPS, FeeMath.DEFAULT_SLIPPAGE_BPS)
                        // The price is fetched again at confirm time, so the USD value and fee
                        // tier can differ from the preview; a null usd is passed on to the engine
                        // as is.
                        val inputPrice = market.fetchPriceUsd(inputMint)
                        val usd = inputPrice?.let { it * amountUi }
                        val superFast = intent.getBooleanExtra(EXTRA_SUPER_FAST, false)

                        // The stage callback posts through runOnUiThread, so the engine can report
                        // progress from any thread.
                        val result = engine.executeSwap(
                            privSeed, pub, inputMint, outputMint,
                            amountRaw, slippage, usd, superFast,
                        ) { stage -> runOnUiThread { statusView.text = stage } }

                        // With Super Fast, the note splits the amount into the priority fee spent
                        // and the remainder that goes to the Fire Button fee; otherwise only the
                        // priority fee is shown.
                        val costNote = if (result.superFast) {
                            "\nPriority fee spent: ${fmtSolLamports(result.priorityFeeLamports)} SOL" +
                                " · Super Fast remainder to Fire Button: " +
                                "${fmtSolLamports(result.superFastRemainderLamports)} SOL"
                        } else {
                            "\nPriority fee: ${fmtSolLamports(result.priorityFeeLamports)} SOL"
                        }
                        statusView.text = "Completed — swap confirmed on-chain.\n" +
                            "Signature: ${result.signature}$costNote"
                        statusView.setTextColor(FbUi.GREEN)
                    }
                }
                // After success the button becomes "Done" and its listener is replaced, so a later
                // tap closes the screen instead of signing again.
                confirmButton.text = "Done"
                FbUi.setButtonEnabled(confirmButton, true)
                confirmButton.setOnClickListener { finish() }
            } catch (e: Exception) {
                // The button is re-enabled with its original listener, so a tap after a failure
                // goes through the biometric prompt again.
                statusView.text = "Not completed — ${e.message ?: "something went wrong"}. " +
                    "Nothing was moved unless a signature is shown above."
                statusView.setTextColor(FbUi.RED)
                FbUi.setButtonEnabled(confirmButton, true)
            } finally {
                // Runs after success, failure or cancellation.
                priv?.fill(0)
                material?.fill(0)
                executing = false
            }
        }
    }

    /**
     * Whole values print without decimals, and others are rounded to six places with trailing
     * zeros removed. For example, 2.0 gives "2" and 1.5 becomes "1.500000", then "1.5".
     */
    private fun trim(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString()
        else "%.6f".format(v).trimEnd('0').trimEnd('.')

    /**
     * Splits lamports into whole SOL and a nine-digit fraction. For example, 1_500_000_000 gives
     * whole 1 and fraction "500000000", trimmed to "5", so the result is "1.5". 5000 pads to
     * "000005000" and trims to "0.000005".
     */
    private fun fmtSolLamports(lamports: Long): String {
        val whole = lamports / 1_000_000_000L
        val frac = (lamports % 1_000_000_000L).toString().padStart(9, '0').trimEnd('0')
        return if (frac.isEmpty()) whole.toString() else "$whole.$frac"
    }
}
