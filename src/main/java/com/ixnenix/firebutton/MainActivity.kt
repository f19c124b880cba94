/*
 * Runs every screen of the app from one activity by rebuilding a single FrameLayout: the
 * overlay-permission step, wallet creation or import, preset editing, and a home page that leads
 * to deposit, send and swap pages. Each show method calls page, which throws away the previous
 * view tree, so a screen's state lives only in locals captured by its click handlers. New key
 * material sits in pendingMaterial and pendingMnemonic until storePendingMaterial, after a
 * biometric prompt, hands it to the vault and records the address; the flow then moves to presets
 * and home. Network reads run as coroutines on the main dispatcher from one scope that onDestroy
 * cancels. Send and swap requests end by starting TradeConfirmActivity with a prepared intent
 * rather than building a transaction here.
 */
package com.ixnenix.firebutton

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.ixnenix.firebutton.chain.SolanaRpc
import com.ixnenix.firebutton.crypto.Base58
import com.ixnenix.firebutton.crypto.Bip39
import com.ixnenix.firebutton.crypto.SeedVault
import com.ixnenix.firebutton.crypto.SolanaKeys
import com.ixnenix.firebutton.overlay.OverlayService
import com.ixnenix.firebutton.overlay.TradeConfirmActivity
import com.ixnenix.firebutton.trade.MarketData
import com.ixnenix.firebutton.trade.Presets
import com.ixnenix.firebutton.trade.PresetsStore
import com.ixnenix.firebutton.trade.Swaps
import com.ixnenix.firebutton.ui.Biometrics
import com.ixnenix.firebutton.ui.FbUi
import com.ixnenix.firebutton.ui.FlameView
import com.ixnenix.firebutton.ui.Holding
import com.ixnenix.firebutton.ui.QrGen
import com.ixnenix.firebutton.ui.WalletStore
import com.ixnenix.firebutton.ui.loadHoldings
import com.ixnenix.firebutton.ui.shortAddress
import com.ixnenix.firebutton.ui.uiToRaw
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * The app's single activity: onboarding and the overlay permission, key
 * creation or import, widget presets, start or stop of the floating window,
 * and the wallet pages (deposit, send, swap).
 *
 * Key handling: the recovery phrase or raw key is held only in memory, for the
 * gap between typing it and the biometric step that encrypts it into the vault.
 * The clipboard is cleared the moment a pasted key is read.
 */
class MainActivity : FragmentActivity() {

    /**
     * The one root view. page swaps its only child, so exactly one screen's ScrollView is attached
     * at a time. It is set in onCreate before route runs.
     */
    private lateinit var container: FrameLayout
    /**
     * The Main dispatcher lets launched blocks update views directly once their calls return.
     * SupervisorJob keeps one failed child from cancelling its siblings, so a failed token search
     * does not stop a balance read that is still running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * These are built on first use and handed the application context rather than this activity.
     * onResume reads vault on every resume, so the vault is created before any page needs it.
     */
    private val vault by lazy { SeedVault(applicationContext) }
    private val walletStore by lazy { WalletStore(applicationContext) }
    private val presetsStore by lazy { PresetsStore(applicationContext) }
    /**
     * Internal rather than private, so other code in the module can reach this activity's RPC
     * client and market-data instance.
     */
    internal val rpc by lazy { SolanaRpc(SolanaRpc.DEFAULT_RPC_URL) }
    internal val market by lazy { MarketData() }

    /** Key material waiting for the biometric step after a create or import. */
    private var pendingMaterial: ByteArray? = null
    /** Mnemonic shown once on the backup screen, then dropped from memory. */
    private var pendingMnemonic: String? = null

