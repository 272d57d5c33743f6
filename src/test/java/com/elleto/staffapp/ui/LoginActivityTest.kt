/*
 * Exercises LoginActivity against the test API server. A successful login stores the session in
 * Prefs and starts MainActivity. A blank account or a refused password leaves the screen and the
 * stored session as they were, and a stored token skips the form. The remaining cases cover the
 * remember-account prefill and the density scaling applied at startup. The last case checks that a
 * CrashHandler report is shown, copied and consumed on the next login screen.
 */
package com.elleto.staffapp.ui

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.elleto.staffapp.R
import com.elleto.staffapp.StaffApplication
import com.elleto.staffapp.core.CrashHandler
import com.elleto.staffapp.core.Prefs
import com.elleto.staffapp.freshServers
import com.elleto.staffapp.lastToast
import com.elleto.staffapp.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = freshServers()

    /**
     * Fills in the form and taps login; callers wait for the asynchronous result themselves.
     */
    private fun login(account: String, password: String, remember: Boolean): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.etAccount).setText(account)
        a.findViewById<EditText>(R.id.etPassword).setText(password)
        a.findViewById<CheckBox>(R.id.cbRemember).isChecked = remember
        a.findViewById<TextView>(R.id.btnLogin).performClick()
        return a
    }

    @Test
    fun loginStoresSessionAndOpensQueueScreen() {
        val a = login("staff01", "123456", remember = true)
        // Success shows up as the login activity finishing.
        waitFor("main screen") { a.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        val prefs = Prefs(app)
        assertTrue(prefs.isLoggedIn)
        assertEquals("幸福里养老服务中心", prefs.companyName)
        assertEquals("queue/c01", prefs.topic)
        assertEquals("tcp://127.0.0.1:18830", prefs.broker)
        assertEquals("staff01", prefs.account)
    }

    @Test
    fun emptyAccountAsksForItAndSendsNothing() {
        val a = login("  ", "123456", remember = false)
        assertEquals("请输入账号", lastToast())
        // A blank account is refused before any request is sent, and the button stays enabled.
        assertTrue(a.findViewById<TextView>(R.id.btnLogin).isEnabled)
        // Idles the looper once, so a request sent by mistake would finish and be caught by the
        // checks below.
        waitFor("nothing") { true }
        assertFalse(a.isFinishing)
        assertFalse(Prefs(app).isLoggedIn)
    }

    @Test
    fun refusedLoginShowsServerMessage() {
        val a = login("staff01", "wrong", remember = false)
        waitFor("refusal") { lastToast() == "账号或密码错误" }
        assertFalse(a.isFinishing)
        assertFalse(Prefs(app).isLoggedIn)
        // After the refusal, the button label is back to its normal login text.
        assertEquals(app.getString(R.string.btn_login), a.findViewById<TextView>(R.id.btnLogin).text.toString())
    }

    @Test
    fun storedTokenGoesStraightToQueueScreen() {
        // Only a token is stored, with no login request made, and the screen still forwards at
        // once.
        Prefs(app).token = "t-1"
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(a.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun rememberedAccountIsPrefilledAfterLogout() {
        val first = login("staff01", "123456", remember = true)
        waitFor("login") { first.isFinishing }
        // clearLogin keeps the remembered account, so the next screen is prefilled and the box is
        // checked.
        Prefs(app).clearLogin()
        val next = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("staff01", next.findViewById<EditText>(R.id.etAccount).text.toString())
        assertTrue(next.findViewById<CheckBox>(R.id.cbRemember).isChecked)

        // A login with remember turned off leaves nothing to prefill after the next logout.
        val unchecked = login("staff01", "123456", remember = false)
        waitFor("login") { unchecked.isFinishing }
        Prefs(app).clearLogin()
        val third = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("", third.findViewById<EditText>(R.id.etAccount).text.toString())
    }

    @Test
    @Config(qualifiers = "w1920dp-h1200dp-land-mdpi")
    fun screenIsScaledToTheDesignShortEdge() {
        val metrics = Robolectric.buildActivity(LoginActivity::class.java).setup().get().resources.displayMetrics
        // At mdpi the 1200 dp short edge is 1200 px. Density 1.5 matches a design short edge of
        // 800, and densityDpi follows as 160 × 1.5 = 240.
        assertEquals(1.5f, metrics.density)
        assertEquals(240, metrics.densityDpi)
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    fun scaleOutsideSafeRangeKeepsSystemDensity() {
        val metrics = Robolectric.buildActivity(LoginActivity::class.java).setup().get().resources.displayMetrics
        // A 320 dp short edge over the same 800 would need 0.4. That scale is refused, so density
        // stays at the system 1.0.
        assertEquals(1.0f, metrics.density)
    }

    @Test
    fun uncaughtCrashIsShownOnNextLoginScreenAndCopied() {
        // The process-wide handler was installed for the first test's files; install it afresh for this one.
        CrashHandler::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(CrashHandler, false)
        Thread.setDefaultUncaughtExceptionHandler(null)
        (app as StaffApplication).onCreate()
        // The thread dies with an uncaught exception, which the freshly installed handler records;
        // join waits until that is done.
        Thread { throw IllegalStateException("boom at counter") }.apply { start(); join() }

        Robolectric.buildActivity(LoginActivity::class.java).setup()
        // The report appears in an alert dialog on the next login screen.
        waitFor("crash dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val report = shadowOf(dialog).message.toString()
        assertTrue(report, report.contains("IllegalStateException: boom at counter"))
        // The positive button copies the full report text to the clipboard and shows a toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("copied") { lastToast() == app.getString(R.string.crash_dialog_copied) }
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(report, clip.getItemAt(0).text.toString())
        // Once the report has been shown it is consumed, so takeLastCrash returns null.
        assertNull(CrashHandler.takeLastCrash(app))
    }
}
