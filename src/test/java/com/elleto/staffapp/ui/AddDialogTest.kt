/*
 * Drives MainActivity's take-ticket dialog end to end against the test API server. Input arrives
 * the way devices send it: text set into the HID field, dialog keys clicked, or an NFC tag
 * dispatched through the Robolectric shadow. waitFor steps the main looper so pool results, flush
 * timers and posted runnables get to run. The cases check the resulting scan tip, wristband field,
 * toast and list rows.
 */
package com.elleto.staffapp.ui

import android.app.Dialog
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elleto.staffapp.R
import com.elleto.staffapp.freshServers
import com.elleto.staffapp.lastToast
import com.elleto.staffapp.storedLogin
import com.elleto.staffapp.waitFor
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AddDialogTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var a: MainActivity
    private lateinit var dialog: Dialog

    @Before
    fun setUp() {
        freshServers()
        storedLogin()
    }

    @After
    fun closeScreen() {
        if (::controller.isInitialized && !a.isDestroyed) controller.pause().stop().destroy()
    }

    private fun openDialog(typeTab: Int = R.id.tabTypeAll, title: String = "取号 · 助浴排队") {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        a = controller.get()
        // The seeded list has three rows, and waiting for them gives later row checks a known
        // starting count.
        waitFor("list") { customers().size == 3 }
        a.findViewById<View>(typeTab).performClick()
        a.findViewById<View>(R.id.btnAdd).performClick()
        dialog = a.addDialog!!
        // Waits for the title, because on the all tab the ticket type arrives from a worker
        // thread.
        waitFor("type of the ticket") { text(R.id.tvAddTitle) == title }
    }

    private fun customers(): List<String> {
        val rv = a.findViewById<RecyclerView>(R.id.rvQueue)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvCustomer).text.toString() }
    }

    private fun nfcHardware(): NfcAdapter {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // Makes NFC hardware present but leaves the adapter disabled; tests that need reading
        // enable it themselves.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        return NfcAdapter.getDefaultAdapter(app)
    }

    private fun text(id: Int) = dialog.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = dialog.findViewById<View>(id).performClick()

    private fun confirmTakesTicketFor(wristBand: String, told: String = "取号成功：3号，当前等待 2 人") {
        click(R.id.btnConfirm)
        // A new ticket shows as a row reading 手环 plus the wristband. The dialog must also be
        // closed, with addDialog cleared by its dismiss listener.
        waitFor("ticket in list") { customers().contains("手环 $wristBand") }
        assertEquals(told, lastToast())
        assertFalse(dialog.isShowing)
        assertNull(a.addDialog)
    }

    @Test
    fun hidScanOfBoundCardFillsWristbandAndTakesTicket() {
        openDialog()
        // Text set in one go acts as a scanner burst, and the lookup runs after the idle flush.
        dialog.findViewById<EditText>(R.id.etHid).setText("04A1B2C3")
        waitFor("lookup") { text(R.id.etWrist) == "W2001" }
        assertEquals("已识别手环 W2001", text(R.id.tvScanTip))
        // The HID field is emptied once the burst has been taken.
        assertEquals("", text(R.id.etHid))
        confirmTakesTicketFor("W2001")
    }

    @Test
    fun unboundCardShowsServerErrorAndArmsReaderAgain() {
        nfcHardware()
        openDialog()
        // With hardware present but disabled, arming at open fails and shows nfc_unavailable.
        assertEquals(a.getString(R.string.nfc_unavailable), text(R.id.tvScanTip))
        val nfc = NfcAdapter.getDefaultAdapter(a)
        shadowOf(nfc).setEnabled(true)
        dialog.findViewById<EditText>(R.id.etHid).setText("FFFF0000")
        waitFor("refusal") { text(R.id.tvScanTip) == "该IC卡未绑定手环" }
        // The refusal path re-armed reading, which succeeds this time because the adapter is now
        // enabled.
        assertTrue(shadowOf(nfc).isInReaderMode)
        assertEquals("", text(R.id.etWrist))
        click(R.id.btnClose)
        // Closing the dialog stops reader mode and clears addDialog.
        waitFor("reader stopped") { !shadowOf(nfc).isInReaderMode && a.addDialog == null }
    }

    @Test
    fun wristbandTypedWithDigitsAndLettersTakesTicketOfSelectedType() {
        // The meal tab fixes the ticket type and its title directly, and one fewer person waits
        // there than on the default type.
        openDialog(R.id.tabTypeMeal, "取号 · 就餐排队")
        click(R.id.btnManualInput)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.layoutManualInput).visibility)
        click(R.id.btnKb1)
        click(R.id.btnKb2)
        click(R.id.btnKeyLetter)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.kbdNumber).visibility)
        assertEquals(a.getString(R.string.tip_kbd_hint_alpha), text(R.id.tvKbdHint))
        val letters = dialog.findViewById<LinearLayout>(R.id.kbdAlpha).getChildAt(0) as LinearLayout
        letters.getChildAt(0).performClick() // A
        letters.getChildAt(1).performClick() // B
        // Delete removes B, which leaves 12A.
        click(R.id.btnKeyDelete)
        click(R.id.btnKeyLetter)
        assertEquals(a.getString(R.string.btn_key_letter), text(R.id.btnKeyLetter))
        assertEquals("12A", text(R.id.etWrist))
        confirmTakesTicketFor("12A", told = "取号成功：3号，当前等待 1 人")
    }

    @Test
    fun shortHidInputAndRepeatedCardAreDropped() {
        openDialog()
        val etHid = dialog.findViewById<EditText>(R.id.etHid)
        val tip = text(R.id.tvScanTip)
        // A three-character burst is flushed without any lookup, so the scan tip stays as it was.
        etHid.setText("123")
        waitFor("flush") { text(R.id.etHid).isEmpty() }
        assertEquals(tip, text(R.id.tvScanTip))

        etHid.setText("04A1B2C3")
        waitFor("lookup") { text(R.id.etWrist) == "W2001" }
        dialog.findViewById<EditText>(R.id.etWrist).setText("X9") // typed by hand: the card is dropped
        // The same card within SAME_CARD_MS is dropped, so the hand-typed X9 survives.
        etHid.setText("04A1B2C3")
        waitFor("flush") { text(R.id.etHid).isEmpty() }
        assertEquals("X9", text(R.id.etWrist))
        // Advances the looper clock, which Robolectric's SystemClock.elapsedRealtime follows, past
        // the 3000 ms window so the card is accepted again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        etHid.setText("04A1B2C3")
        waitFor("second lookup") { text(R.id.etWrist) == "W2001" }
    }

    @Test
    fun emptyConfirmShowsTipAndSendsNothing() {
        openDialog()
        click(R.id.btnConfirm)
        assertEquals(a.getString(R.string.need_wrist), lastToast())
        // Idles the looper once, so any request that had been sent would have time to land before
        // the checks.
        waitFor("nothing sent") { true }
        assertTrue(dialog.isShowing)
        assertEquals(3, customers().size)
    }

    @Test
    fun nfcTagReachesTheSameLookup() {
        shadowOf(nfcHardware()).setEnabled(true)
        openDialog()
        val nfc = NfcAdapter.getDefaultAdapter(a)
        assertTrue(shadowOf(nfc).isInReaderMode)
        // Bytes 04 A1 B2 C3 must resolve to the same wristband as the HID string 04A1B2C3.
        val uid = byteArrayOf(0x04, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte())
        shadowOf(nfc).dispatchTagDiscovered(Tag.createMockTag(uid, intArrayOf(), arrayOf<Bundle>(), 0L))
        waitFor("lookup") { text(R.id.etWrist) == "W2001" }
        confirmTakesTicketFor("W2001")
    }
}
