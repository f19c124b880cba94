package com.ixnenix.firebutton.start

import android.app.Activity
import android.content.Intent
import com.ixnenix.firebutton.MainActivity
import com.ixnenix.firebutton.overlay.TradeConfirmActivity
import com.ixnenix.firebutton.stubs.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/**
 * The start: MainActivity on the Robolectric phone with the device and server stand-ins, its screen
 * printed, then the steps of -Dstart.steps run one by one as a person would, each followed by
 * the screen. Steps, split by '|':
 *   tap:TEXT   check:TEXT   type:HINT=TEXT   choose:N (spinner position)   wait:TEXT
 *   bio (approve the biometric prompt)   open (go to the screen that the app just started)
 * -Dstart.overlay=on grants the overlay permission; -Dstart.biometric=off leaves no biometric enrolled.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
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
            when (step.substringBefore(':')) {
                "tap" -> Phone.tap(root, arg)
                "check" -> Phone.tap(root, arg)
                "type" -> Phone.type(root, arg.substringBefore('='), arg.substringAfter('='))
                "choose" -> Phone.choose(root, arg.toInt())
                "wait" -> Phone.waitFor { Phone.screen(activity).contains(arg) }
                "bio" -> Phone.approveBiometric()
                "open" -> {
                    val intent: Intent = shadowOf(activity).nextStartedActivity ?: error("Nothing was opened")
                    activity = if (intent.component?.className == TradeConfirmActivity::class.java.name) {
                        Robolectric.buildActivity(TradeConfirmActivity::class.java, intent).setup().get()
                    } else error("Opened outside the app: $intent")
                }
                else -> error("Unknown step: $step")
            }
            Phone.waitFor(1_000) { false }
            show("after $step", activity)
        }
    }

    private fun show(title: String, activity: Activity) {
        println("==== $title — ${activity.javaClass.simpleName} ====")
        println(Phone.screen(activity))
        ShadowToast.getTextOfLatestToast()?.let { println("(toast) $it") }
    }
}
