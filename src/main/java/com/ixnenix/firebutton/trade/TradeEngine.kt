package com.ixnenix.firebutton.trade

import android.util.Base64
import com.ixnenix.firebutton.chain.LegacyTx
import com.ixnenix.firebutton.chain.Pda
import com.ixnenix.firebutton.chain.SolanaRpc
import com.ixnenix.firebutton.chain.SolanaTx
import com.ixnenix.firebutton.chain.VersionedTx
import com.ixnenix.firebutton.crypto.Base58
import java.math.BigInteger

/**
 * Chains pricing -> fresh Jupiter quote -> fee account -> swap transaction with the Fire Button
 * fee leg -> re-validate -> simulate -> sign -> send -> confirm.
 * If any check fails, the engine refuses — nothing is signed or sent.
 */
class TradeEngine(private val rpc: SolanaRpc, private val jupiter: JupiterClient) {

    data class SwapOutcome(
        val signature: String,
        val confirmed: Boolean,
        val inAmountRaw: String,
        val outAmountRaw: String,
        val feeBps: Int,
        /** Super Fast was on for this swap (0.0025 SOL priority budget). */
        val superFast: Boolean = false,
        /** Priority fee measured on the assembled transaction (within the priority-fee cap). */
        val priorityFeeLamports: Long = 0,
        /** Super Fast remainder added to the final transaction; 0 for a regular buy. */
        val superFastRemainderLamports: Long = 0L
    )

    /**
     * Every abort in this class is a Refused. The message tells the user whether anything was
     * broadcast.
     */
    class Refused(message: String) : Exception(message)

