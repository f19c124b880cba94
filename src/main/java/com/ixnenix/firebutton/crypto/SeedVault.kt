package com.ixnenix.firebutton.crypto

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.UserNotAuthenticatedException
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

/**
 * Stores the user's wallet key material on-device.
 *
 *   - EncryptedSharedPreferences: Keystore-wrapped AES-256-GCM, so the blob never sits in cleartext.
 *   - The blob is additionally encrypted with a Keystore-resident key that requires user
 *     authentication. Decrypted material should be filled with zeros by callers when they're done.
 */
class SeedVault(private val appContext: Context) {

    companion object {
        private const val PREFS_FILE = "firebutton_encrypted_prefs"
        private const val PREF_KEY_BLOB = "key_material_blob_b64"
        const val SEED_KEY_ALIAS = "firebutton_seed_key_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_BYTES = 12
        private const val GCM_TAG_BITS = 128
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    }

    fun hasWallet(): Boolean = encryptedPrefs().contains(PREF_KEY_BLOB)

    fun isStrongBoxAvailable(): Boolean =
        appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)

    /**
     * Where the seed-wrapping key actually lives: "STRONGBOX" (dedicated secure element),
     * "TEE" (hardware-backed), "SOFTWARE", "NO KEY YET", or "UNKNOWN".
     */
    fun seedKeySecurityLevel(): String {
        return try {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            // getKey returns null when the alias does not exist, which is reported as "NO KEY YET"
            // rather than "UNKNOWN".
            val key = ks.getKey(SEED_KEY_ALIAS, null) as? SecretKey ?: return "NO KEY YET"
            val info = SecretKeyFactory.getInstance(key.algorithm, ANDROID_KEYSTORE)
                .getKeySpec(key, KeyInfo::class.java) as KeyInfo
            when (info.securityLevel) {
                KeyProperties.SECURITY_LEVEL_STRONGBOX -> "STRONGBOX"
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "TEE"
                KeyProperties.SECURITY_LEVEL_SOFTWARE -> "SOFTWARE"
                else -> "UNKNOWN"
            }
        } catch (e: Exception) {
            "UNKNOWN"
        }
    }

    /**
     * Returns an encrypt-mode cipher initialized with the seed key where possible. Bind it to a
     * BiometricPrompt, then pass the authorized cipher to [storeKeyMaterial].
     */
    fun newEncryptCipher(): Cipher {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        try {
            // Init throws UserNotAuthenticatedException when the key is auth-gated; that case is
            // swallowed, but any other failure propagates.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSeedKey())
        } catch (e: UserNotAuthenticatedException) {
            // Key is auth-gated; the cipher is returned uninitialized in that case.
        }
        return cipher
    }

    /**
     * Returns a decrypt-mode cipher initialized with the seed key and the stored IV. Bind it to a
     * BiometricPrompt, then pass the authorized cipher to [loadKeyMaterial].
     */
    fun newDecryptCipher(): Cipher {
        val blob = storedBlob()
        // A stored value shorter than 12 bytes makes copyOfRange throw before the cipher is
        // touched.
        val iv = blob.copyOfRange(0, IV_BYTES)
        return Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, getOrCreateSeedKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        }
    }

    /**
     * Encrypts [material] with the authorized cipher and persists it. Takes ownership of the
     * array contents and overwrites them before returning.
     */
    fun storeKeyMaterial(authorizedCipher: Cipher, material: ByteArray) {
        try {
            val ciphertext = authorizedCipher.doFinal(material)
            // The stored blob is the 12-byte GCM IV followed by the ciphertext with its 16-byte
            // tag; loadKeyMaterial splits it at IV_BYTES, so both sides must agree on this layout.
            val blob = authorizedCipher.iv + ciphertext
            encryptedPrefs().edit()
                .putString(PREF_KEY_BLOB, Base64.encodeToString(blob, Base64.NO_WRAP))
                .apply()
            // The blob is cleared once it has been Base64-encoded, and the finally clears the
            // caller's array even if encryption throws.
            blob.fill(0)
        } finally {
            material.fill(0)
        }
    }

    /** Returns the decrypted key material. Caller is responsible for zeroing it after use. */
    fun loadKeyMaterial(authorizedCipher: Cipher): ByteArray {
        val blob = storedBlob()
        // GCM checks the tag over everything after the IV, so any change to the stored value
        // throws instead of returning altered bytes.
        val plain = authorizedCipher.doFinal(blob, IV_BYTES, blob.size - IV_BYTES)
        blob.fill(0)
        return plain
    }

    /** The stored blob: the GCM IV, then the ciphertext with its tag. */
    private fun storedBlob(): ByteArray {
        val blobB64 = encryptedPrefs().getString(PREF_KEY_BLOB, null)
            ?: throw IllegalStateException("No wallet stored")
        return Base64.decode(blobB64, Base64.NO_WRAP)
    }

    fun wipe() {
        // The blob is removed before the key is deleted, so a failed key deletion still leaves no
        // stored wallet.
        encryptedPrefs().edit().remove(PREF_KEY_BLOB).apply()
        try {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            ks.deleteEntry(SEED_KEY_ALIAS)
        } catch (e: Exception) {
            // Best-effort.
        }
    }

    /**
     * Each call builds the MasterKey and prefs again; if the StrongBox-backed MasterKey cannot be
     * built, the default one is used.
     */
    private fun encryptedPrefs(): SharedPreferences {
        // Prefer a StrongBox-backed MasterKey when available; fall back to the default otherwise.
        return if (isStrongBoxAvailable()) {
            try {
                encryptedPrefs(strongBoxBacked = true)
            } catch (e: Exception) {
                encryptedPrefs(strongBoxBacked = false)
            }
        } else {
            encryptedPrefs(strongBoxBacked = false)
        }
    }

    private fun encryptedPrefs(strongBoxBacked: Boolean): SharedPreferences {
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .setRequestStrongBoxBacked(strongBoxBacked)
            .build()
        return EncryptedSharedPreferences.create(
            appContext,
            PREFS_FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Key wrapping the seed. Generated in StrongBox when the hardware supports it and the key
     * turns out usable, in the default Keystore otherwise. An existing key that isn't usable is
     * deleted and replaced.
     */
    private fun getOrCreateSeedKey(): SecretKey {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (ks.getEntry(SEED_KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { entry ->
            val existing = entry.secretKey
            // An existing key is reused only if it still demands authentication; otherwise it is
            // dropped so a fresh auth-gated key replaces it.
            if (isKeyUsable(existing)) return existing
            try { ks.deleteEntry(SEED_KEY_ALIAS) } catch (e: Exception) {}
        }

        // A StrongBox key that fails to generate or fails the usability check is deleted, so the
        // alias is free for the default Keystore attempt below.
        if (isStrongBoxAvailable()) {
            try {
                val key = generateSeedKey(strongBox = true)
                if (isKeyUsable(key)) return key
                try { ks.deleteEntry(SEED_KEY_ALIAS) } catch (e: Exception) {}
            } catch (e: Exception) {
                try { ks.deleteEntry(SEED_KEY_ALIAS) } catch (e: Exception) {}
            }
        }
        return generateSeedKey(strongBox = false)
    }

    /**
     * A key counts as usable only when it demands user authentication: initializing a cipher with
     * it is refused for that reason, or succeeds (as for an auth-per-use key, whose operation then
     * waits for the biometric) on a key whose KeyInfo requires authentication. A key that
     * initializes without that requirement or fails otherwise is not.
     */
    private fun isKeyUsable(key: SecretKey): Boolean {
        return try {
            Cipher.getInstance(TRANSFORMATION).init(Cipher.ENCRYPT_MODE, key)
            (SecretKeyFactory.getInstance(key.algorithm, ANDROID_KEYSTORE)
                .getKeySpec(key, KeyInfo::class.java) as KeyInfo).isUserAuthenticationRequired
        } catch (e: UserNotAuthenticatedException) {
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Every use of the key requires user authentication, and enrolling or removing a biometric
     * permanently invalidates it.
     */
    private fun generateSeedKey(strongBox: Boolean): SecretKey {
        val spec = KeyGenParameterSpec.Builder(
            SEED_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .setIsStrongBoxBacked(strongBox)
        // On API 30 and later, timeout 0 with strong biometrics means each cipher operation needs
        // its own authentication.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            spec.setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG
            )
        } else {
            // Older versions get the same per-operation rule through a validity duration of -1.
            @Suppress("DEPRECATION")
            spec.setUserAuthenticationValidityDurationSeconds(-1) // force fresh auth for each crypto op
        }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        gen.init(spec.build())
        return gen.generateKey()
    }
}
