package com.elleto.staffapp

import android.os.Looper
import com.elleto.staffapp.core.Prefs
import com.elleto.staffapp.net.Api
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.QueueApiServer
import java.time.Duration

/** Stand-ins up and back at their seed. */
fun freshServers() {
    QueueApiServer.start()
    QueueApiServer.reset()
}

/** Runs the main looper (its clock moving on in small steps) until cond holds or 15 s pass. */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what (last toast: ${lastToast()})" }
        Thread.sleep(20)
    }
}

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

/** Logs in against the stand-in as LoginActivity does and stores the session. */
fun storedLogin(): Prefs {
    val u = Api.login("staff01", "123456")
    return Prefs(RuntimeEnvironment.getApplication()).apply {
        saveLogin(u.token, u.clientId, u.companyId, u.companyName, u.name, u.typeId, u.topic, u.broker, u.mqttUser, u.mqttPass)
    }
}
