package com.ixnenix.firebutton.ui

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import javax.crypto.Cipher

/** Strong-biometric checks and the prompt that authorises a keystore cipher. */
object Biometrics {
    private const val STRONG = BiometricManager.Authenticators.BIOMETRIC_STRONG

    private fun status(context: Context) = BiometricManager.from(context).canAuthenticate(STRONG)

    fun canAuthenticateWithBiometrics(context: Context): Boolean = status(context) == BiometricManager.BIOMETRIC_SUCCESS

    fun biometricStatusText(context: Context): String = when (status(context)) {
        BiometricManager.BIOMETRIC_SUCCESS -> "fingerprint or face sign-in is ready"
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "no fingerprint or face is enrolled on this phone"
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "this phone has no fingerprint or face sensor"
        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "the fingerprint or face sensor is unavailable right now"
        BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "a security update is needed before biometrics can be used"
        else -> "fingerprint or face sign-in is not available"
    }

    /** Shows the prompt for [cipher]; a success hands back the cipher the prompt authorised. */
    fun authenticate(
        activity: FragmentActivity,
        cipher: Cipher,
        title: String,
        subtitle: String,
        onSuccess: (Cipher) -> Unit,
        onError: (String) -> Unit,
    ) {
        val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    val authorised = result.cryptoObject?.cipher
                    if (authorised != null) onSuccess(authorised) else onError("The fingerprint or face check returned no key.")
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError(errString.toString())
            })
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText("Cancel")
            .setAllowedAuthenticators(STRONG)
            .build()
        prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
    }
}
