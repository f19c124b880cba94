package com.ixnenix.firebutton.start

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.view.View
import com.ixnenix.firebutton.MainActivity
import com.ixnenix.firebutton.overlay.TradeConfirmActivity
import com.ixnenix.firebutton.stubs.StubServer
import com.ixnenix.firebutton.ui.FlameView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/**
 * The start: MainActivity on the Robolectric phone with the device and server stand-ins, its screen
 * printed, then the steps of -Dstart.steps run one by one as a person would, each followed by
 * the screen and the widget's windows over it. Steps, split by '|':
 *   tap:TEXT   check:TEXT   type:HINT=TEXT   choose:N (spinner position)   wait:TEXT
 *   bio (approve the biometric prompt)   bubble (tap the widget's flame bubble)
 *   open (go to the screen that the app or its widget just started)
 * tap, type and wait look in the widget's panel when the page lacks the text or field.
 * -Dstart.overlay=on grants the overlay permission; -Dstart.biometric=off leaves no biometric enrolled.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /** The services running, by class name: Robolectric runs none that the app starts, so the start does. */
    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var startId = 0
    /** Toasts already printed: a toast shows once, after the step that made it. */
    private var toastsShown = 0

    @Test
    fun start() = StubServer.start().use { run() }

    private fun run() {
        Phone.setUp(biometricEnrolled = System.getProperty("start.biometric") != "off")
        ShadowSettings.setCanDrawOverlays(System.getProperty("start.overlay") == "on")
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show("MainActivity", activity)
        for (step in System.getProperty("start.steps", "").split("|").map { it.trim() }.filter { it.isNotEmpty() }) {
            val root = activity.window.decorView
            val arg = step.substringAfter(':')
            /** The page, else the widget window that holds [has]. */
            fun rootWith(has: (View) -> Boolean) = (listOf(root) + Phone.overlays()).firstOrNull(has) ?: root
            when (step.substringBefore(':')) {
                "tap", "check" -> Phone.tap(rootWith { Phone.findOrNull(it, arg) != null }, arg)
                "type" -> arg.substringBefore('=').let { hint -> Phone.type(rootWith { Phone.field(it, hint) != null }, hint, arg.substringAfter('=')) }
                "choose" -> Phone.choose(root, arg.toInt())
                "wait" -> Phone.waitFor { screen(activity).contains(arg) }
                "bio" -> Phone.approveBiometric()
                "bubble" -> {
                    (Phone.overlays().firstOrNull { it is FlameView } ?: error("No flame bubble on the screen")).performClick()
                    Phone.idle()
                }
                "open" -> {
                    var intent: Intent? = null
                    Phone.waitFor { shadowOf(Phone.app).nextStartedActivity?.also { intent = it } != null }
                    activity = if (intent?.component?.className == TradeConfirmActivity::class.java.name) {
                        Robolectric.buildActivity(TradeConfirmActivity::class.java, intent).setup().get()
                    } else error(if (intent == null) "Nothing was opened" else "Opened outside the app: $intent")
                }
                else -> error("Unknown step: $step")
            }
            Phone.waitFor(1_000) { false }
            show("after $step", activity)
        }
    }

    /**
     * What Android does with the services that the app asked to stop and to start: a running one is
     * destroyed, a new one created, and each start gives a start command. Stops come first, as a
     * restart (stop, then start) asks.
     */
    private fun runServices() {
        val phone = shadowOf(Phone.app)
        while (true) services.remove((phone.nextStoppedService ?: break).component?.className)?.destroy()
        while (true) {
            val intent = phone.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            service.withIntent(intent).startCommand(0, ++startId)
        }
        Phone.idle()
    }

    /** The page, then the widget's windows under their own heading, the bubble a line of its own. */
    private fun screen(activity: Activity): String {
        val widget = Phone.overlays().map { if (it is FlameView) "[flame bubble]" else Phone.screen(it) }
        return Phone.screen(activity) + if (widget.isEmpty()) "" else "\n---- widget (over other apps) ----\n" + widget.joinToString("\n")
    }

    private fun show(title: String, activity: Activity) {
        runServices()
        println("==== $title — ${activity.javaClass.simpleName} ====")
        println(screen(activity))
        if (ShadowToast.shownToastCount() > toastsShown) println("(toast) ${ShadowToast.getTextOfLatestToast()}")
        toastsShown = ShadowToast.shownToastCount()
    }
}
