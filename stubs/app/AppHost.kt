// Runs the app in its host (Robolectric, from the test classpath) against the stand-in relay, the
// way the launcher opens it: not part of the app. The user's part is typed in; the screen and the
// notices are printed; started services keep running until `quit`.
package com.renmerel.phoneclone

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHost {
    private val services = HashMap<String, Service>()

    @Test fun run() {
        val relay = RelayStub().start()
        Host.fresh(relay)
        println("relay ${relay.url}\ntrust store ${System.getProperty("javax.net.ssl.trustStore")} (password relay-stub)")
        var screen: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val input = System.`in`.bufferedReader()
        while (true) {
            idle(); show(screen)
            print("> "); System.out.flush()
            val line = input.readLine()?.trim() ?: break
            val cmd = line.substringBefore(' '); val rest = line.substringAfter(' ', "")
            runCatching { when (cmd) {
                "type" -> views(screen).filterIsInstance<EditText>().first().setText(rest)
                "tap" -> views(screen).first { (it as? TextView)?.text?.toString() == rest }.performClick()
                "open" -> screen = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(rest))).setup().get()
                "sms" -> Host.sms(rest.substringBefore(' '), rest.substringAfter(' '))
                "wait" -> Thread.sleep((rest.toLongOrNull() ?: 2) * 1000)
                "quit" -> { services.values.forEach { it.onDestroy() }; relay.stop(); return }
                else -> println("type TEXT | tap LABEL | open LINK | sms FROM TEXT | wait [s] | quit")
            } }.onFailure { println("failed: $it") }
        }
    }

    /** Runs what the main thread has queued and starts what the app asked Android to start. */
    private fun idle() {
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        while (true) {
            val i = shadowOf(Host.app).nextStartedService ?: break
            val cls = Class.forName(i.component!!.className).asSubclass(Service::class.java)
            val s = services.getOrPut(cls.name) { Robolectric.buildService(cls, i).create().get() }
            s.onStartCommand(i, 0, 1)
        }
        // The content observers wait 1.5 s before a cycle: the host's clock moves on for them.
        (services[LinkService::class.java.name] as? LinkService)?.let { shadowOf(it.work.looper).idleFor(java.time.Duration.ofSeconds(2)) }
    }

    private fun views(a: Activity) = Host.views(a.window.decorView)

    private fun show(a: Activity) {
        println("---- screen")
        views(a).filterIsInstance<TextView>().filter { it.text.isNotBlank() || it is EditText }.forEach {
            println(if (it is EditText) "[${it.text}] (${it.hint})" else if (it.isClickable) "<${it.text}>" else "${it.text}")
        }
        val nm = Host.app.getSystemService(NotificationManager::class.java)
        shadowOf(nm).activeNotifications.forEach { n ->
            println("notice: ${n.notification.extras.getCharSequence("android.title")} — ${n.notification.extras.getCharSequence("android.text")}")
        }
        services.values.filterIsInstance<LinkService>().forEach {
            shadowOf(it).lastForegroundNotification?.let { n -> println("service notice: ${n.extras.getCharSequence("android.text")}") }
        }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val repo = System.getProperty("maven.repo.local") ?: (System.getProperty("user.home") + "/.m2/repository")
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            System.setProperty("robolectric.offline", "true")
            System.setProperty("robolectric.dependency.dir", "$repo/org/robolectric/android-all/15-robolectric-14663667-2")
            TrustRelay.install()
            JUnitCore.runClasses(AppHost::class.java).failures.forEach { println(it.trace) }
        }
    }
}
