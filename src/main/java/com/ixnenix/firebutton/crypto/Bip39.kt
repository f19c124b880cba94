package com.ixnenix.firebutton.crypto

import android.content.Context
import java.security.MessageDigest
import java.util.Locale

/** The BIP-39 English word list (an app asset) and the check of a typed recovery phrase. */
object Bip39 {
    private const val WORDLIST_ASSET = "bip39/english.txt"

    fun wordlist(context: Context): List<String> =
        context.assets.open(WORDLIST_ASSET).bufferedReader().useLines { lines ->
            lines.map { it.trim() }.filter { it.isNotEmpty() }.toList()
        }

    /**
     * Normalises spaces and case, then checks the word count, each word and the checksum.
     * Returns the normalised phrase; throws IllegalArgumentException with a readable message.
     */
    fun validateMnemonic(raw: String, wordlist: List<String>): String {
        val words = raw.trim().lowercase(Locale.ROOT).split(Regex("\\s+")).filter { it.isNotEmpty() }
        require(words.size in setOf(12, 15, 18, 21, 24)) {
            "A recovery phrase has 12, 15, 18, 21 or 24 words — this one has ${words.size}."
        }
        val bits = BooleanArray(words.size * 11)
        words.forEachIndexed { w, word ->
            val index = wordlist.indexOf(word)
            require(index >= 0) { "\"$word\" is not a recovery-phrase word. Check the spelling and try again." }
            for (b in 0 until 11) bits[w * 11 + b] = (index shr (10 - b)) and 1 == 1
        }
        // 32 entropy bits per checksum bit: 12 words = 128 + 4 bits, 24 words = 256 + 8 bits.
        val csBits = bits.size / 33
        val entropy = ByteArray((bits.size - csBits) / 8)
        for (i in entropy.indices) for (b in 0 until 8) {
            if (bits[i * 8 + b]) entropy[i] = (entropy[i].toInt() or (1 shl (7 - b))).toByte()
        }
        val hash = MessageDigest.getInstance("SHA-256").digest(entropy)
        entropy.fill(0)
        for (b in 0 until csBits) {
            val expected = (hash[b / 8].toInt() shr (7 - b % 8)) and 1 == 1
            require(bits[entropy.size * 8 + b] == expected) {
                "Those words don't form a valid recovery phrase (the checksum is wrong). Check each word and its order."
            }
        }
        return words.joinToString(" ")
    }
}
