package com.ixnenix.firebutton.chain

import com.ixnenix.firebutton.crypto.Base58
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** A native SOL transfer message, its Ed25519 signature and the signed wire form. */
object SolanaTx {
    class Message(val messageBytes: ByteArray)

    /** Legacy message with one System Program transfer from [fromPubkey] to [toAddress]. */
    fun buildTransferMessage(fromPubkey: ByteArray, toAddress: String, lamports: Long, blockhash: ByteArray): Message {
        val transfer = LegacyTx.Instruction(
            Base58.decode(LegacyTx.SYSTEM_PROGRAM),
            listOf(
                LegacyTx.AccountMeta(fromPubkey, isSigner = true, isWritable = true),
                LegacyTx.AccountMeta(Base58.decode(toAddress), isSigner = false, isWritable = true),
            ),
            VersionedTx.systemTransferData(lamports),
        )
        return Message(LegacyTx.compileMessage(fromPubkey, listOf(transfer), blockhash))
    }

    /** Wire form: compact-u16 signature count (1), the signature, the message. */
    fun encodeSignedTransaction(signature: ByteArray, messageBytes: ByteArray): ByteArray =
        VersionedTx.compactU16Bytes(1) + signature + messageBytes

    /** Ed25519 signature of [message] with the 32-byte private seed. */
    fun sign(message: ByteArray, privSeed: ByteArray): ByteArray {
        val signer = Ed25519Signer()
        signer.init(true, Ed25519PrivateKeyParameters(privSeed, 0))
        signer.update(message, 0, message.size)
        return signer.generateSignature()
    }
}
