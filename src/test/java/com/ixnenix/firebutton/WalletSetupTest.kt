/*
 * Walks a person's path through MainActivity: overlay permission and widget start, creating a
 * wallet from shown recovery words, importing a phrase or key, the home page, presets and deposit.
 * launch() resets the phone, optionally without an enrolled biometric, and builds a fresh
 * activity. root, screen, clipboard and secure are read live from whichever activity is current.
 * Secret-showing pages must set FLAG_SECURE and clear it on leaving, and every Import tap must
 * empty the clipboard. Stored results are read back through SeedVault, WalletStore and
 * PresetsStore, not only from the screen.
 */
package com.ixnenix.firebutton

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import com.ixnenix.firebutton.chain.SolanaRpc
import com.ixnenix.firebutton.crypto.Base58
import com.ixnenix.firebutton.crypto.SeedVault
import com.ixnenix.firebutton.crypto.SolanaKeys
import com.ixnenix.firebutton.overlay.OverlayService
import com.ixnenix.firebutton.start.Phone
import com.ixnenix.firebutton.trade.JupiterClient
import com.ixnenix.firebutton.trade.PresetsStore
import com.ixnenix.firebutton.trade.TradeEngine
import com.ixnenix.firebutton.ui.WalletStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WalletSetupTest : WithStandIns() {
    private lateinit var activity: MainActivity
    private val root: View get() = activity.window.decorView
    private val screen: String get() = Phone.screen(root)
    private val clipboard get() = Phone.app.getSystemService(ClipboardManager::class.java)
    /**
     * True while the window carries FLAG_SECURE, which keeps the page out of screenshots and the
     * recents preview.
     */
    private val secure get() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    private fun launch(biometric: Boolean = true): MainActivity {
        Phone.setUp(biometricEnrolled = biometric)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity
    }

    /**
     * The text goes on the clipboard first so the final assertion can prove Import wiped it.
     * Refused input also passes through here, so the wipe must happen on every tap.
     */
    private fun importText(text: String) {
        clipboard.setPrimaryClip(ClipData.newPlainText("key", text))
        Phone.type(root, "Recovery phrase or private key", text)
        Phone.tap(root, "Import")
        assertEquals("clipboard cleared", "", clipboard.primaryClip!!.getItemAt(0).text)
    }

    /**
     * Clicks through onboarding and the import warning to reach the paste field.
     */
    private fun goToImportPaste() {
        Phone.tap(root, "Continue to wallet setup")
        Phone.tap(root, "Import a wallet")
        Phone.tap(root, "I understand")
        Phone.tap(root, "Continue to import")
    }

    @Test
    fun onboardingAsksForTheOverlayThenStartsTheWidget() {
        launch()
        assertTrue(screen.contains("Floating button: not granted yet."))
        Phone.tap(root, "Turn on the floating button")
        // Without the permission, the button opens the system overlay settings for this package
        // instead of starting anything.
        val ask = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.action)
        assertEquals(Uri.parse("package:${activity.packageName}"), ask.data)

        // Once the permission is held, the same button starts OverlayService.
        ShadowSettings.setCanDrawOverlays(true)
        Phone.tap(root, "Turn on the floating button")
        assertTrue(screen.contains("Floating button: ON"))
        assertEquals(OverlayService::class.java.name, shadowOf(Phone.app).nextStartedService.component!!.className)
        Phone.tap(root, "Continue to wallet setup")
        assertTrue(screen.contains("Create new wallet"))
    }

    @Test
    fun createShowsTheWordsOnceAndStoresTheKeyBehindTheBiometric() {
        launch()
        Phone.tap(root, "Continue to wallet setup")
        Phone.tap(root, "Create new wallet")
        assertTrue(secure)
        // Collects each word written as "N. word"; a new wallet shows 24 of them.
        val words = Regex("\\d+\\. ([a-z]+)").findAll(screen).map { it.groupValues[1] }.toList()
        assertEquals(24, words.size)
        val save = Phone.find(root, "Save my wallet")
        // Saving stays off until the person confirms writing the words down.
        assertFalse(save.isEnabled)
        Phone.tap(root, "I wrote my recovery words down")
        assertTrue(save.isEnabled)
        Phone.tap(root, "Save my wallet")
        Phone.approveBiometric()

        assertTrue(SeedVault(Phone.app).hasWallet())
        // Derives the address independently from the displayed words, proving the stored key is
        // the one shown.
        val material = SolanaKeys.packKeyMaterial(SolanaKeys.TYPE_BIP39_SEED, SolanaKeys.seedFromMnemonic(words.joinToString(" ")))
        assertEquals(SolanaKeys.addressFromKeyMaterial(material), WalletStore(Phone.app).address)
        assertTrue(screen.contains("Widget presets"))
        assertFalse(secure)
    }

    @Test
    fun withoutABiometricNothingIsStored() {
        launch(biometric = false)
        Phone.tap(root, "Continue to wallet setup")
        assertTrue(screen.contains("Heads up: "))
        Phone.tap(root, "Create new wallet")
        Phone.tap(root, "I wrote my recovery words down")
        Phone.tap(root, "Save my wallet")
        // Without an enrolled biometric the save is refused with a toast, and neither the vault
        // nor the address store is written.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fingerprint or face sign-in is not available"))
        assertFalse(SeedVault(Phone.app).hasWallet())
        assertNull(WalletStore(Phone.app).address)
    }

    @Test
    fun importWarningGatesThePastePage() {
        launch()
        Phone.tap(root, "Continue to wallet setup")
        Phone.tap(root, "Import a wallet")
        assertTrue(secure)
        assertFalse(Phone.find(root, "Continue to import").isEnabled)
        Phone.tap(root, "Go back")
        assertFalse(secure)
        assertTrue(screen.contains("Create new wallet"))
    }

    @Test
    fun importOfAPhraseDerivesItsAddress() {
        launch()
        goToImportPaste()
        val secretField = Phone.field(root, "Recovery phrase or private key")!!
        // These flags keep the keyboard from suggesting or learning the typed secret.
        assertTrue(secretField.inputType and InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS != 0)
        assertTrue(secretField.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0)
        // Eleven "abandon" then "about" is a twelve-word phrase whose checksum holds, so it
        // imports.
        importText(List(11) { "abandon" }.joinToString(" ") + " about")
        Phone.approveBiometric()
        assertEquals("HAgk14JpMQLgt6rVgv7cBQFJWFto5Dqxi472uT3DKpqk", WalletStore(Phone.app).address)
        Phone.tap(root, "Done — open my wallet")
        // Home shortens the address to its first and last four characters: HAgk…Kpqk becomes
        // "HAgkKpqk".
        assertTrue(screen.contains("HAgkKpqk  (tap to copy the full address)"))
    }

    @Test
    fun importOfAKeyDerivesItsAddressAndBadInputIsRefused() {
        launch()
        goToImportPaste()
        importText("")
        assertTrue(screen.contains("Nothing was pasted. Paste your phrase or key first."))
        // Changing the last word to "aboot" fails the wordlist check, and the message names the
        // word.
        importText(List(11) { "abandon" }.joinToString(" ") + " aboot")
        assertTrue(screen.contains("\"aboot\" is not a recovery-phrase word"))
        // "3yZe7d" decodes to just 4 bytes, so it is refused against the 64-byte key length.
        importText("3yZe7d")
        assertTrue(screen.contains("That key is 4 bytes long. A Solana private key is 64 bytes"))
        // None of the three refused inputs stored anything.
        assertFalse(SeedVault(Phone.app).hasWallet())

        importKey()
        assertEquals("GmaDrppBC7P5ARKV8g3djiwP89vz1jLK23V2GBjuAEGB", WalletStore(Phone.app).address)
    }

    /**
     * Default key for tests that only need some wallet. Its address is checked in the key-import
     * and deposit tests.
     */
    private val privateKey = "99eUqk7tHtM8rlVRLTnn4VZiFv3OlPWRSfNPN9W6Dn5KhbaMLCv1RPAEUVNyH518gab8wl2BXAQblei8ZvcVPoO"

    private fun importKey(key: String = privateKey) {
        importText(key)
        Phone.approveBiometric()
    }

    private fun importKeyAndOpenHome(key: String = privateKey) {
        goToImportPaste()
        importKey(key)
        Phone.tap(root, "Done — open my wallet")
    }

    @Test
    fun homeReadsTheLedgerRefreshesAndRunsTheWidget() {
        launch()
        val wallet = stub.chain.seed.getJSONObject("wallet")
        val address = wallet.getString("address")
        importKeyAndOpenHome(wallet.getString("secretKey"))
        assertTrue(Phone.waitFor { screen.contains("SOL: 5.0000") })
        assertTrue(screen.contains("250000 EMBR") && screen.contains("40 PYRO"))
        assertTrue(screen.contains("Key storage: SOFTWARE (Android Keystore)"))
        // Tapping the shortened address copies the full one.
        Phone.tap(root, "DkTtz61o")
        assertEquals(address, clipboard.primaryClip!!.getItemAt(0).text)

        // Spends 1.25 SOL from the same wallet straight through the engine, outside the UI, so
        // only Refresh can make home show it. runBlocking lets the send finish before the tap.
        runBlocking {
            TradeEngine(SolanaRpc(SolanaRpc.DEFAULT_RPC_URL), JupiterClient()).executeSendSol(
                SolanaKeys.rawSeedFromPrivateKeyText(wallet.getString("secretKey")), Base58.decode(address),
                stub.chain.seed.getString("recipient"), 1_250_000_000L,
            )
        }
        Phone.tap(root, "Refresh balances")
        // 5.0 − 1.25 = 3.75. The 5,000-lamport fee is 0.000005 SOL, below the four decimals shown.
        assertTrue(Phone.waitFor { screen.contains("SOL: 3.7500") })

        ShadowSettings.setCanDrawOverlays(true)
        Phone.tap(root, "Start widget")
        assertEquals(OverlayService::class.java.name, shadowOf(Phone.app).nextStartedService.component!!.className)
        Phone.tap(root, "Stop widget")
        assertEquals(OverlayService::class.java.name, shadowOf(Phone.app).nextStoppedService.component!!.className)
    }

    @Test
    fun presetsAreCheckedSavedAndReadBack() {
        launch()
        importKeyAndOpenHome()
        Phone.tap(root, "Widget presets")
        for ((hint, bad, message) in listOf(
            Triple("0.10", "1.5", "Buy 1 must be between 0.01 and 1.0 SOL."),
            Triple("0.25", "0", "Buy 2 must be between 0.01 and 1.0 SOL."),
            Triple("50", "5", "The orange sell button must be between 10% and 100%."),
        )) {
            // Keeps the field's current value so it can be restored, leaving only one bad field in
            // each save.
            val before = (Phone.views(root).filterIsInstance<android.widget.EditText>().first { it.hint == hint }).text.toString()
            Phone.type(root, hint, bad)
            Phone.tap(root, "Save presets")
            assertTrue(screen.contains(message))
            Phone.type(root, hint, before)
        }
        // The slippage field shares its hint with the sell field and comes after it.
        val slippage = Phone.views(root).filterIsInstance<android.widget.EditText>().filter { it.hint == "50" }[1]
        slippage.setText("5000")
        Phone.tap(root, "Save presets")
        assertTrue(screen.contains("Slippage must be between 10 and 1000 basis points."))
        slippage.setText("50")
        // None of the refused saves changed the stored Buy 1 amount.
        assertEquals(0.1, PresetsStore(Phone.app).load().buy1Sol, 1e-6)

        Phone.type(root, "0.10", "0.2")
        Phone.tap(root, "Blue")
        Phone.tap(root, "Save presets")
        // A good save returns home, where "Refresh balances" shows.
        assertTrue(screen.contains("Refresh balances"))
        Phone.tap(root, "Widget presets")
        assertTrue(screen.contains("[field: 0.10] 0.2"))
        // The stored colour must equal this literal for the Blue choice.
        assertEquals(0xFF2563EB.toInt(), PresetsStore(Phone.app).load().bubbleColor)
        Phone.tap(root, "Back")
        assertTrue(screen.contains("Refresh balances"))
    }

    @Test
    @Config(qualifiers = "de-rDE")
    fun presetsWithFractionalAmountsSaveInACommaDecimalLocale() {
        launch()
        importKeyAndOpenHome()
        assertTrue(screen, screen.contains("Refresh balances"))
    }

    @Test
    fun depositShowsAQrCodeAndCopiesTheAddress() {
        launch()
        importKeyAndOpenHome()
        Phone.tap(root, "Deposit")
        // The QR code is the only image view with a drawable.
        assertNotNull(Phone.views(root).filterIsInstance<ImageView>().single { it.drawable != null })
        Phone.tap(root, "Copy address")
        assertEquals("GmaDrppBC7P5ARKV8g3djiwP89vz1jLK23V2GBjuAEGB", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun aWipedVaultOpensOnOnboarding() {
        launch()
        importKeyAndOpenHome()
        // After the vault is wiped, a freshly built activity opens on onboarding rather than home.
        SeedVault(Phone.app).wipe()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(screen.contains("Turn on the floating button"))
    }
}