    /** The overlay-permission status line, kept so onResume can refresh it. */
    private var homeStatus: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Builds the root container once and lets route pick the first screen. Later navigation
        // only replaces the container's child.
        container = FrameLayout(this).apply { setBackgroundColor(FbUi.BG) }
        setContentView(container)
        route()
    }

    override fun onDestroy() {
        // Cancels balance reads, searches and quotes that are still in flight, so none of them
        // writes to views of a destroyed activity.
        scope.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Picks up an overlay permission that was granted while the app was away.
        if (vault.hasWallet() && Settings.canDrawOverlays(this)) OverlayService.start(this)
        // Only the home and onboarding pages set homeStatus. After the user moves to another page,
        // it still points at that page's old label, which is then updated while detached.
        homeStatus?.let { updateWidgetStatus(it) }
    }

    private fun route() {
        // A stored wallet skips onboarding. Without one, the app always starts at the
        // overlay-permission step, even when the permission is already granted.
        if (vault.hasWallet()) showHome() else showOnboardingPermission()
    }

    // --- layout helpers ------------------------------------------------------

    private fun dp(v: Int) = FbUi.dp(this, v)

    /**
     * Builds a fresh vertical column and runs the caller's block with that column as receiver, so
     * addView and the helpers below append to it. It then wraps the column in a ScrollView and
     * replaces whatever was on screen.
     */
    private fun page(build: LinearLayout.() -> Unit): ScrollView {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(22), dp(20), dp(28))
        }
        // The block runs before the column is attached, so the new page is built off screen and
        // appears whole when it replaces the old one.
        root.build()
        val scroll = ScrollView(this).apply { addView(root) }
        // Removing the old views first drops the previous page and its listeners. A coroutine that
        // still holds those views updates detached views.
        container.removeAllViews()
        container.addView(scroll)
        return scroll
    }

    /**
     * Builds the title row: a 34dp flame beside a bold 22sp title, with two spaces of gap written
     * into the text. The dimmer subtitle is added 8dp below, and only when one is given.
     */
    private fun LinearLayout.header(title: String, subtitle: String? = null) {
        addView(LinearLayout(this@MainActivity).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(FlameView(this@MainActivity),
                LinearLayout.LayoutParams(dp(34), dp(34)))
            addView(FbUi.label(this@MainActivity, "  $title", 22f, FbUi.TEXT, true))
        })
        if (subtitle != null) {
            addView(FbUi.label(this@MainActivity, subtitle, 13.5f, FbUi.TEXT_DIM).apply {
                setPadding(0, dp(8), 0, 0)
            })
        }
    }

    /**
     * Adds a full-width, 50dp-tall button to the current column. The button is returned so callers
     * can keep it disabled until a checkbox is ticked.
     */
    private fun LinearLayout.fullButton(
        text: String,
        color: Int,
        topMarginDp: Int = 12,
        onClick: () -> Unit,
    ): Button {
        val b = FbUi.button(this@MainActivity, text, color, onClick)
        // The top margin defaults to 12dp. Pages pass larger values to separate groups of buttons.
        addView(b, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(50),
        ).apply { topMargin = dp(topMarginDp) })
        return b
    }

    /**
     * Vertical padding is 0 because fieldParams fixes the height at 48dp. Without numberDecimal
     * the default input type is kept; the presets page later overrides it for whole-number fields.
     */
    private fun field(hint: String, numberDecimal: Boolean = false) =
        EditText(this).apply {
            this.hint = hint
            setHintTextColor(FbUi.TEXT_DIM)
            setTextColor(FbUi.TEXT)
            textSize = 14f
            background = FbUi.roundedBg(FbUi.SURFACE, 8, this@MainActivity)
            setPadding(dp(10), 0, dp(10), 0)
            if (numberDecimal) {
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            }
        }

    /**
     * Layout for field: full width, 48dp high, with a top margin of 8dp unless another is passed.
     */
    private fun fieldParams(topMarginDp: Int = 8) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(48),
    ).apply { topMargin = dp(topMarginDp) }

    // --- onboarding: the overlay-permission step -----------------------------

    private fun showOnboardingPermission() = page {
        header(
            "Fire Button",
            "The faster buy button. It floats over your other trading apps: paste a " +
                "contract address, read the Fire Button Analyzer review, and buy or sell " +
                "in one tap — without waiting on a slow app.",
        )
        addView(FbUi.label(
            this@MainActivity,
            "First, let Fire Button float over other apps.\n\n" +
                "Android asks you to flip this switch yourself:\n" +
                "Settings → Apps → Special app access → Display over other apps → Fire " +
                "Button.\n\n" +
                "The button below takes you straight there. The Fire Button bubble " +
                "appears the moment it's on.",
            14f, FbUi.TEXT,
        ).apply { setPadding(0, dp(16), 0, 0) })

        // Registered as homeStatus, so that coming back from the system Settings screen, which
        // onResume handles, refreshes this label.
        val status = FbUi.label(this@MainActivity, "", 13f, FbUi.TEXT_DIM)
        addView(status)
        homeStatus = status
        updateWidgetStatus(status)

        fullButton("Turn on the floating button", FbUi.PURPLE) {
            // With the permission already granted, the overlay starts at once. Otherwise the
            // system permission screen opens, and the result is only seen on return, through
            // onResume.
            if (Settings.canDrawOverlays(this@MainActivity)) {
                OverlayService.start(this@MainActivity)
                updateWidgetStatus(status)
            } else {
                // The package: URI opens this app's own entry in the overlay-permission list.
                startActivity(Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName"),
                ))
            }
        }
        // Continuing does not depend on the permission. The wallet flow runs without the overlay.
        fullButton("Continue to wallet setup", FbUi.SURFACE_LIGHT) { showWalletChoice() }

        addView(FbUi.label(
            this@MainActivity,
            "Fire Button never reads your screen and never watches your clipboard. " +
                "You paste the contract address yourself, every time.",
            12f, FbUi.TEXT_DIM,
        ).apply { setPadding(0, dp(14), 0, 0) })
    }

    /**
     * Reads the permission fresh on each call rather than caching it, so the same label stays
     * correct after the user flips the switch. The text is green when granted and uses the
     * NOT_READ color otherwise.
     */
    private fun updateWidgetStatus(status: TextView) {
        val granted = Settings.canDrawOverlays(this)
        status.text = if (granted) "Floating button: ON — the bubble is live."
        else "Floating button: not granted yet."
        status.setTextColor(if (granted) FbUi.GREEN else FbUi.NOT_READ)
    }

    // --- wallet: create or import --------------------------------------------

    private fun showWalletChoice() = page {
        header(
            "Your wallet",
            "Fire Button trades from a wallet that lives only on this phone. Your keys " +
                "never leave this device and are never sent anywhere.",
        )

        // This only warns; both buttons stay enabled. The biometric check that actually blocks
        // saving happens later, in storePendingMaterial.
        if (!Biometrics.canAuthenticateWithBiometrics(this@MainActivity)) {
            addView(FbUi.label(
                this@MainActivity,
                "Heads up: ${Biometrics.biometricStatusText(this@MainActivity)}. " +
                    "Fire Button signs with your fingerprint or face, so set one up in " +
                    "system Settings before creating a wallet.",
                13.5f, FbUi.NOT_READ,
            ).apply { setPadding(0, dp(12), 0, 0) })
        }

        fullButton("Create new wallet", FbUi.PURPLE, topMarginDp = 18) {
            startCreateWallet()
        }
        addView(FbUi.label(
            this@MainActivity,
            "Recommended. A fresh wallet made on this phone. Fund it by sending SOL " +
                "from any other wallet.",
            12.5f, FbUi.TEXT_DIM,
        ))

        fullButton("Import a wallet", FbUi.SURFACE_LIGHT, topMarginDp = 18) {
            showImportWarning()
        }
        addView(FbUi.label(
            this@MainActivity,
            "Safer alternative: create a new wallet here, then send trading funds to it " +
                "from your other app. Importing means pasting a private key — read the " +
                "warning on the next screen first.",
            12.5f, FbUi.TEXT_DIM,
        ))
    }

    private fun startCreateWallet() {
        // The mnemonic and seed come from the bundled wordlist. The mnemonic is kept only for the
        // backup page, and the packed material waits for the biometric step.
        val wordlist = Bip39.wordlist(this)
        val (mnemonic, seed) = SolanaKeys.generateMnemonicAndSeed(wordlist)
        pendingMnemonic = mnemonic
        // Format byte 0: key material derived from a mnemonic seed.
        pendingMaterial = SolanaKeys.packKeyMaterial(SolanaKeys.TYPE_BIP39_SEED, seed)
        // The local seed array is zeroed as soon as it has been packed, so this method leaves no
        // unpacked copy of it in its own buffer.
        seed.fill(0)
        showBackupPage()
    }

    /** Shows the recovery phrase exactly once, behind an explicit confirmation. */
    private fun showBackupPage() {
        // FLAG_SECURE blocks screenshots and screen recording, and hides the window in the
        // recent-apps view, while the phrase is shown. It stays set until storePendingMaterial
        // succeeds, because this page has no back button to clear it.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        page {
            header(
                "Write these words down",
                "This is your recovery phrase. It is shown ONCE. Anyone with these words " +
                    "controls the wallet. Fire Button cannot recover them for you — there " +
                    "is no server and no copy anywhere else.",
            )
            // Splits the space-separated mnemonic into words. A null mnemonic yields a single
            // empty word.
            val words = (pendingMnemonic ?: "").split(" ")
            val grid = buildString {
                words.forEachIndexed { i, w ->
                    append("${i + 1}. $w")
                    // Lays out three words per line: a newline after words 3, 6, 9 and so on, four
                    // spaces otherwise. A 12-word phrase gives 4 rows and a 24-word phrase gives
                    // 8.
                    append(if ((i + 1) % 3 == 0) "\n" else "    ")
                }
            }
            addView(FbUi.label(this@MainActivity, grid, 16f, FbUi.TEXT).apply {
                setPadding(dp(12), dp(14), dp(12), dp(14))
                background = FbUi.roundedBg(FbUi.SURFACE, 10, this@MainActivity)
            })
            val confirm = CheckBox(this@MainActivity).apply {
                text = "I wrote my recovery words down somewhere safe"
                setTextColor(FbUi.TEXT)
                textSize = 14f
            }
            addView(confirm)
            // Saving starts the biometric step. Nothing is written until that step succeeds.
            val save = fullButton("Save my wallet", FbUi.PURPLE) { storePendingMaterial() }
            // The button stays disabled until the checkbox is ticked, and is disabled again if the
            // box is unticked.
            FbUi.setButtonEnabled(save, false)
            confirm.setOnCheckedChangeListener { _, checked ->
                FbUi.setButtonEnabled(save, checked)
            }
        }
    }

    private fun showImportWarning() {
        // The flag is set here rather than on the paste page, so it already covers that page when
        // Continue is tapped. Only Go back and a successful save clear it.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        page {
            header("Before you import — read this")
            addView(FbUi.label(
                this@MainActivity,
                "A private key controls its wallet completely. Anyone who has it can take " +
                    "everything in the wallet. That is the whole of it — there is no safer-" +
                    "sounding version.\n\n" +
                    "• Pasting your key here gives this app full control of that wallet.\n" +
                    "• Only import a wallet that holds trading funds. Never import a " +
                    "wallet holding life savings.\n" +
                    "• The key never leaves this phone and is never transmitted. It is " +
                    "stored locked behind your fingerprint or face.\n" +
                    "• The clipboard is cleared the moment the key is read.\n" +
                    "• The real Fire Button only ever asks for a key on this one screen — " +
                    "never by message, email, or link. Anything else asking is a scam.\n\n" +
                    "Safer path: go back, create a new wallet, and send trading funds to it " +
                    "instead.",
                14.5f, FbUi.TEXT,
            ).apply { setPadding(0, dp(14), 0, 0) })

            val iUnderstand = CheckBox(this@MainActivity).apply {
                text = "I understand — this key controls the wallet"
                setTextColor(FbUi.TEXT)
                textSize = 14f
            }
            addView(iUnderstand)
            // Shown in red and disabled until the acknowledgement is ticked.
            val next = fullButton("Continue to import", FbUi.RED) { showImportPaste() }
            FbUi.setButtonEnabled(next, false)
            iUnderstand.setOnCheckedChangeListener { _, checked ->
                FbUi.setButtonEnabled(next, checked)
            }
            // Clears the flag before leaving, because the wallet-choice page shows nothing secret.
            fullButton("Go back", FbUi.SURFACE_LIGHT) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                showWalletChoice()
            }
        }
    }

    private fun showImportPaste() = page {
        header(
            "Import a wallet",
            "Paste your recovery phrase (12 or 24 words) or your private key below. " +
                "The clipboard is cleared the moment it's read.",
        )
        // A tall box for a phrase or key. The no-suggestions flag is added to whatever input type
        // EditText starts with.
        val input = EditText(this@MainActivity).apply {
            hint = "Recovery phrase or private key"
            // The keyboard neither suggests from nor learns the secret typed here.
            inputType = inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            setHintTextColor(FbUi.TEXT_DIM)
            setTextColor(FbUi.TEXT)
            textSize = 14f
            background = FbUi.roundedBg(FbUi.SURFACE, 8, this@MainActivity)
            setPadding(dp(10), dp(10), dp(10), dp(10))
        }
        addView(input, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(110),
        ).apply { topMargin = dp(12) })

        val status = FbUi.label(this@MainActivity, "", 13f, FbUi.RED)
        addView(status)

        fullButton("Import", FbUi.PURPLE) {
            // The text is captured first, then both the clipboard and the field are wiped before
            // any check. A blank or rejected entry therefore stays neither on screen nor on the
            // clipboard.
            val typed = input.text?.toString().orEmpty()
            // Wipe the clipboard, which may still hold the pasted key.
            clearClipboard()
            input.text?.clear()

            // isBlank also rejects input made only of whitespace.
            if (typed.isBlank()) {
                status.text = "Nothing was pasted. Paste your phrase or key first."
                return@fullButton
            }
            try {
                // Format byte 0 marks a mnemonic seed, 1 a raw private-key seed.
                pendingMaterial = if (SolanaKeys.looksLikeMnemonic(typed)) {
                    val seed = SolanaKeys.seedFromImportedMnemonic(
                        typed, Bip39.wordlist(this@MainActivity),
                    )
                    SolanaKeys.packKeyMaterial(SolanaKeys.TYPE_BIP39_SEED, seed).also { seed.fill(0) }
                } else {
                    val seed = SolanaKeys.rawSeedFromPrivateKeyText(typed)
                    SolanaKeys.packKeyMaterial(SolanaKeys.TYPE_RAW_SEED, seed).also { seed.fill(0) }
                }
                // Reached only when parsing returned without throwing. It opens the biometric
                // prompt, and if that step fails, pendingMaterial stays set for another try.
                storePendingMaterial()
            } catch (e: IllegalArgumentException) {
                // Only IllegalArgumentException is turned into a message here, and its text is
                // shown as given. A failed parse leaves pendingMaterial with whatever value it
                // already had.
                status.text = e.message ?: "That didn't check out. Nothing was imported."
            }
        }
    }

    private fun clearClipboard() {
        try {
            val cm = getSystemService(ClipboardManager::class.java)
            // Overwrites the primary clip with an empty plain-text clip. Any exception is
            // swallowed, so the import goes on either way.
            cm.setPrimaryClip(ClipData.newPlainText("", ""))
        } catch (_: Exception) {
            // Best effort.
        }
    }

    /** Encrypts the pending key behind the biometric step, then moves on to presets. */
    private fun storePendingMaterial() {
        // With nothing pending, for example after a second tap once a save has completed, this
        // returns without doing anything.
        val material = pendingMaterial ?: return
        // Checked before any cipher is built. When biometrics are unavailable, the material is
        // kept so the user can retry after enrolling.
        if (!Biometrics.canAuthenticateWithBiometrics(this)) {
            toast(
                "Fingerprint or face sign-in is not available, so the wallet cannot be " +
                    "locked. Set one up in system Settings first.",
            )
            return
        }
        // vault.newEncryptCipher() supplies the cipher handed to the prompt. The success callback
        // receives a cipher to encrypt with, and the error callback's message is shown as a toast.
        Biometrics.authenticate(
            this,
            vault.newEncryptCipher(),
            "Lock your wallet",
            "Your fingerprint or face locks the wallet key on this phone",
            { cipher ->
                try {
                    // The address is derived first, so key material that cannot yield an address
                    // throws before anything reaches the vault.
                    val address = SolanaKeys.addressFromKeyMaterial(material)
                    // A copy is stored because pendingMaterial is zeroed two lines below. Passing
                    // the array itself would hand over a buffer that is about to be wiped.
                    vault.storeKeyMaterial(cipher, material.copyOf())
                    walletStore.setAddress(address)
                    // Wiped and dropped only after both the vault and the address store have
                    // returned; the mnemonic reference is released at the same time.
                    pendingMaterial?.fill(0)
                    pendingMaterial = null
                    pendingMnemonic = null
                    // The secret pages are done, so screenshots are allowed again before the
                    // presets page opens as the first-run step.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    showPresetsPage(firstRun = true)
                } catch (e: Exception) {
                    // Any failure leaves pendingMaterial and FLAG_SECURE as they were. The user
                    // stays on the same page and can tap save again.
                    toast("The wallet could not be saved: ${e.message ?: "unknown error"}")
                }
            },
            { msg -> toast(msg) },
        )
    }

    // --- presets -------------------------------------------------------------

    private fun showPresetsPage(firstRun: Boolean) {
        // Fields open with the stored presets. The hints only show if a field is emptied.
        val current = presetsStore.load()
        page {
            header(
                "Widget presets",
                "These set what the floating buttons do. Amounts are yours to choose — " +
                    "buy sizes anywhere from 0.01 to 1.0 SOL.",
            )

            val buy1 = field("0.10", numberDecimal = true)
            val buy2 = field("0.25", numberDecimal = true)
            val sellPct = field("50", numberDecimal = false)
            val slippage = field("50", numberDecimal = false)

            fun textLabel(t: String, topDp: Int) = FbUi.label(this@MainActivity, t, 13f, FbUi.TEXT_DIM)
                .apply { setPadding(0, dp(topDp), 0, 0) }

            // trimNum prints whole numbers without decimals and others with up to six places,
            // trailing zeros removed: 0.25 shows as 0.25, 1.0 as 1, and 0.1234567 as 0.123457.
            buy1.setText(trimNum(current.buy1Sol))
            buy2.setText(trimNum(current.buy2Sol))
            sellPct.setText(current.sellPct.toString())
            // Set after field(), so the sell-percent and slippage fields accept digits only, with
            // no decimal point or sign.
            sellPct.inputType = InputType.TYPE_CLASS_NUMBER
            slippage.setText(current.slippageBps.toString())
            slippage.inputType = InputType.TYPE_CLASS_NUMBER

            addView(textLabel("Buy 1 amount (SOL) — the green button", 14))
            addView(buy1, fieldParams())
            addView(textLabel("Buy 2 amount (SOL) — the blue button", 10))
            addView(buy2, fieldParams())
            addView(textLabel("Orange sell button (% of your holding, 10–100)", 10))
            addView(sellPct, fieldParams())
            addView(textLabel("Slippage (basis points, 50 = 0.5%)", 10))
            addView(slippage, fieldParams())

            addView(FbUi.label(this@MainActivity, "Bubble color", 13f, FbUi.TEXT_DIM)
                .apply { setPadding(0, dp(12), 0, 0) })
            // A local var captured by every swatch and by the save handler, so the last swatch
            // tapped is the one saved. If no swatch is tapped, the stored color is saved.
            var chosenColor = current.bubbleColor
            val swatches = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.HORIZONTAL }
            val swatchButtons = mutableListOf<Button>()
            Presets.COLOR_CHOICES.forEach { (name, color) ->
                val b = FbUi.button(this@MainActivity, name, color) {
                    chosenColor = color
                    // Dim all, then light up the chosen one.
                    swatchButtons.forEach { it.alpha = 0.45f }
                    // The swatch to light is found by color value, so the first entry in
                    // COLOR_CHOICES with that color is the one lit.
                    swatchButtons[Presets.COLOR_CHOICES.indexOfFirst { it.second == color }].alpha = 1f
                }
                // Initially only the swatch matching the stored color is fully opaque. If none
                // matches, all start dimmed.
                b.alpha = if (color == chosenColor) 1f else 0.45f
                swatchButtons.add(b)
                swatches.addView(b, LinearLayout.LayoutParams(0, dp(42), 1f).apply {
                    rightMargin = dp(6)
                })
            }
            addView(swatches)

            val status = FbUi.label(this@MainActivity, "", 13f, FbUi.RED)
            addView(status)

            fullButton(
                if (firstRun) "Done — open my wallet" else "Save presets",
                FbUi.PURPLE, topMarginDp = 16,
            ) {
                val b1 = buy1.text.toString().toDoubleOrNull()
                val b2 = buy2.text.toString().toDoubleOrNull()
                val sp = sellPct.text.toString().toIntOrNull()
                val sl = slippage.text.toString().toIntOrNull()
                // Checks run in order, and only the first failing one is reported. Unparsable text
                // counts as a failure. The ranges are inclusive: slippage 10 and 1000 pass, while
                // 9 and 1001 fail.
                when {
                    b1 == null || b1 !in Presets.MIN_BUY_SOL..Presets.MAX_BUY_SOL ->
                        status.text = "Buy 1 must be between 0.01 and 1.0 SOL."
                    b2 == null || b2 !in Presets.MIN_BUY_SOL..Presets.MAX_BUY_SOL ->
                        status.text = "Buy 2 must be between 0.01 and 1.0 SOL."
                    sp == null || sp !in Presets.MIN_SELL_PCT..Presets.MAX_SELL_PCT ->
                        status.text = "The orange sell button must be between 10% and 100%."
                    sl == null || sl !in 10..1000 ->
                        status.text = "Slippage must be between 10 and 1000 basis points."
                    else -> {
                        presetsStore.save(Presets(b1, b2, sp, sl, chosenColor))
                        // Restart the widget so it runs with the new presets.
                        if (Settings.canDrawOverlays(this@MainActivity)) {
                            // Stop, then start, and only when the overlay is allowed, so a running
                            // widget picks up the new presets. Without the permission, nothing is
                            // started.
                            OverlayService.stop(this@MainActivity)
                            OverlayService.start(this@MainActivity)
                        }
                        showHome()
                    }
                }
            }
            // First run gets no Back button, so the only way forward is a valid save.
            if (!firstRun) fullButton("Back", FbUi.SURFACE_LIGHT) { showHome() }
        }
    }

    // --- home ----------------------------------------------------------------

    private fun showHome() = page {
        header("Fire Button")

        // Refreshed in onResume, because granting the switch sends the user to a
        // system Settings screen and back.
        val status = FbUi.label(this@MainActivity, "", 13f, FbUi.TEXT_DIM)
        addView(status)
        // Home registers its own label, so onResume updates this page.
        homeStatus = status
        updateWidgetStatus(status)

        val widgetRow = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.HORIZONTAL }
        widgetRow.addView(FbUi.button(this@MainActivity, "Start widget", FbUi.PURPLE) {
            if (Settings.canDrawOverlays(this@MainActivity)) {
                OverlayService.start(this@MainActivity)
                toast("Widget started — look for the flame bubble")
            } else {
                startActivity(Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName"),
                ))
            }
        }, LinearLayout.LayoutParams(0, dp(44), 1f).apply { rightMargin = dp(6) })
        widgetRow.addView(FbUi.button(this@MainActivity, "Stop widget", FbUi.SURFACE_LIGHT) {
            // Stop is offered whatever the permission state.
            OverlayService.stop(this@MainActivity)
        }, LinearLayout.LayoutParams(0, dp(44), 1f))
        addView(widgetRow, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(8) })

        // The address comes from walletStore, not the vault. When it is missing, the page shows a
        // notice and none of the wallet actions.
        val address = walletStore.address
        addView(FbUi.label(this@MainActivity, "Wallet", 16f, FbUi.TEXT, true).apply {
            setPadding(0, dp(18), 0, 0)
        })

        if (address == null) {
            addView(FbUi.label(
                this@MainActivity,
                "No wallet address on file. The wallet may have been wiped — set it up " +
                    "again.",
                13.5f, FbUi.RED,
            ))
        } else {
            addView(FbUi.label(
                this@MainActivity,
                "${shortAddress(address)}  (tap to copy the full address)",
                13.5f, FbUi.TEXT_DIM,
            ).apply {
                setOnClickListener {
                    val cm = getSystemService(ClipboardManager::class.java)
                    cm.setPrimaryClip(
                        ClipData.newPlainText("Fire Button wallet address", address),
                    )
                    toast("Address copied")
                }
            })

            val balanceLine = FbUi.label(this@MainActivity, "Reading balances…", 15f, FbUi.TEXT)
            addView(balanceLine)
            val holdingsBox = LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
            }
            addView(holdingsBox)
            // Starts an asynchronous read at once. The placeholder text stays until the read
            // finishes.
            refreshBalances(address, balanceLine, holdingsBox)

            fullButton("Refresh balances", FbUi.SURFACE_LIGHT) {
                refreshBalances(address, balanceLine, holdingsBox)
            }

            val row = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(FbUi.button(this@MainActivity, "Deposit", FbUi.PURPLE) { showDepositPage() },
                LinearLayout.LayoutParams(0, dp(46), 1f).apply { rightMargin = dp(6) })
            row.addView(FbUi.button(this@MainActivity, "Send", FbUi.PURPLE) { showSendPage() },
                LinearLayout.LayoutParams(0, dp(46), 1f).apply { rightMargin = dp(6) })
            row.addView(FbUi.button(this@MainActivity, "Swap", FbUi.PURPLE) { showSwapPage() },
                LinearLayout.LayoutParams(0, dp(46), 1f))
            addView(row, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(12) })
        }

        fullButton("Widget presets", FbUi.SURFACE_LIGHT, topMarginDp = 16) {
            showPresetsPage(firstRun = false)
        }

        addView(FbUi.label(
            this@MainActivity,
            "Key storage: ${vault.seedKeySecurityLevel()} (Android Keystore). " +
                "Keys never leave this phone.",
            11.5f, FbUi.TEXT_DIM,
        ).apply { setPadding(0, dp(14), 0, 0) })
    }

    private fun refreshBalances(address: String, balanceLine: TextView, holdingsBox: LinearLayout) {
        // Runs on the main dispatcher and updates the views after loadHoldings returns. Repeated
        // taps start overlapping reads; each one clears holdingsBox before filling it, so the last
        // read to finish decides what is shown.
        scope.launch {
            try {
                val (lamports, holdings) = loadHoldings(rpc, market, address)
                val sol = FbUi.lamportsToSol(lamports)
                // Formatted to four decimal places using the device's default locale.
                balanceLine.text = "SOL: ${String.format("%.4f", sol)}"
                holdingsBox.removeAllViews()
                if (holdings.isEmpty()) {
                    holdingsBox.addView(FbUi.label(
                        this@MainActivity,
                        "No SPL token balances. To use the orange sell button, buy a token " +
                            "first — the widget sells whatever you bought with.",
                        12.5f, FbUi.TEXT_DIM,
                    ))
                } else {
                    for (h in holdings) {
                        // Each line shows the trimmed amount, the symbol and the first six
                        // characters of the mint.
                        holdingsBox.addView(FbUi.label(
                            this@MainActivity,
                            "  ${trimNum(h.uiAmount)} ${h.symbol}  (${h.mint.take(6)}…)",
                            12.5f, FbUi.TEXT,
                        ))
                    }
                }
            } catch (e: Exception) {
                // On any failure, the exception message replaces the holdings list, or an empty
                // label appears if there is no message.
                balanceLine.text = "Could not read the wallet right now."
                holdingsBox.removeAllViews()
                holdingsBox.addView(FbUi.label(this@MainActivity, e.message ?: "", 12f, FbUi.RED))
            }
        }
    }

    // --- deposit -------------------------------------------------------------

    private fun showDepositPage() {
        // With no stored address, the deposit, send and swap pages each fall back to home instead
        // of opening.
        val address = walletStore.address ?: run { showHome(); return }
        page {
            header(
                "Deposit",
                "Send SOL or Solana tokens to this address. Only send on the Solana " +
                    "network.",
            )
            addView(ImageView(this@MainActivity).apply {
                // The QR code is drawn at 720 pixels and scaled into a 240dp view. A null bitmap
                // leaves the image empty, but the text address below is still shown.
                QrGen.bitmap(address, 720)?.let { setImageBitmap(it) }
            }, LinearLayout.LayoutParams(dp(240), dp(240)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(16)
            })
            addView(FbUi.label(this@MainActivity, address, 12.5f, FbUi.TEXT)
                .apply { setPadding(0, dp(14), 0, 0) })
            fullButton("Copy address", FbUi.PURPLE) {
                val cm = getSystemService(ClipboardManager::class.java)
                cm.setPrimaryClip(ClipData.newPlainText("Fire Button wallet address", address))
                toast("Address copied")
            }
            fullButton("Back", FbUi.SURFACE_LIGHT) { showHome() }
        }
    }

    // --- send ----------------------------------------------------------------

    private fun showSendPage() {
        val address = walletStore.address ?: run { showHome(); return }
        page {
            header("Send")
            val assetSpinner = Spinner(this@MainActivity)
            addView(assetSpinner, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48),
            ).apply { topMargin = dp(12) })
            val to = field("Recipient address")
            addView(to, fieldParams(topMarginDp = 10))
            val amount = field("Amount", numberDecimal = true)
            addView(amount, fieldParams(topMarginDp = 10))
            val status = FbUi.label(this@MainActivity, "Reading your holdings…", 13f, FbUi.TEXT_DIM)
            addView(status)

            // Filled in by the launch below. Until it finishes, holdings is empty and solLamports
            // is 0.
            var holdings: List<Holding> = emptyList()
            var solLamports = 0L
            // Spinner entry 0 is always SOL, so entry i from 1 upward matches holdings[i - 1]. The
            // send handler relies on that offset.
            scope.launch {
                try {
                    loadHoldings(rpc, market, address).let { solLamports = it.first; holdings = it.second }
                    val labels = listOf("SOL (balance ${String.format("%.4f", FbUi.lamportsToSol(solLamports))})") +
                        holdings.map { "${it.symbol} (${trimNum(it.uiAmount)})" }
                    assetSpinner.adapter = ArrayAdapter(
                        this@MainActivity, android.R.layout.simple_spinner_dropdown_item, labels,
                    )
                    status.text = "Pick what to send."
                } catch (e: Exception) {
                    status.setTextColor(FbUi.RED)
                    status.text = "Could not read your holdings right now."
                }
            }

            fullButton("Review send", FbUi.GREEN, topMarginDp = 16) {
                val toAddr = to.text.toString().trim()
                // The recipient must be Base58 that decodes to exactly 32 bytes, the length of a
                // Solana public key. Anything else is refused before the amount is looked at.
                if (Base58.decodeOrNull(toAddr)?.size != 32) {
                    status.text = "That recipient address doesn't look right."
                    return@fullButton
                }
                val amt = amount.text.toString().toDoubleOrNull()
                if (amt == null || amt <= 0) {
                    status.text = "Enter an amount above zero."
                    return@fullButton
                }
                // Before the adapter is set, selectedItemPosition is -1, which the idx <= 0 test
                // treats as SOL. With solLamports still 0, any positive amount is then refused as
                // too much.
                val idx = assetSpinner.selectedItemPosition
                if (idx <= 0) {
                    // Converts at 10^9 lamports per SOL and truncates the result: 0.25 gives
                    // 250,000,000 lamports.
                    val lamports = (amt * 1_000_000_000.0).toLong()
                    if (lamports > solLamports) {
                        status.text = "That's more SOL than the wallet holds."
                        return@fullButton
                    }
                    // No transaction is built here. The recipient, the lamports and a display
                    // label such as 0.25 SOL go to the confirmation activity.
                    startActivity(TradeConfirmActivity.sendSolIntent(
                        this@MainActivity, toAddr, lamports, "${trimNum(amt)} SOL",
                    ))
                } else {
                    // getOrNull guards a spinner index beyond the list. The balance test compares
                    // UI amounts, before conversion to raw units using the token's decimals.
                    val h = holdings.getOrNull(idx - 1)
                    if (h == null || amt > h.uiAmount) {
                        status.text = "That's more than the wallet holds."
                        return@fullButton
                    }
                    val raw = uiToRaw(amt, h.decimals)
                    startActivity(TradeConfirmActivity.sendTokenIntent(
                        this@MainActivity, h.mint, toAddr, raw, "${trimNum(amt)} ${h.symbol}",
                    ))
                }
            }
            fullButton("Back", FbUi.SURFACE_LIGHT) { showHome() }
        }
    }

    // --- general swap --------------------------------------------------------

    private fun showSwapPage() {
        val address = walletStore.address ?: run { showHome(); return }
        page {
            header(
                "Swap",
                "Same engine as the widget: Jupiter routing, the Fire Button fee " +
                    "(0.02% under \$200, 0.03% at \$200+, plus a flat 0.000195 SOL), " +
                    "priority fee capped at 0.01 SOL.",
            )
            addView(FbUi.label(this@MainActivity, "You pay", 13f, FbUi.TEXT_DIM)
                .apply { setPadding(0, dp(14), 0, 0) })
            val paySpinner = Spinner(this@MainActivity)
            addView(paySpinner, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48),
            ))
            val amount = field("Amount", numberDecimal = true)
            addView(amount, fieldParams(topMarginDp = 10))

            addView(FbUi.label(
                this@MainActivity,
                "You receive — search a token or paste its contract address",
                13f, FbUi.TEXT_DIM,
            ).apply { setPadding(0, dp(12), 0, 0) })
            val search = field("Token name, ticker, or contract address")
            addView(search, fieldParams(topMarginDp = 6))
            val resultsBox = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(resultsBox)
            val selectedLine = FbUi.label(this@MainActivity, "No token picked yet.", 13.5f, FbUi.TEXT)
            addView(selectedLine)

            val status = FbUi.label(this@MainActivity, "", 13f, FbUi.TEXT_DIM)
            addView(status)

            // State shared by the closures below: holdings and solLamports come from the load, and
            // recvMint and recvSymbol from a pick. They live only as long as this page's handlers.
            var holdings: List<Holding> = emptyList()
            var solLamports = 0L
            var recvMint: String? = null
            var recvSymbol: String? = null

            // Used both by the pasted-address path and by the search results; each pick overwrites
            // the previous one.
            fun pickToken(mint: String, symbol: String, name: String) {
                recvMint = mint
                recvSymbol = symbol
                selectedLine.text = "You receive: $symbol — $name\n$mint"
            }

            scope.launch {
                try {
                    loadHoldings(rpc, market, address).let { solLamports = it.first; holdings = it.second }
                    val labels = listOf("SOL") + holdings.map { "${it.symbol} (${trimNum(it.uiAmount)})" }
                    paySpinner.adapter = ArrayAdapter(
                        this@MainActivity, android.R.layout.simple_spinner_dropdown_item, labels,
                    )
                } catch (e: Exception) {
                    status.setTextColor(FbUi.RED)
                    status.text = "Could not read your holdings right now."
                }
            }

            fullButton("Search", FbUi.SURFACE_LIGHT, topMarginDp = 10) {
                val q = search.text.toString().trim()
                resultsBox.removeAllViews()
                // A query that decodes to 32 bytes of Base58 is taken as a mint address directly,
                // with no network search. The symbol shown is then the generic word token.
                val b58 = Base58.decodeOrNull(q)
                if (b58?.size == 32) {
                    // A pasted contract address: symbol and name stay generic.
                    pickToken(q, "token", "Pasted contract address")
                    status.text = "Using the pasted contract address."
                    return@fullButton
                }
                status.text = "Searching…"
                // runCatching turns any search failure into the fallback message. Results go into
                // a box that was already emptied above.
                scope.launch {
                    runCatching { market.searchTokens(q) }.onSuccess { results ->
                        if (results.isEmpty()) {
                            status.text = "No tokens found. Try the contract address."
                        } else {
                            status.text = "Tap the token you want to receive."
                            // At most 6 results are shown.
                            results.take(6).forEach { t ->
                                resultsBox.addView(
                                    FbUi.button(
                                        this@MainActivity,
                                        "${t.symbol} — ${t.name}",
                                        FbUi.SURFACE_LIGHT,
                                    ) {
                                        pickToken(t.mint, t.symbol, t.name)
                                        status.text = "Selected."
                                    },
                                    LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, dp(42),
                                    ).apply { topMargin = dp(4) },
                                )
                            }
                        }
                    }.onFailure {
                        status.text = "The token list could not be reached. Try the contract address."
                    }
                }
            }

            // Validation order: a picked token first, then a positive amount, then the balance
            // check inside the coroutine.
            fullButton("Review swap", FbUi.GREEN, topMarginDp = 16) {
                val outMint = recvMint ?: run {
                    status.text = "Pick the token you want to receive first."
                    return@fullButton
                }
                val amt = amount.text.toString().toDoubleOrNull()
                if (amt == null || amt <= 0) {
                    status.text = "Enter an amount above zero."
                    return@fullButton
                }
                // The spinner position and presets are read at tap time, so changing the spinner
                // afterwards does not alter this request. Slippage comes from the widget presets.
                val idx = paySpinner.selectedItemPosition
                val presets = presetsStore.load()
                scope.launch {
                    val isSolPay = idx <= 0
                    // For the SOL entry (index 0, or -1 before holdings load), the balance is the
                    // lamport total expressed in SOL. Otherwise it is the matching holding's UI
                    // amount, or 0.0 when the index has no holding.
                    val balance = if (isSolPay) FbUi.lamportsToSol(solLamports)
                                  else holdings.getOrNull(idx - 1)?.uiAmount ?: 0.0
                    // This check also guards holdings[idx - 1] below. A missing holding gives a
                    // balance of 0.0, and amt is already above zero, so that path always returns
                    // here.
                    if (amt > balance) {
                        status.text = "That's more than the wallet holds."
                        return@launch
                    }
                    status.setTextColor(FbUi.TEXT_DIM)
                    status.text = "Quoting the route…"
                    try {
                        // Input decimals are 9 for SOL, the holding's own decimals otherwise, and
                        // 6 as a fallback.
                        val inDec = if (isSolPay) 9 else (holdings.getOrNull(idx - 1)?.decimals ?: 6)
                        // The raw amount is truncated toward zero and passed as a decimal string:
                        // 1.5 with 6 decimals gives 1,500,000, and 0.1 SOL with 9 decimals gives
                        // 100,000,000.
                        val raw = (amt * Math.pow(10.0, inDec.toDouble())).toLong().toString()
                        // Native SOL is passed as 9 decimals; any other output mint with the
                        // decimals its mint account holds, 6 when they can't be read.
                        val outDecimal = if (outMint == Swaps.NATIVE_SOL) 9 else rpc.getMintDecimals(outMint) ?: 6
                        val outSymbol = recvSymbol ?: "token"
                        // Quotes using the user's address and the preset slippage. Any exception,
                        // including a route the quoter refuses, lands in the catch below.
                        val ctx = Swaps.quote(
                            userPubkey = address,
                            inputMint = if (isSolPay) Swaps.NATIVE_SOL else holdings[idx - 1].mint,
                            outputMint = outMint,
                            inputDecimals = inDec,
                            outputDecimals = outDecimal,
                            actionLabel = "Swap to $outSymbol",
                            amountRaw = raw,
                            slippageBps = presets.slippageBps,
                        )
                        status.text = ""
                        // The confirmation activity receives the quote's own mints, amounts,
                        // symbols, decimals and slippage rather than the page's inputs, so what is
                        // confirmed matches what was quoted.
                        startActivity(TradeConfirmActivity.swapIntent(
                            this@MainActivity, ctx.inputMint, ctx.outputMint, ctx.amountRaw, ctx.amountUi,
                            ctx.inputSymbol, ctx.outputSymbol, ctx.outputDecimals, false, ctx.slippageBps,
                        ))
                    } catch (e: Exception) {
                        // The route error is shown to the user unedited.
                        status.text = e.message ?: "Could not build that swap."
                    }
                }
            }
            fullButton("Back", FbUi.SURFACE_LIGHT) { showHome() }
        }
    }

    // --- small utilities -----------------------------------------------------

    companion object {
        /** The swap page's receive token, as LoadSwapHoldings.kt and SearchSwapTokens.kt pick it. */
        fun pickToken(
            recvMint: Ref.ObjectRef<String>, recvSymbol: Ref.ObjectRef<String>, selectedLine: TextView,
            mint: String, symbol: String, name: String,
        ) {
            // Has the same effect as the swap page's local pickToken, but writes through Ref
            // holders, so a caller sharing those holders sees the chosen mint and symbol. The
            // label uses the same two-line format.
            recvMint.element = mint
            recvSymbol.element = symbol
            selectedLine.text = "You receive: $symbol — $name\n$mint"
        }
    }

    /**
     * A long toast, used for biometric and save errors and for copy confirmations.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /** 2.0 -> "2", 0.25 -> "0.25". */
    internal fun trimNum(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else "%.6f".format(Locale.US, v).trimEnd('0').trimEnd('.')
}
