/*
 * Checks how Prefs derives the MQTT client id across a login and a logout, and which settings
 * survive the logout.
 */
package com.elleto.staffapp.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    @Test
    fun mqttClientIdKeepsItsDeviceSuffixAcrossLogins() {
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        val before = prefs.getMqttClientId()
        // Before any login, the id is staff- followed by six lowercase letters or digits.
        assertTrue(before, before.matches(Regex("staff-[a-z0-9]{6}")))
        prefs.saveLogin("t", "c01", "", "", "", "", "", "", "", "")
        prefs.remember = true
        prefs.account = "staff01"
        // After a login with client id c01, the same six-character suffix follows c01-. For
        // example, staff-ab12cd becomes c01-ab12cd.
        assertEquals("c01-" + before.removePrefix("staff-"), prefs.getMqttClientId())
        prefs.clearLogin()
        // A new Prefs instance sees the pre-login id again. The account and remember flag survive
        // clearLogin, but the session does not.
        assertEquals(before, Prefs(RuntimeEnvironment.getApplication()).getMqttClientId())
        assertEquals("staff01", prefs.account)
        assertTrue(prefs.remember && !prefs.isLoggedIn)
    }
}
