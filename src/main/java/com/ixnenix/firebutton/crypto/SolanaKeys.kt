package com.ixnenix.firebutton.crypto

import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

/**
 * Key management for the embedded Solana wallet.
 *
 * • BIP-39 phrase  → 64-byte PBKDF2 seed, turned into the Ed25519 private key by
 *   [Slip10.solanaPrivateKeyFromSeed].
 * • Raw private key (base58, 64- or 32-byte) → 32-byte Ed25519 seed, used as is.
 *
 * Stored key material envelope:
 *   byte0 = type (TYPE_BIP39_SEED | TYPE_RAW_SEED), byte1.. = seed material.
 */
object SolanaKeys {
    const val TYPE_BIP39_SEED: Byte = 0
    const val TYPE_RAW_SEED: Byte = 1

    /** Generate a fresh wallet: a 24-word phrase and its 64-byte seed. */
    fun generateMnemonicAndSeed(wordlist: List<String>): Pair<String, ByteArray> {
        // Each word encodes an 11-bit index, so the list must cover exactly 0..2047.
        require(wordlist.size == 2048) { "BIP-39 wordlist is corrupt" }
        val entropy = ByteArray(32).also { SecureRandom().nextBytes(it) } // 256 bits -> 24 words
        try {
            val mnemonic = entropyToMnemonic(entropy, wordlist)
            return mnemonic to seedFromMnemonic(mnemonic)
        } finally {
            // Runs even if building the phrase or seed throws, so the raw entropy never outlives
            // this call.
            entropy.fill(0)
        }
    }

    fun entropyToMnemonic(entropy: ByteArray, wordlist: List<String>): String {
        require(entropy.size in setOf(16, 20, 24, 28, 32)) { "Bad entropy length" }
        val check = MessageDigest.getInstance("SHA-256").digest(entropy)
        // One checksum bit per 32 entropy bits. For example, 32 bytes give 256 + 8 = 264 bits,
        // which is 24 words, and 16 bytes give 128 + 4 = 132 bits, which is 12 words.
        val csBits = entropy.size * 8 / 32
        val totalBits = entropy.size * 8 + csBits
        val bits = BooleanArray(totalBits)
        for (i in entropy.indices) for (b in 0 until 8) {
            // Bits go most-significant first. The mask drops the sign extension from toInt.
            bits[i * 8 + b] = ((entropy[i].toInt() shr (7 - b)) and 1) == 1
        }
        for (b in 0 until csBits) {
            bits[entropy.size * 8 + b] = ((check[b / 8].toInt() shr (7 - b % 8)) and 1) == 1
        }
        val words = ArrayList<String>(totalBits / 11)
        for (w in 0 until totalBits / 11) {
            var index = 0
            // The first bit of each group is the top bit of the index, so the index stays in
            // 0..2047.
            for (b in 0 until 11) if (bits[w * 11 + b]) index = index or (1 shl (10 - b))
            words.add(wordlist[index])
        }
        return words.joinToString(" ")
    }

    /** BIP-39 PBKDF2 seed (empty passphrase) — 64 bytes. */
    fun seedFromMnemonic(mnemonic: String): ByteArray {
        // The salt is "mnemonic" plus an empty passphrase, with 2048 iterations and 512 bits,
        // giving a 64-byte seed.
        val spec = PBEKeySpec(mnemonic.toCharArray(), "mnemonic".toByteArray(Charsets.UTF_8), 2048, 512)
        return try {
            val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
            f.generateSecret(spec).encoded
        } finally {
            spec.clearPassword() // zero the PBEKeySpec's internal password copy
        }
    }

    /**
     * Validate a typed/pasted phrase and return its BIP-39 seed, throwing a readable
     * error otherwise.
     */
    fun seedFromImportedMnemonic(rawWords: String, wordlist: List<String>): ByteArray {
        val normalized = Bip39.validateMnemonic(rawWords, wordlist)
        return seedFromMnemonic(normalized)
    }

    /**
     * Parse a raw base58 private key into the 32-byte Ed25519 seed. Accepts the 64-byte
     * `seed || pub` form and the bare 32-byte seed.
     * Returns a fresh array the caller must zeroize; throws a readable error otherwise.
     */
    fun rawSeedFromPrivateKeyText(text: String): ByteArray {
        val raw = Base58.decodeOrNull(text.trim())
            ?: throw IllegalArgumentException("That doesn't look like a private key. Check it and try again.")
        return when (raw.size) {
            // The decoded buffer is returned as is, so the caller owns and zeroes it.
            32 -> raw
            // Only the leading seed half is kept, and the trailing public half is not checked
            // against it.
            64 -> raw.copyOfRange(0, 32).also { raw.fill(0) }
            else -> {
                // Zeroing leaves the size intact, so the message can still report it.
                raw.fill(0)
                throw IllegalArgumentException(
                    "That key is ${raw.size} bytes long. A Solana private key is 64 bytes (or a 32-byte seed)."
                )
            }
        }
    }

    /** Heuristic for the import router: 12/15/18/21/24 simple words ⇒ a phrase. */
    fun looksLikeMnemonic(text: String): Boolean {
        // Locale.ROOT keeps lowercasing independent of the device locale.
        val words = text.trim().lowercase(Locale.ROOT).split(Regex("\\s+")).filter { it.isNotEmpty() }
        return words.size in setOf(12, 15, 18, 21, 24) && words.all { w -> w.all { it.isLetter() } }
    }

    // ── persistence envelope ─────────────────────────────────────────────────────

    fun packKeyMaterial(type: Byte, payload: ByteArray): ByteArray {
        val out = ByteArray(1 + payload.size)
        out[0] = type
        payload.copyInto(out, 1)
        return out
    }

    /**
     * Expand key material into this wallet's Ed25519 (privateKey, publicKey).
     * The public key is always derived from the private key.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun keypairFromKeyMaterial(material: ByteArray): Pair<ByteArray, ByteArray> {
        // Needs the type byte plus at least one payload byte. Exact sizes are checked per type: 65
        // bytes total for a phrase seed, 33 for a raw seed.
        require(material.size >= 2) { "Stored wallet is corrupt" }
        val seed = material.copyOfRange(1, material.size)
        val private = when (material[0]) {
            TYPE_BIP39_SEED -> {
                require(seed.size == 64) { "Stored wallet is corrupt" }
                Slip10.solanaPrivateKeyFromSeed(seed)
            }
            TYPE_RAW_SEED -> {
                require(seed.size == 32) { "Stored wallet is corrupt" }
                // Copied because the seed is zeroed just below, which would otherwise wipe the
                // returned key.
                seed.copyOf() // the stored bytes are the 32-byte Ed25519 private key
            }
            else -> error("Stored wallet is corrupt")
        }
        seed.fill(0)
        // Offset 0 means the key's 32 bytes are read from the start of the array.
        val public = Ed25519PrivateKeyParameters(private, 0).generatePublicKey().encoded
        return private to public
    }

    /** Base58 Solana address for this key material, without keeping the secret. */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun addressFromKeyMaterial(material: ByteArray): String {
        val (private, public) = keypairFromKeyMaterial(material)
        // Only the public key is needed for the address.
        private.fill(0)
        return Base58.encode(public)
    }

    fun zeroize(vararg arrays: ByteArray) {
        for (a in arrays) a.fill(0)
    }
}
