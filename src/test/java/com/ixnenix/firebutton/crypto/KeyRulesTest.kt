/*
 * Pins the key-text rules. Base58 round-trips, keeps leading zero bytes and rejects characters
 * outside its alphabet. BIP39 phrase validation checks the wordlist, the word count and the
 * checksum, and returns the phrase normalised.
 */
package com.ixnenix.firebutton.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyRulesTest {
    @Test
    fun base58KeepsLeadingZerosAndRefusesBadCharacters() {
        val bytes = byteArrayOf(0, 0, 1, 2, -1)
        val text = Base58.encode(bytes)
        // Each leading zero byte becomes a leading "1".
        assertTrue(text.startsWith("11"))
        assertArrayEquals(bytes, Base58.decode(text))
        assertEquals("11111111111111111111111111111111", Base58.encode(ByteArray(32)))
        assertArrayEquals(ByteArray(32), Base58.decode("11111111111111111111111111111111"))
        // "0" is not in the Base58 alphabet, so decode throws, while decodeOrNull returns null for
        // bad input.
        assertThrows(IllegalArgumentException::class.java) { Base58.decode("abc0") }
        assertNull(Base58.decodeOrNull("I-am-not-base58"))
    }

    @Test
    fun bip39ChecksWordsCountAndChecksum() {
        val words = Bip39.wordlist(RuntimeEnvironment.getApplication())
        assertEquals(2048, words.size)
        val abandon = List(11) { "abandon" }
        assertEquals((abandon + "about").joinToString(" "),
            Bip39.validateMnemonic("  Abandon " + abandon.drop(1).joinToString("  ") + " ABOUT\n", words))
        val checksum = assertThrows(IllegalArgumentException::class.java) {
            Bip39.validateMnemonic((abandon + "abandon").joinToString(" "), words)
        }
        assertTrue(checksum.message!!.contains("checksum"))
        val unknown = assertThrows(IllegalArgumentException::class.java) {
            Bip39.validateMnemonic((abandon + "aboot").joinToString(" "), words)
        }
        assertTrue(unknown.message!!.contains("\"aboot\""))
        // Eleven words is not a valid phrase length.
        assertThrows(IllegalArgumentException::class.java) { Bip39.validateMnemonic(abandon.joinToString(" "), words) }
    }
}
