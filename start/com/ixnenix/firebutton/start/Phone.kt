package com.ixnenix.firebutton.start

import android.app.Activity
import android.app.Application
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.ixnenix.firebutton.stubs.CryptoBiometricPromptShadow
import com.ixnenix.firebutton.stubs.FakeAndroidKeyStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The start's hands and eyes on the Robolectric phone: the device stand-ins set up, taps and typing
 * on the views a page builds, and the page read back as text.
 */
object Phone {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The keystore stand-in, and a strong biometric enrolled (or not) on the sensor stand-in. */
    fun setUp(biometricEnrolled: Boolean = true) {
        FakeAndroidKeyStore.install()
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(biometricEnrolled)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds (network work runs on real threads); false on time-out. */
    fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** A success on the biometric prompt that is showing. */
    fun approveBiometric() {
        idle()
        CryptoBiometricPromptShadow.succeed()
        idle()
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup && root !is Spinner) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun views(activity: Activity): List<View> = views(activity.window.decorView)

    /** The windows drawn over other apps (the activities' own windows are in the same list, so they are left out). */
    fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /** The page as a person reads it, one view a line. */
    fun screen(root: View): String = views(root).filter { it.isShown }.mapNotNull { v ->
        when (v) {
            is CheckBox -> "[${if (v.isChecked) "x" else " "}] ${v.text}"
            is Button -> "[button${if (v.isEnabled) "" else ", off"}] ${v.text}"
            is EditText -> "[field: ${v.hint}] ${v.text}"
            is TextView -> v.text.toString().takeIf { it.isNotBlank() }
            is Spinner -> "[choice] ${v.selectedItem ?: "(none yet)"}"
            is ImageView -> if (v.drawable != null) "[image ${v.drawable.intrinsicWidth}x${v.drawable.intrinsicHeight}]" else null
            else -> null
        }
    }.joinToString("\n")

    fun screen(activity: Activity): String = screen(activity.window.decorView)

    /** The shown view whose text is [text], else the first whose text starts with it. */
    fun find(root: View, text: String): TextView = findOrNull(root, text) ?: error("No \"$text\" on the screen:\n${screen(root)}")

    fun findOrNull(root: View, text: String): TextView? {
        val shown = views(root).filterIsInstance<TextView>().filter { it.isShown }
        return shown.firstOrNull { it.text.toString() == text } ?: shown.firstOrNull { it.text.toString().startsWith(text) }
    }

    fun field(root: View, hint: String): EditText? =
        views(root).filterIsInstance<EditText>().firstOrNull { it.isShown && it.hint?.toString() == hint }

    fun tap(root: View, text: String) {
        val v = find(root, text)
        check(v.isEnabled) { "\"$text\" is switched off" }
        v.performClick()
        idle()
    }

    fun type(root: View, hint: String, text: String) {
        val field = field(root, hint) ?: error("No field \"$hint\" on the screen:\n${screen(root)}")
        field.setText(text)
        idle()
    }

    fun choose(root: View, position: Int) {
        val spinner = views(root).filterIsInstance<Spinner>().first { it.isShown }
        spinner.setSelection(position)
        idle()
    }
}
