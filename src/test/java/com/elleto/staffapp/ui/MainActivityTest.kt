/*
 * Runs MainActivity under Robolectric in a landscape 1280×800 dp configuration and checks its
 * queue screen: the list with its counts, the status and type tabs, row actions, calling with
 * speech, broker-pushed refreshes and the more menu. Each test runs freshServers() and
 * storedLogin() first, then opens the screen with open(). The views fill in asynchronously, so
 * tests poll with waitFor and read them back through the row and text helpers. closeScreen tears
 * the activity down after each test.
 */
package com.elleto.staffapp.ui

import android.app.Application
import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elleto.staffapp.R
import com.elleto.staffapp.core.Prefs
import com.elleto.staffapp.freshServers
import com.elleto.staffapp.lastToast
import com.elleto.staffapp.model.QueueItem
import com.elleto.staffapp.net.Api
import com.elleto.staffapp.storedLogin
import com.elleto.staffapp.voice.TtsPlayer
import com.elleto.staffapp.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.QueueApiServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class MainActivityTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var prefs: Prefs
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * The activity under test. It is set only by open(), which is why closeScreen checks the
     * controller before reading it.
     */
    private lateinit var a: MainActivity

    @Before
    fun setUp() {
        freshServers()
        prefs = storedLogin()
    }

    @After
    fun closeScreen() {
        // Tests that never call open() leave controller uninitialized.
        // brokerMessageRefreshesListUntilScreenCloses destroys the activity itself, so the
        // isDestroyed check stops the lifecycle from being driven a second time.
        if (::controller.isInitialized && !a.isDestroyed) controller.pause().stop().destroy()
    }

    private fun open() {
        // setup() drives the activity through create, start and resume, so the screen is live
        // before any polling starts.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        a = controller.get()
    }

    /**
     * Only the RecyclerView's laid-out children are returned, not every adapter item. A longer
     * list would show only the rows that fit on screen.
     */
    private fun rows(): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.rvQueue)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** Each row as "number type". */
    private fun shown() = rows().map {
        "${it.findViewById<TextView>(R.id.tvNumber).text} ${it.findViewById<TextView>(R.id.tvType).text}"
    }

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = a.findViewById<View>(id).performClick()
    private fun rowClick(row: Int, id: Int) = rows()[row].findViewById<View>(id).performClick()

    @Test
    fun queueScreenShowsShopStatsTabsAndSortedList() {
        open()
        // The list and title arrive after open() returns, so the test waits for both before it
        // asserts.
        waitFor("list") { shown().size == 3 && text(R.id.tvTitle) == "幸福里养老服务中心" }
        // number first, then id: ticket 1 of both types before ticket 2
        assertEquals(listOf("1 助浴排队", "1 就餐排队", "2 助浴排队"), shown())
        // The counts come from the server's stats: three waiting, one done and none cancelled. The
        // waiting count matches the three rows.
        assertEquals(listOf("3", "1", "0"), listOf(text(R.id.tvStatWaiting), text(R.id.tvStatDone), text(R.id.tvStatCancel)))
        assertTrue(a.findViewById<View>(R.id.tabWaiting).isSelected && a.findViewById<View>(R.id.tabTypeAll).isSelected)

        click(R.id.tabDone)
        waitFor("done tab") { shown() == listOf("2 就餐排队") }
        assertFalse(a.findViewById<View>(R.id.tabWaiting).isSelected)
        // Rows on the done tab hide their action buttons.
        assertEquals(View.GONE, rows()[0].findViewById<View>(R.id.llActions).visibility)

        click(R.id.tabCancel)
        waitFor("empty") { a.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }
        // An empty tab shows empty_list. The failed-list test expects list_degraded_empty here
        // instead.
        assertEquals(a.getString(R.string.empty_list), text(R.id.tvEmpty))

        click(R.id.tabWaiting)
        click(R.id.tabTypeMeal)
        // The type filter scopes the counts as well as the rows. Waiting drops from 3 to 1 when
        // only the meal type is shown.
        waitFor("meal") { shown() == listOf("1 就餐排队") && text(R.id.tvStatWaiting) == "1" }
        assertEquals(View.GONE, a.findViewById<View>(R.id.pbLoading).visibility)
    }

    @Test
    fun failedListFallsBackToQueueAndSaysSo() {
        // With getList answering 503, the three rows still appear, so they come from another
        // source. tvEmpty then carries the degraded-list text.
        QueueApiServer.down.add("getList")
        open()
        waitFor("degraded list") { shown().size == 3 }
        assertEquals(a.getString(R.string.list_degraded_empty), text(R.id.tvEmpty))
        assertEquals("3", text(R.id.tvStatWaiting))
    }

    @Test
    fun rowSkipAndFinishReachServerAndRefresh() {
        open()
        waitFor("list") { shown().size == 3 }
        rowClick(0, R.id.btnSkip)
        // The toast shows the server's reply message. The skipped ticket leaves the waiting tab.
        waitFor("skipped") { lastToast() == "1号已过号" && shown() == listOf("1 就餐排队", "2 助浴排队") }
        rowClick(0, R.id.btnFinish)
        waitFor("finished") { lastToast() == "1号已完成" && shown() == listOf("2 助浴排队") }
        // Finishing a ticket raises the done count from 1 to 2.
        assertEquals("2", text(R.id.tvStatDone))

        // The stub never issued this token, so the next action is refused, and the refusal text
        // reaches the toast.
        prefs.token = "expired"
        rowClick(0, R.id.btnSkip)
        waitFor("refusal") { lastToast() == "登录已失效，请重新登录" }
    }

    @Test
    fun callAnnouncesTheCalledTicket() {
        val players = ArrayList<MediaPlayer>()
        // A 60-second duration keeps each shadow player playing long enough to be observed. The
        // create listener collects every MediaPlayer the app makes.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        open()
        waitFor("list") { shown().size == 3 }
        rowClick(0, R.id.btnCall)
        waitFor("called") { lastToast() == "1号已叫号" }
        waitFor("speech playing") { players.any { it.isPlaying } }
        // The downloaded speech is cached under a staff_tts_ name. A WAV file starts with "RIFF".
        val audio = app.cacheDir.listFiles()!!.single { it.name.startsWith("staff_tts_") }.readBytes()
        assertEquals("RIFF", String(audio, 0, 4))
        assertEquals("请1号到助浴排队",
            a.callVoiceText(QueueItem(1, "1", 1, "助浴排队", 1, "进行中", "", "", "", "")))

        // two calls in quick succession: the later one's speech replaces the earlier's, never both
        players.clear()
        TtsPlayer.speak("请2号到助浴排队")
        TtsPlayer.speak("请3号到助浴排队")
        waitFor("both downloaded") { players.size == 2 }
        // Two downloads create two players, but only one of them reaches STARTED.
        assertEquals(1, players.count { shadowOf(it).state == ShadowMediaPlayer.State.STARTED })
    }

    @Test
    fun callNextCallsSelectedRowElseNextWaiting() {
        open()
        waitFor("list") { shown().size == 3 }
        rows()[0].performClick()
        rows()[0].performClick() // a second tap clears the selection
        rows()[2].performClick()
        // Row 0 was tapped twice, so only row 2 ("2 助浴排队") stays selected.
        waitFor("selection") { rows().map { it.isSelected } == listOf(false, false, true) }
        click(R.id.btnCall)
        waitFor("selected called") { lastToast() == "2号已叫号" }
        waitFor("refreshed") { rows().none { it.isSelected } }
        click(R.id.btnCall)
        // With no selection, btnCall calls the next waiting ticket. The toast shows the server's
        // announcement text rather than a "已叫号" message.
        waitFor("next called") { lastToast() == "请1号到助浴排队" }
    }

    @Test
    fun brokerMessageRefreshesListUntilScreenCloses() {
        open()
        // The test waits for the broker connection first, so the pushed message cannot be missed.
        waitFor("connected") { a.mqtt.connected && shown().size == 3 }
        // The ticket is taken through Api directly, not through the screen, so only the broker
        // message can trigger the refresh.
        Api.takeTicket(prefs.token, 2, "", "W3001", "") // another counter takes a ticket
        waitFor("pushed refresh") { shown().size == 4 }
        controller.pause().stop().destroy()
        assertFalse(a.mqtt.connected)
    }

    @Test
    fun moreMenuRefreshesAndLogsOut() {
        open()
        waitFor("connected") { a.mqtt.connected && shown().size == 3 }
        // With the broker disconnected, the refresh can come only from menu item 0.
        a.mqtt.disconnect()
        Api.takeTicket(prefs.token, 1, "", "W3002", "")
        click(R.id.btnMore)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitFor("refreshed") { shown().size == 4 }

        click(R.id.btnMore)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertTrue(a.isFinishing)
        // A new Prefs reads the stored login state, not the state held by the test's own instance.
        assertFalse(Prefs(app).isLoggedIn)
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }
}