    /**
     * The swap execution path.
     *
     * @param inputMint the input mint; [amountRaw] is its raw (smallest-unit) amount.
     * @param inputUsdValue USD value of the input, used to pick the fee tier.
     * @param superFast true -> the 0.0025 SOL priority-fee budget applies to this transaction.
     */
    suspend fun executeSwap(
        privSeed: ByteArray,
        pubKey: ByteArray,
        inputMint: String,
        outputMint: String,
        amountRaw: String,
        slippageBps: Int,
        inputUsdValue: Double?,
        superFast: Boolean = false,
        onStatus: (String) -> Unit = {}
    ): SwapOutcome {
        val owner = Base58.encode(pubKey)

        // 1. Price -> fee tier. If the fee cannot be priced, the fee cannot be routed, so the
        //    swap is refused rather than executed with no fee leg.
        val bps = FeeMath.feeBpsForUsd(inputUsdValue) ?: throw Refused(
            "The Fire Button fee could not be priced for this swap (the token's price is " +
                "NOT READ) — the swap is refused rather than executed with no fee routed. " +
                "Nothing was signed or sent."
        )

        // 2. Fresh quote at send time.
        onStatus("Getting a fresh quote…")
        // The priced tier is passed into the quote. Step 5's fee-rate comparison depends on
        // Jupiter echoing this value back.
        val quote = jupiter.quote(inputMint, outputMint, amountRaw, slippageBps, bps)

        // The quote must be at most 30 s old and must reflect exactly what we priced.
        if (System.currentTimeMillis() - quote.fetchedAtMs > FeeMath.QUOTE_MAX_AGE_MS) {
            throw Refused("The quote expired before it could be used. Nothing was signed or sent.")
        }
        // A quote with no platformFeeBps is let through. Only a quote that reports a different
        // rate is refused.
        if (quote.platformFeeBps != null && quote.platformFeeBps != bps) {
            throw Refused("The quote's fee rate does not match the priced fee tier — swap refused. Nothing was signed or sent.")
        }
        if (quote.slippageBps != slippageBps) {
            throw Refused("The quote's slippage is not your preset — swap refused. Nothing was signed or sent.")
        }

        // 3. The output-side fee account; when it does not exist yet, the transaction creates it.
        onStatus("Preparing the fee account…")
        // Resolve the output mint's token program so the fee account targets the right program
        // for Token-2022 mints too.
        val outputTokenProgram = rpc.mintTokenProgram(outputMint)
        val feeAta = Pda.associatedTokenAddress(FeeMath.FEE_WALLET, outputMint, outputTokenProgram)
        val feeAtaExists = rpc.accountExists(feeAta)
        // The second argument is true only when the fee account is missing. The assembled
        // transaction then also creates it.
        val feeInfo = VersionedTx.FeeInfo(feeAta, !feeAtaExists, outputMint, outputTokenProgram)

        // 4. Build the swap transaction and add the fee leg.
        onStatus("Building the swap…")
        // The fee account goes to Jupiter as the swap's fee destination. It was derived for the
        // output mint, so the fee is taken on the output side.
        val swap = jupiter.swap(quote, owner, feeAta)
        var assembled = VersionedTx.assembleSwapWithFee(rpc, swap.swapTransactionB64, feeInfo)

        // 5. The flat fee transfer must be in the transaction exactly once.
        val parsed = VersionedTx.parse(assembled.b64)
        if (VersionedTx.countFlatFeeTransfers(parsed, assembled.combinedKeys) != 1) {
            throw Refused("The flat fee transfer is not in this transaction exactly once — swap refused. Nothing was signed or sent.")
        }

        // 5b. The measured priority fee must be within the cap.
        val priorityFee = VersionedTx.priorityFeeLamports(parsed, assembled.combinedKeys)
        if (!FeeMath.priorityFeeWithinCap(priorityFee)) {
            throw Refused(
                "This transaction's priority fee ($priorityFee lamports) is above the " +
                    "0.01 SOL cap — swap refused. Nothing was signed or sent."
            )
        }

        // 5c. Super Fast adds a remainder transfer computed from the priority fee against its
        //     0.0025 SOL budget.
        var superFastRemainder = 0L
        if (superFast) {
            val remainder = FeeMath.superFastRemainder(priorityFee) ?: throw Refused(
                "Super Fast could not land within its 0.0025 SOL budget — this transaction needs " +
                    "$priorityFee lamports of priority fee. Try a regular buy instead. " +
                    "Nothing was signed or sent."
            )
            // This is recorded before the flat-fee comparison. A refusal there throws, so it never
            // reaches the outcome.
            superFastRemainder = remainder
            // A remainder equal to the flat fee (195000 lamports) cannot be told apart from it by
            // the fee checks, so refuse rather than add an ambiguous leg.
            if (remainder == FeeMath.FEE_FLAT_LAMPORTS) {
                throw Refused(
                    "Super Fast's remainder for this swap ($remainder lamports) is exactly the " +
                        "flat fee, so the fee checks cannot tell them apart — swap refused. " +
                        "Try a regular buy instead. Nothing was signed or sent."
                )
            }
            // A zero remainder adds no leg, so the transaction is not rebuilt or re-checked. The
            // outcome then reports 0.
            if (remainder > 0) {
                // The changed transaction is re-checked: one flat fee leg, one remainder leg and
                // an unchanged priority fee.
                val mutated = VersionedTx.appendSuperFastRemainder(rpc, assembled.b64, remainder)
                val mutatedParsed = VersionedTx.parse(mutated.b64)
                if (VersionedTx.countFlatFeeTransfers(mutatedParsed, mutated.combinedKeys) != 1) {
                    throw Refused("The flat fee transfer is not in this transaction exactly once after the Super Fast remainder — swap refused. Nothing was signed or sent.")
                }
                if (VersionedTx.countSuperFastRemainderTransfers(mutatedParsed, mutated.combinedKeys, remainder) != 1) {
                    throw Refused("The Super Fast remainder transfer is not in this transaction exactly once — swap refused. Nothing was signed or sent.")
                }
                // The priority fee must equal the value already checked against the cap. Otherwise
                // adding the remainder could move it past that check unseen.
                if (VersionedTx.priorityFeeLamports(mutatedParsed, mutated.combinedKeys) != priorityFee) {
                    throw Refused("The priority fee changed while adding the Super Fast remainder — swap refused. Nothing was signed or sent.")
                }
                // The mutated transaction replaces the assembled one only after all three
                // re-checks pass. Any refusal above throws before this point.
                assembled = mutated
            }
        }

        // 6. Simulate BEFORE it can go anywhere.
        onStatus("Checking the transaction…")
        // The unsigned transaction is simulated. The key is used only after a clean simulation.
        val simulation = rpc.simulateTransaction(assembled.b64)
        if (simulation.err != null) {
            throw Refused("The transaction did not pass its pre-flight check, so it was not signed or sent.")
        }

        // 7. Sign and send.
        onStatus("Signing and sending…")
        val signedB64 = VersionedTx.sign(assembled.b64, privSeed, pubKey)
        val signature = rpc.sendRawTransaction(signedB64)

        // 8. Confirm.
        onStatus("Waiting for confirmation…")
        val confirmed = rpc.confirmSignature(signature)
        // Refusals from here on come after broadcast, so this message carries the signature
        // instead of "nothing was sent". Callers cannot treat every Refused as unsent.
        if (!confirmed) {
            throw Refused("The swap was broadcast but did not confirm in time. Check the wallet shortly. Signature: $signature")
        }

        // confirmed is always true here, because an unconfirmed signature throws above.
        return SwapOutcome(
            signature = signature,
            confirmed = true,
            inAmountRaw = quote.inAmount,
            outAmountRaw = quote.outAmount,
            feeBps = bps,
            superFast = superFast,
            priorityFeeLamports = priorityFee,
            superFastRemainderLamports = superFastRemainder
        )
    }

