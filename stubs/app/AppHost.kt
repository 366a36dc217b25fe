// Runs the app in its host (Robolectric, from the test classpath) against the stand-in relay, the
// way the launcher opens it: not part of the app. The user's part is typed in; the screen and the
// notices are printed; started services run until the app stops them, they stop themselves, or `quit`.
package com.renmerel.phoneclone

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.android.internal.telephony.ISms
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class AppHost {
    private val services = HashMap<String, Service>()
    /** The last start id each running service was handed, as the host counts them from 1. */
    private val starts = HashMap<String, Int>()
    /** The app's screens as the host stacks them, the one on top last. */
    private val screens = ArrayList<ActivityController<out Activity>>()

    @Test fun run() {
        val relay = RelayStub().start()
        Host.fresh(relay)
        // The host's SMS service: the texts the app sends go out, and the network says they were sent.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISms.Default() { override fun asBinder() = Binder() })
        println("relay ${relay.url}\ntrust store ${System.getProperty("javax.net.ssl.trustStore")} (password relay-stub)")
        open(Intent(Host.app, MainActivity::class.java))
        val input = System.`in`.bufferedReader()
        while (true) {
            idle(); show()
            print("> "); System.out.flush()
            val line = input.readLine()?.trim() ?: "quit"
            val cmd = line.substringBefore(' '); val rest = line.substringAfter(' ', "")
            runCatching { when (cmd) {
                "type" -> Host.views(top()).filterIsInstance<EditText>().first().setText(rest)
                "tap" -> Host.views(top()).first { (it as? TextView)?.text?.toString() == rest }.performClick()
                "back" -> dialog()?.dismiss() ?: if (screens.size > 1) close() else Unit
                "open" -> open(Intent(Intent.ACTION_VIEW, Uri.parse(rest)).setClass(Host.app, MainActivity::class.java))
                "sms" -> Host.sms(rest.substringBefore(' '), rest.substringAfter(' '))
                "wait" -> (rest.toLongOrNull() ?: 2).let { Thread.sleep(it * 1000); idle(it) }
                "quit" -> { services.values.forEach { it.onDestroy() }; relay.stop(); return }
                else -> println("type TEXT | tap LABEL | back | open LINK | sms FROM TEXT | wait [s] | quit")
            } }.onFailure { println("failed: $it") }
        }
    }

    private fun open(i: Intent) {
        screens.lastOrNull()?.pause()
        screens += Robolectric.buildActivity(Class.forName(i.component!!.className).asSubclass(Activity::class.java), i).setup()
    }

    private fun close() { screens.removeAt(screens.size - 1).pause().stop().destroy(); screens.last().resume() }

    /** An open dialog is above the screen: typing, tapping and `back` reach it first. */
    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    private fun top() = dialog()?.window?.decorView ?: screens.last().get().window.decorView

    /** Runs what the main thread has queued and starts what the app asked Android to start. */
    private fun idle(seconds: Long = 2) {
        repeat(20) { pump() }
        // The content observers wait 1.5 s before a cycle: the host's clock moves on for them, and by as long
        // as `wait` waits. On a thread of its own, so the main thread goes on delivering what a cycle may wait
        // for, such as a sent text's result.
        val link = services[LinkService::class.java.name] as? LinkService ?: return
        val clock = thread { shadowOf(link.work.looper).idleFor(java.time.Duration.ofSeconds(seconds)) }
        while (clock.isAlive) pump()
        repeat(5) { pump() }
    }

    private fun pump() {
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        val sms = shadowOf(Host.app.getSystemService(SmsManager::class.java))
        sms.lastSentMultipartTextMessageParams?.let { p -> sms.clearLastSentMultipartTextMessageParams(); p.sentIntents.forEach { it.send(Activity.RESULT_OK) } }
        while (true) {
            val i = shadowOf(Host.app).nextStartedService ?: break
            val cls = Class.forName(i.component!!.className).asSubclass(Service::class.java)
            val s = services.getOrPut(cls.name) { Robolectric.buildService(cls, i).create().get() }
            s.onStartCommand(i, 0, starts.merge(cls.name, 1, Int::plus)!!)
        }
        // A service the app stops, or that stops itself (with stopSelf(id) only while id is its last start),
        // is destroyed and dropped, its foreground notice with it; a later start makes it anew.
        while (true) { stop((shadowOf(Host.app).nextStoppedService ?: break).component!!.className) }
        services.filter { (name, s) -> shadowOf(s).run { isStoppedBySelf && (stopSelfId == 0 && stopSelfResultId == 0 || starts[name] in listOf(stopSelfId, stopSelfResultId)) } }
            .keys.forEach(::stop)
        while (true) {
            val i = shadowOf(Host.app).nextStartedActivity ?: break
            if (i.component?.packageName == Host.app.packageName) open(i) else println("(the host's own screen: ${i.action ?: i.component})")
        }
        while (screens.size > 1 && screens.last().get().isFinishing) close()
    }

    private fun stop(name: String) { starts.remove(name); services.remove(name)?.onDestroy() }

    private fun show() {
        println("---- ${screens.last().get().javaClass.simpleName}")
        printViews(screens.last().get().window.decorView)
        dialog()?.let { println("---- dialog"); printViews(it.window!!.decorView) }
        val nm = Host.app.getSystemService(NotificationManager::class.java)
        shadowOf(nm).activeNotifications.forEach { n ->
            println("notice: ${n.notification.extras.getCharSequence(Notification.EXTRA_TITLE)} — ${n.notification.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        services.values.filterIsInstance<LinkService>().forEach {
            shadowOf(it).lastForegroundNotification?.let { n -> println("service notice: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}") }
        }
    }

    private fun printViews(root: View) = Host.views(root).filterIsInstance<TextView>().filter { it.text.isNotBlank() || it is EditText }.forEach {
        println(if (it is EditText) "[${it.text}] (${it.hint})" + (it.error?.let { e -> " ! $e" } ?: "")
            else if (it.isClickable) "<${it.text}>" else "${it.text}")
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val repo = System.getProperty("maven.repo.local") ?: (System.getProperty("user.home") + "/.m2/repository")
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            System.setProperty("robolectric.offline", "true")
            System.setProperty("robolectric.dependency.dir", "$repo/org/robolectric/android-all/15-robolectric-14663667-2")
            TrustRelay.install()
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            // The host's own threads (its main thread, AsyncTask's pool) would keep the JVM up after `quit`.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
