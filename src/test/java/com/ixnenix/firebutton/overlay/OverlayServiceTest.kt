/*
 * Runs the floating widget the way the app starts it. A MainActivity tap asks Android to start
 * OverlayService, and runStartedService pops that request and drives the service's create and
 * start. The bubble is the single FlameView overlay, and the panel is any other one. Tests check
 * the preset colours and amounts, the panel's messages for bad input and a missing wallet, and the
 * restart after a presets save. They also check the intents that the panel's buy and sell buttons
 * hand to the confirm screen.
 */
package com.ixnenix.firebutton.overlay

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.WindowManager
import com.ixnenix.firebutton.MainActivity
import com.ixnenix.firebutton.start.Phone
import com.ixnenix.firebutton.WithStandIns
import com.ixnenix.firebutton.trade.Swaps
import com.ixnenix.firebutton.ui.WalletStore
import com.ixnenix.firebutton.trade.Presets
import com.ixnenix.firebutton.ui.FbUi
import com.ixnenix.firebutton.ui.FlameView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings

/** The floating widget as the app starts it: bubble, panel, messages, restart and stop. */
@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest : WithStandIns() {
    @Before
    fun setUp() {
        // Every test has the overlay permission already granted, so the onboarding button starts
        // the service rather than opening settings.
        Phone.setUp()
        ShadowSettings.setCanDrawOverlays(true)
    }

    private fun overlays(): List<View> = Phone.overlays()

    private fun bubble(): View = overlays().single { it is FlameView }
    private fun panel(): View = overlays().single { it !is FlameView }
    /**
     * Reads the fill colour of the view's GradientDrawable background; any other background fails
     * the cast.
     */
    private fun colorOf(v: View): Int? = (v.background as GradientDrawable).color?.defaultColor

    /** Runs the service the app asked Android to start, as Android would. */
    private fun runStartedService(): ServiceController<OverlayService> {
        // Popping the intent means each started service is run once; error() fails the test when
        // the app started none.
        val intent = shadowOf(Phone.app).nextStartedService ?: error("The widget was not started")
        assertEquals(OverlayService::class.java.name, intent.component?.className)
        return Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1)
    }

    /** Onboarding's "Turn on the floating button", with the permission held: the widget starts, no wallet yet. */
    private fun widgetFromOnboarding(): Pair<MainActivity, ServiceController<OverlayService>> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Phone.tap(activity.window.decorView, "Turn on the floating button")
        return activity to runStartedService()
    }

    private fun openPanel(): View {
        bubble().performClick()
        // Lets posted work run so the panel window is added before it is looked up.
        Phone.idle()
        return panel()
    }

    @Test
    fun bubbleInPresetColourTapsOpenAndCloseAFocusablePanelWithPresetButtons() {
        widgetFromOnboarding()
        // With no presets saved, only the bubble shows, in the default purple.
        assertEquals(listOf(Presets.COLOR_PURPLE), overlays().map { colorOf(it) })

        val panel = openPanel()
        val flags = (panel.layoutParams as WindowManager.LayoutParams).flags
        // The panel must not carry FLAG_NOT_FOCUSABLE, or its paste field could not take keyboard
        // input.
        assertEquals("the field must be able to take a paste", 0, flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        val screen = Phone.screen(panel)
        listOf("[field: Paste a contract address]", "[button] Review", "[button] Buy 0.1 SOL",
            "[button] Buy 0.25 SOL", "[button] Sell 50%").forEach { assertTrue("$it in:\n$screen", screen.contains(it)) }
        assertEquals(FbUi.GREEN, colorOf(Phone.find(panel, "Buy 0.1 SOL")))
        assertEquals(Presets.COLOR_BLUE, colorOf(Phone.find(panel, "Buy 0.25 SOL")))
        assertEquals(Presets.COLOR_ORANGE, colorOf(Phone.find(panel, "Sell 50%")))

        // A second bubble tap closes the panel, leaving only the bubble.
        bubble().performClick()
        Phone.idle()
        assertEquals(listOf(bubble()), overlays())
    }

    @Test
    fun panelSaysWhatIsWrongWithTheAddressAndThatThereIsNoWallet() {
        widgetFromOnboarding()
        val panel = openPanel()
        // The spaces around this valid mint are tolerated, so the panel gets past the address
        // check to the missing wallet.
        val mint = " DezXAZ8z7PnrnRJjz3wXBoRgixCa6xjnB7YaB1pPB263 "
        // Each message differs from the one before it, so each line shows what that tap said.
        listOf(
            "" to "Review" to "Paste a contract address first.",
            "not an address" to "Buy 0.1 SOL" to "That is not a Solana contract address.",
            "" to "Sell 50%" to "Paste a contract address first.",
            "11111111111111111111" to "Review" to "That is not a Solana contract address.", // 20 bytes
            mint to "Sell 50%" to "No wallet yet.",
            "" to "Buy 0.25 SOL" to "Paste a contract address first.",
            mint to "Buy 0.25 SOL" to "No wallet yet.",
        ).forEach { (typedAndTapped, message) ->
            Phone.type(panel, "Paste a contract address", typedAndTapped.first)
            Phone.tap(panel, typedAndTapped.second)
            // Phone.find is the assertion: the expected message must be in the panel.
            Phone.find(panel, message)
        }
        // None of these taps may open the confirm screen.
        assertNull(shadowOf(Phone.app).nextStartedActivity)
    }

    @Test
    fun savedPresetsRestartTheWidgetInTheNewColourAndAmountsAndStopRemovesEveryWindow() {
        val (activity, first) = widgetFromOnboarding()
        openPanel()
        assertEquals(2, overlays().size)

        val root = activity.window.decorView
        Phone.tap(root, "Continue to wallet setup")
        Phone.tap(root, "Create new wallet")
        Phone.tap(root, "I wrote my recovery words down")
        Phone.tap(root, "Save my wallet")
        Phone.approveBiometric()
        // These preset fields are on the create flow's last page, and "Done — open my wallet"
        // saves them.
        Phone.type(root, "0.10", "0.2")
        Phone.type(root, "0.25", "0.5")
        Phone.type(root, "50", "25") // the sell field; slippage shares its hint and comes after it
        Phone.tap(root, "Blue")
        Phone.tap(root, "Done — open my wallet")

        // Robolectric only records the stop request, so the test destroys the first service itself
        // and then expects every window gone.
        assertNotNull("a presets save stops the widget", shadowOf(Phone.app).nextStoppedService)
        first.destroy()
        assertEquals(emptyList<View>(), overlays())
        // The save also asked for the widget to start again, now with the new presets.
        val second = runStartedService()
        assertEquals(listOf(Presets.COLOR_BLUE), overlays().map { colorOf(it) })
        val screen = Phone.screen(openPanel())
        listOf("[button] Buy 0.2 SOL", "[button] Buy 0.5 SOL", "[button] Sell 25%")
            .forEach { assertTrue("$it in:\n$screen", screen.contains(it)) }

        Phone.tap(root, "Stop widget")
        val stop = shadowOf(Phone.app).nextStoppedService
        assertEquals(OverlayService::class.java.name, stop?.component?.className)
        second.destroy()
        assertEquals(emptyList<View>(), overlays())
    }

    @Test
    fun reviewBuyAndSellReadTheStandIns() {
        WalletStore(Phone.app).setAddress(stub.chain.seed.getJSONObject("wallet").getString("address"))
        widgetFromOnboarding()
        val ember = "6kp3pw5pM64q2qPCCHbAt5zeboHdMc2qwY8ZZNdXxMoG"
        var panel = openPanel()
        Phone.type(panel, "Paste a contract address", ember)
        Phone.tap(panel, "Review")
        assertTrue(Phone.waitFor { Phone.screen(panel).contains("EMBR — Analyzer: FIRE") })
        val review = Phone.screen(panel)
        listOf("PASS  Mint authority: Mint authority has been given up", "PASS  Liquidity lock:", "Price: $0.0125",
            "Liquidity: $").forEach { assertTrue("$it in:\n$review", review.contains(it)) }

        fun opened(): android.content.Intent {
            var intent: android.content.Intent? = null
            // Polls until the panel's tap has started an activity, and keeps that intent.
            assertTrue(Phone.waitFor { shadowOf(Phone.app).nextStartedActivity?.also { intent = it } != null })
            return intent!!
        }
        Phone.tap(panel, "Buy 0.1 SOL")
        opened().run {
            // A 0.1 SOL buy goes from native SOL to the mint, with 100,000,000 lamports as the raw
            // amount.
            assertEquals(listOf(Swaps.NATIVE_SOL, ember, "100000000", "EMBR"), listOf(getStringExtra("input_mint"),
                getStringExtra("output_mint"), getStringExtra("amount_raw"), getStringExtra("output_symbol")))
            assertEquals(6, getIntExtra("output_decimals", 0))
            assertTrue(getBooleanExtra("is_buy", false))
        }

        panel = openPanel()
        Phone.type(panel, "Paste a contract address", "HQtj6HURCBu3suMXK5sU7RQx5mDdXqxfEnWkhaWHYgbV")
        Phone.tap(panel, "Sell 50%")
        // RUGI is not held, so Sell 50% reports that instead of starting anything.
        assertTrue(Phone.waitFor { Phone.screen(panel).contains("You hold none of this token") })
        Phone.type(panel, "Paste a contract address", ember)
        Phone.tap(panel, "Sell 50%")
        opened().run {
            // 125,000,000,000 raw is 50% of the holding: at 6 decimals, half of 250,000 EMBR.
            assertEquals(listOf(ember, Swaps.NATIVE_SOL, "125000000000", "EMBR"), listOf(getStringExtra("input_mint"),
                getStringExtra("output_mint"), getStringExtra("amount_raw"), getStringExtra("input_symbol")))
            assertEquals(false, getBooleanExtra("is_buy", true))
        }
    }
}