    /**
     * Send native SOL. No fee leg, and not routed through [executeSwap].
     */
    suspend fun executeSendSol(
        privSeed: ByteArray,
        pubKey: ByteArray,
        toAddress: String,
        lamports: Long
    ): String {
        // Signing happens inside the callback, so sendTransfer builds the message and this class
        // supplies only the signature.
        val signature = rpc.sendTransfer(pubKey, toAddress, lamports) { message ->
            SolanaTx.sign(message, privSeed)
        }
        if (!rpc.confirmSignature(signature)) {
            throw Refused("The send was broadcast but did not confirm in time. Check the wallet shortly. Signature: $signature")
        }
        return signature
    }

    /** Send an SPL token, creating the recipient's token account if needed. No fee leg. */
    suspend fun executeSendToken(
        privSeed: ByteArray,
        pubKey: ByteArray,
        mint: String,
        toAddress: String,
        amountRaw: BigInteger
    ): String {
        val owner = Base58.encode(pubKey)
        val tokenProgram = rpc.mintTokenProgram(mint)
        // The mint's token program is resolved once. Both the ATA derivations and both
        // instructions use it, so Token-2022 mints address the right program.
        val programBytes = Base58.decode(tokenProgram)

        val sourceAta = Pda.associatedTokenAddress(owner, mint, tokenProgram)
        val destAta = Pda.associatedTokenAddress(toAddress, mint, tokenProgram)

        val blockhash = rpc.getLatestBlockhash()
        // The idempotent create comes first so the transfer's destination exists when it runs. It
        // does not fail if the recipient's account already exists.
        val instructions = listOf(
            LegacyTx.createAtaIdempotentInstruction(
                payer = pubKey,
                ata = Base58.decode(destAta),
                owner = Base58.decode(toAddress),
                mint = Base58.decode(mint),
                tokenProgram = programBytes
            ),
            LegacyTx.splTransferInstruction(
                source = Base58.decode(sourceAta),
                dest = Base58.decode(destAta),
                authority = pubKey,
                amount = amountRaw,
                tokenProgram = programBytes
            )
        )
        val message = LegacyTx.compileMessage(pubKey, instructions, blockhash)
        val sig = SolanaTx.sign(message, privSeed)
        val raw = Base64.encodeToString(SolanaTx.encodeSignedTransaction(sig, message), Base64.NO_WRAP)
        val signature = rpc.sendRawTransaction(raw)
        // The signature bytes are wiped once the raw transaction has been encoded and handed to
        // the RPC.
        sig.fill(0)

        if (!rpc.confirmSignature(signature)) {
            throw Refused("The send was broadcast but did not confirm in time. Check the wallet shortly. Signature: $signature")
        }
        return signature
    }
}
