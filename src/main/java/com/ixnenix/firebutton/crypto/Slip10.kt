/*
 * Derives ed25519 private keys from a seed by hardened SLIP-0010 steps. masterKeyFromSeed HMACs
 * the seed into the root key, deriveChild HMACs each step under the parent's chain code, and
 * derivePath parses a path and chains those steps, zeroing each superseded key.
 * solanaPrivateKeyFromSeed runs one fixed path and returns only a copy of the private half.
 */
package com.ixnenix.firebutton.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Minimal SLIP-0010 implementation for ed25519.
 * Supports only hardened derivation, which is all ed25519 allows anyway.
 */
object Slip10 {
    private val CURVE_SEED = "ed25519 seed".toByteArray(Charsets.US_ASCII)
    private const val HARDENED_BIT = 0x80000000.toInt()

    data class ExtendedKey(val privateKey: ByteArray, val chainCode: ByteArray)

    fun masterKeyFromSeed(seed: ByteArray): ExtendedKey {
        val i = hmacSha512(CURVE_SEED, seed)
        // The 64-byte HMAC splits into the 32-byte private key and the 32-byte chain code.
        val key = ExtendedKey(i.copyOfRange(0, 32), i.copyOfRange(32, 64))
        i.fill(0)
        return key
    }

    fun deriveChild(parent: ExtendedKey, hardenedIndex: Int): ExtendedKey {
        // A hardened index has its top bit set, so as a signed Int it is negative; for example,
        // 44' is 0x8000002C.
        require(hardenedIndex < 0) { "SLIP-0010 ed25519 supports hardened derivation only" }
        val data = ByteArray(1 + 32 + 4)
        data[0] = 0
        parent.privateKey.copyInto(data, 1)
        // The index is written big-endian after the zero byte and the parent key, filling all 37
        // bytes.
        data[33] = (hardenedIndex ushr 24).toByte()
        data[34] = (hardenedIndex ushr 16).toByte()
        data[35] = (hardenedIndex ushr 8).toByte()
        data[36] = hardenedIndex.toByte()
        val i = hmacSha512(parent.chainCode, data)
        data.fill(0)
        val child = ExtendedKey(i.copyOfRange(0, 32), i.copyOfRange(32, 64))
        i.fill(0)
        return child
    }

    fun derivePath(seed: ByteArray, path: String): ExtendedKey {
        require(path == "m" || path.startsWith("m/")) { "Path must start with m/" }
        var key = masterKeyFromSeed(seed)
        if (path == "m") return key
        for (segment in path.removePrefix("m/").split("/")) {
            require(segment.endsWith("'")) { "Only hardened steps supported, got: $segment" }
            val index = segment.dropLast(1).toLong()
            // The range check keeps the top bit free, so setting it below marks the index
            // hardened.
            require(index in 0..0x7FFFFFFFL) { "Index out of range: $segment" }
            val child = deriveChild(key, (index or 0x80000000L).toInt())
            // The parent is zeroed only after the child exists, because deriveChild reads it.
            key.privateKey.fill(0)
            key.chainCode.fill(0)
            key = child
        }
        return key
    }

    /** Derives the Solana first account key: m/44'/501'/0'/0'. Caller must zero the result. */
    fun solanaPrivateKeyFromSeed(seed: ByteArray): ByteArray {
        val derived = derivePath(seed, "m/44'/501'/0'/0'")
        val privateKey = derived.privateKey.copyOf()
        derived.privateKey.fill(0)
        derived.chainCode.fill(0)
        return privateKey
    }

    private fun hmacSha512(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA512")
        mac.init(SecretKeySpec(key, "HmacSHA512"))
        return mac.doFinal(data)
    }
}
