/*
 * Drives the staff queue screen. It keeps the selected status and type tab, loads the list and
 * counts through Api on a single worker thread, and posts each result back to the main handler
 * before touching views. Row actions, the call button and incoming MQTT messages all end in a
 * fresh loadList, so the screen is rebuilt from the server rather than patched locally. The
 * take-ticket dialog keeps its state in shared Ref cells. Helper objects and companion functions
 * pass these cells between them to turn HID scanner keystrokes or NFC tags into a card lookup, and
 * then into a takeTicket call. onDestroy closes the dialog, then MQTT, speech and the pool, in
 * that order.
 */
package com.elleto.staffapp.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elleto.staffapp.R
import com.elleto.staffapp.core.AppConfig
import com.elleto.staffapp.core.Prefs
import com.elleto.staffapp.core.ScreenAdapter
import com.elleto.staffapp.model.QueueItem
import com.elleto.staffapp.mqtt.MqttManager
import com.elleto.staffapp.net.Api
import com.elleto.staffapp.voice.TtsPlayer
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/** 排队主界面：统计、状态/类型切换、列表操作、叫号、取号弹窗与 MQTT 实时刷新。 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other use; companion helpers read prefs.token through this
     * field.
     */
    lateinit var prefs: Prefs
    /**
     * Worker results and NFC tag callbacks are posted to this main-thread handler. Companion
     * helpers also use it to cancel the pending HID flush.
     */
    val main = Handler(Looper.getMainLooper())
    /**
     * Every Api call from this screen queues on this single thread and runs in submission order.
     * So a loadList queued after an action starts only after that action has returned.
     */
    internal val pool = Executors.newSingleThreadExecutor()
    /**
     * Holds the dialog that is currently open, or null. It blocks a second dialog from opening and
     * lets NFC failures write their tip into the open one.
     */
    var addDialog: Dialog? = null

    private lateinit var tvTitle: TextView
    private lateinit var tvStatWaiting: TextView
    private lateinit var tvStatDone: TextView
    private lateinit var tvStatCancel: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var pbLoading: ProgressBar
    private lateinit var adapter: QueueAdapter
    /**
     * tab and type hold the values selected from statusTabs and typeTabs, and every list request
     * reads them.
     */
    private var tab = AppConfig.TAB_WAITING
    private var type = AppConfig.TYPE_ALL
    /**
     * Pairs of view id and value. updateTabs marks the view whose value equals the current tab or
     * type.
     */
    private val statusTabs = listOf(R.id.tabWaiting to AppConfig.TAB_WAITING, R.id.tabDone to AppConfig.TAB_DONE,
        R.id.tabCancel to AppConfig.TAB_CANCEL)
    private val typeTabs = listOf(R.id.tabTypeAll to AppConfig.TYPE_ALL, R.id.tabTypeBath to AppConfig.TYPE_BATH,
        R.id.tabTypeMeal to AppConfig.TYPE_MEAL)

    /**
     * Callable helpers built over this activity. The adapter callbacks and callNext run them
     * inside act, and voiceText supplies the spoken text.
     */
    private val skipItem = SkipQueueItem(this)
    private val callItem = CallQueueItem(this)
    private val finishItem = FinishQueueItem(this)
    private val voiceText = VoiceTextQueueItem(this)

    /** 收到任意推送即刷新列表（回调在 Paho 线程，切回主线程）。 */
    internal val mqtt = MqttManager { _, _ -> main.post { if (!isDestroyed) loadList() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so the views inflated below use whatever display metrics it
        // sets.
        ScreenAdapter.adapt(this)
        prefs = Prefs(this)
        setContentView(R.layout.activity_main)
        tvTitle = findViewById(R.id.tvTitle)
        tvStatWaiting = findViewById(R.id.tvStatWaiting)
        tvStatDone = findViewById(R.id.tvStatDone)
        tvStatCancel = findViewById(R.id.tvStatCancel)
        tvEmpty = findViewById(R.id.tvEmpty)
        pbLoading = findViewById(R.id.pbLoading)

        // Only onCall passes the row as announce, so only a successful call is spoken. Skip and
        // finish just show a toast and reload.
        adapter = QueueAdapter(
            onSkip = { item -> act { skipItem(item) } },
            onCall = { item -> act(item) { callItem(item) } },
            onFinish = { item -> act { finishItem(item) } }
        )
        val rv = findViewById<RecyclerView>(R.id.rvQueue)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        // A tab click stores its value, restyles both groups and reloads the list. It does this
        // even when the value has not changed.
        for ((id, value) in statusTabs) findViewById<View>(id).setOnClickListener { tab = value; updateTabs(); loadList() }
        for ((id, value) in typeTabs) findViewById<View>(id).setOnClickListener { type = value; updateTabs(); loadList() }
        findViewById<View>(R.id.btnCall).setOnClickListener { callNext() }
        findViewById<View>(R.id.btnAdd).setOnClickListener { showAddDialog() }
        findViewById<View>(R.id.btnMore).setOnClickListener { showMore() }

        // The saved company name shows at once. loadCompany replaces it when the server returns a
        // non-empty name.
        tvTitle.text = prefs.companyName
        updateTabs()
        loadCompany()
        loadList()
        // Connects on its own thread rather than on the pool, so however long connect takes it
        // never delays the list requests queued there.
        Thread { mqtt.connect(prefs.broker, prefs.getMqttClientId(), prefs.mqttUser, prefs.mqttPass, prefs.topic) }.start()
    }

    private fun updateTabs() {
        // Walks both groups with their current value. For example, with tab at TAB_DONE only the
        // tabDone view is selected and gets bg_tab_sel and white text.
        for ((ids, current) in listOf(statusTabs to tab, typeTabs to type)) for ((id, value) in ids) {
            val v = findViewById<TextView>(id)
            v.isSelected = value == current
            v.setBackgroundResource(if (v.isSelected) R.drawable.bg_tab_sel else R.drawable.bg_tab_unsel)
            v.setTextColor(getColor(if (v.isSelected) R.color.white else R.color.text_primary))
        }
    }

    private fun loadCompany() {
        // The token is read on the main thread, and only its value crosses into the worker, so the
        // worker never reads Prefs itself.
        val token = prefs.token
        pool.execute {
            try {
                val name = Api.companyInfo(token).companyName
                // An empty name keeps the title already shown.
                main.post { if (name.isNotEmpty()) tvTitle.text = name }
            } catch (e: Exception) {
                main.post { toast(e.message ?: "获取门店信息失败") }
            }
        }
    }

    /** 按当前状态/类型取列表；getList 失败时退到轻量 getQueue。 */
    private fun loadList() {
        pbLoading.visibility = View.VISIBLE
        val token = prefs.token
        // The waiting tab is sent as ST_QUEUING; every other tab is sent as its own number in text
        // form.
        val status = if (tab == AppConfig.TAB_WAITING) AppConfig.ST_QUEUING else tab.toString()
        val typeId = type
        pool.execute {
            // If getList throws, getQueue is tried. The result holds a failure only when both
            // calls throw.
            val result = runCatching { Api.getList(token, status, typeId, 1, AppConfig.PAGE_SIZE) }
                .recoverCatching { Api.getQueue(token) }
            main.post {
                // Pool tasks can finish after the screen is gone, so the posted block checks
                // isDestroyed before touching any view.
                if (isDestroyed) return@post
                pbLoading.visibility = View.GONE
                // On failure the message is shown and the screen falls back to an empty list with
                // all counts at zero. This clears old rows and counts instead of leaving them up.
                val r = result.getOrElse {
                    toast(it.message ?: "加载失败，请检查网络")
                    Api.ListResult(emptyList(), 0, Api.Stats(0, 0, 0, 0))
                }
                tvStatWaiting.text = r.stats.queuing.toString()
                tvStatDone.text = r.stats.done.toString()
                tvStatCancel.text = r.stats.cancel.toString()
                // Rows are ordered by QueueNumberSortKey, and QueueIdSortKey decides ties.
                adapter.submit(r.list.sortedWith(compareBy(QueueNumberSortKey, QueueIdSortKey)))
                // The empty text is chosen by r.degraded, but it is only visible when the list is
                // empty.
                tvEmpty.setText(if (r.degraded) R.string.list_degraded_empty else R.string.empty_list)
                tvEmpty.visibility = if (r.list.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    /** 在工作线程执行一次操作，提示服务端文案并刷新；announce 非空时叫号成功后播报。 */
    private fun act(announce: QueueItem? = null, action: () -> String) {
        // The action runs on the pool. An empty reply turns into 操作成功, and a thrown exception's
        // message becomes the toast instead.
        pool.execute {
            val msg = try {
                action().ifEmpty { "操作成功" }.also {
                    // Speech is posted only when action returns normally, because a throw skips
                    // also. For example, a failed call shows the error toast without any
                    // announcement.
                    announce?.let { item -> main.post { TtsPlayer.speak(voiceText(item)) } }
                }
            } catch (e: Exception) {
                e.message ?: "操作失败"
            }
            // The toast always appears, but the reload is skipped once the screen is destroyed.
            main.post { toast(msg); if (!isDestroyed) loadList() }
        }
    }

    /** 有选中行时叫该行，否则按当前类型叫下一个。 */
    private fun callNext() {
        val selected = adapter.selectedItem()
        if (selected != null) {
            // The selected row is passed as announce, so it is spoken. The fallback below passes
            // no row, so nothing is announced.
            act(selected) { callItem(selected) }
            return
        }
        val token = prefs.token
        val typeId = type
        // The next-in-line call always sends DEFAULT_STATION_ID along with the current type.
        act { Api.callNext(token, typeId, AppConfig.DEFAULT_STATION_ID) }
    }

    /**
     * Builds the call text from the row's number and type text. For example, number 12 gives 请12号到
     * followed by typeText.
     */
    fun callVoiceText(item: QueueItem): String = "请${item.number}号到${item.typeText}"

    private fun showMore() {
        AlertDialog.Builder(this)
            .setItems(arrayOf(getString(R.string.btn_refresh), getString(R.string.btn_logout))) { _, which ->
                if (which == 0) { loadCompany(); loadList() } else logout()
            }
            .show()
    }

    private fun logout() {
        mqtt.disconnect()
        // The session is cleared before LoginActivity starts, because LoginActivity with a token
        // still stored forwards straight back to this screen.
        prefs.clearLogin()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    // ---------- 取号弹窗 ----------

    private fun showAddDialog() {
        // A second tap while the dialog is showing is ignored, so only one set of readers and
        // watchers exists at a time.
        if (addDialog?.isShowing == true) return
        val dialog = Dialog(this, R.style.AppCenterDialog)
        dialog.setContentView(R.layout.dialog_add_queue)
        addDialog = dialog
        val tvAddTitle = dialog.findViewById<TextView>(R.id.tvAddTitle)
        val tvScanTip = dialog.findViewById<TextView>(R.id.tvScanTip)
        val etHid = dialog.findViewById<EditText>(R.id.etHid)
        val etWrist = dialog.findViewById<EditText>(R.id.etWrist)
        val btnManualInput = dialog.findViewById<TextView>(R.id.btnManualInput)
        val layoutManualInput = dialog.findViewById<View>(R.id.layoutManualInput)
        val kbdNumber = dialog.findViewById<View>(R.id.kbdNumber)
        val kbdAlpha = dialog.findViewById<LinearLayout>(R.id.kbdAlpha)
        val btnKeyLetter = dialog.findViewById<TextView>(R.id.btnKeyLetter)
        val tvKbdHint = dialog.findViewById<TextView>(R.id.tvKbdHint)

        // These Ref cells are shared mutable boxes. The lambdas, helper objects and companion
        // functions below all read and write the same dialog state through them; resolving marks a
        // card lookup in flight.
        val resolving = Ref.BooleanRef()
        val manualMode = Ref.BooleanRef()
        // Scanner capture is on from the start, and turning on manual mode switches it off.
        val hidCapture = Ref.BooleanRef().apply { element = true }
        val suppressWatch = Ref.BooleanRef()
        val alphaMode = Ref.BooleanRef()
        // lastUid and lastUidAt remember the last accepted card for the SAME_CARD_MS check.
        // pendingIcCard holds a resolved card until confirm, or until a keyboard key clears it.
        val lastUid = Ref.ObjectRef<String?>()
        val lastUidAt = Ref.LongRef()
        val pendingIcCard = Ref.ObjectRef<String?>()
        // Holds the function that starts card reading. That function receives this same cell, so
        // any code holding only the cell can re-arm reading later, as applyAddDialogState does.
        val armReader = Ref.ObjectRef<(() -> Unit)?>()
        val hidBuf = StringBuilder()
        val kbKeys = ArrayList<View>()
        // flush is lateinit because hidFlushRunnable must exist before the flush object that takes
        // it. The runnable only calls flush when it actually runs, by which time flush is set.
        lateinit var flush: ShowAddDialogHidFlush
        val hidFlushRunnable = Runnable { flush() }
        flush = ShowAddDialogHidFlush(hidBuf, etHid, hidCapture, this, hidFlushRunnable, resolving, lastUid, lastUidAt,
            tvScanTip, pendingIcCard, manualMode, suppressWatch, etWrist, btnManualInput, kbKeys, kbdNumber, kbdAlpha,
            alphaMode, btnKeyLetter, tvKbdHint, armReader)
        armReader.element = ShowAddDialogStartReader(manualMode, this, resolving, lastUid, lastUidAt, tvScanTip, hidBuf,
            hidFlushRunnable, etHid, pendingIcCard, hidCapture, suppressWatch, etWrist, btnManualInput, kbKeys, kbdNumber,
            kbdAlpha, alphaMode, btnKeyLetter, tvKbdHint, armReader)
        // The HID watcher gets hidBuf, the flush runnable and HID_IDLE_MS. In the tests, text set
        // into etHid reaches a card lookup once that idle time has passed.
        etHid.addTextChangedListener(ShowAddDialogHidWatcher(hidCapture, hidBuf, this, hidFlushRunnable, HID_IDLE_MS))
        // This watcher shares suppressWatch and pendingIcCard. That is why code that writes
        // etWrist raises suppressWatch around its setText.
        etWrist.addTextChangedListener(ShowAddDialogPendingWatcher(suppressWatch, pendingIcCard))

        // 数字键 0-9 的 index 即数字；字母键 index 10-35 对应 A-Z；删除键 -1
        val digitIds = intArrayOf(R.id.btnKb0, R.id.btnKb1, R.id.btnKb2, R.id.btnKb3, R.id.btnKb4, R.id.btnKb5,
            R.id.btnKb6, R.id.btnKb7, R.id.btnKb8, R.id.btnKb9)
        // Index i is both the key's position and its digit. Every key is also kept in kbKeys, so a
        // lookup can disable the whole keyboard at once.
        digitIds.forEachIndexed { i, id ->
            val key = dialog.findViewById<View>(id)
            key.setOnClickListener(DialogKeyClickListener(etWrist, pendingIcCard, this, dialog, i))
            kbKeys.add(key)
        }
        ('A'..'Z').chunked(7).forEachIndexed { row, letters ->
            val line = LinearLayout(this)
            // chunked(7) gives the rows A-G, H-N, O-U and V-Z, so the last row has only five keys.
            letters.forEachIndexed { col, c ->
                val key = TextView(this, null, 0, R.style.DialogKey)
                key.text = c.toString()
                // The index is 10 + row * 7 + col. For example, row 1, col 2 gives 19, which the
                // index rule of onDialogKeyClick reads as 'A' + 9 = J.
                key.setOnClickListener(DialogKeyClickListener(etWrist, pendingIcCard, this, dialog, 10 + row * 7 + col))
                // A width of 0 with weight 1 splits each row evenly, so the keys in the five-key
                // row come out wider. The height is 44 times density, in pixels.
                line.addView(key, LinearLayout.LayoutParams(0, (44 * resources.displayMetrics.density).toInt(), 1f))
                kbKeys.add(key)
            }
            // Each row becomes its own horizontal line inside kbdAlpha.
            kbdAlpha.addView(line)
        }
        val btnKeyDelete = dialog.findViewById<View>(R.id.btnKeyDelete)
        // The delete key uses index -1 and sits in kbKeys with the rest, so it is disabled during
        // lookups too.
        btnKeyDelete.setOnClickListener(DialogKeyClickListener(etWrist, pendingIcCard, this, dialog, -1))
        kbKeys.add(btnKeyDelete)
        btnKeyLetter.setOnClickListener(KeyboardSwitchClickListener(alphaMode, manualMode, kbdNumber, kbdAlpha,
            btnKeyLetter, this, tvKbdHint))

        btnManualInput.setOnClickListener {
            // Manual mode and scanner capture are kept as opposites here, and finishLookup
            // restores the same rule after a lookup.
            manualMode.element = !manualMode.element
            hidCapture.element = !manualMode.element
            layoutManualInput.visibility = if (manualMode.element) View.VISIBLE else View.GONE
            btnManualInput.setText(if (manualMode.element) R.string.btn_manual_collapse else R.string.btn_manual_input)
            if (manualMode.element) {
                // Entering manual mode stops NFC reading. Leaving it refocuses etHid so scanner
                // keystrokes land there, and re-arms reading.
                stopIcCardReading()
                tvScanTip.setText(R.string.tip_manual_input)
            } else {
                tvScanTip.setText(R.string.tip_scan_ring)
                etHid.requestFocus()
                armReader.element?.invoke()
            }
        }

        // 票的类型：当前类型页签；“全部”时取今日第一个营业类型
        var addType = type
        // The title first names the tab's own type. On the all tab it is replaced once the type
        // list returns.
        tvAddTitle.text = getString(R.string.add_title, Api.typeName(addType))
        if (addType == AppConfig.TYPE_ALL) {
            val token = prefs.token
            pool.execute {
                // firstOrNull leaves addType at TYPE_ALL when the list is empty. A failure shows
                // its message in the scan tip instead.
                val first = runCatching { Api.getType(token).firstOrNull() }
                main.post {
                    // t.first becomes the ticket type and t.second the name shown in the title.
                    first.onSuccess { t -> if (t != null) { addType = t.first; tvAddTitle.text = getString(R.string.add_title, t.second) } }
                        .onFailure { tvScanTip.text = it.message }
                }
            }
        }

        dialog.findViewById<View>(R.id.btnConfirm).setOnClickListener {
            // The resolved card, if any, is sent together with the typed wristband. Confirm only
            // needs one of the two to be present.
            val card = pendingIcCard.element.orEmpty()
            val wrist = etWrist.text.toString().trim()
            if (card.isEmpty() && wrist.isEmpty()) {
                toast(getString(R.string.need_wrist))
                return@setOnClickListener
            }
            val token = prefs.token
            // addType is read at tap time, so a tap before the type list returns sends the tab's
            // own value.
            val typeId = addType
            pool.execute {
                try {
                    val t = Api.takeTicket(token, typeId, card, wrist, "")
                    // On success, dismissing the dialog runs the cleanup in the dismiss listener,
                    // and then the list reloads.
                    main.post {
                        toast("取号成功：${t.number}号，当前等待 ${t.waitingCount} 人")
                        dialog.dismiss()
                        loadList()
                    }
                } catch (e: Exception) {
                    // On failure the dialog stays open with its input intact, so the same ticket
                    // can be tried again.
                    main.post { toast(e.message ?: "取号失败") }
                }
            }
        }
        dialog.findViewById<View>(R.id.btnClose).setOnClickListener { dialog.dismiss() }
        dialog.setOnDismissListener {
            // Every dismissal, by any route, stops NFC reading and cancels a half-read scanner
            // burst.
            stopIcCardReading()
            showAddDialogClearHid(hidBuf, this, hidFlushRunnable)
            // addDialog is cleared only while it still refers to this dialog.
            if (addDialog === dialog) addDialog = null
        }
        dialog.show()
        // Focus moves to etHid before reading is armed, so the scanner's very first keystroke is
        // captured.
        etHid.requestFocus()
        armReader.element?.invoke()
    }

    /** NFC 读卡模式：标签 id 转成大写十六进制串，回主线程交给 onUid；无 NFC 或未开启时 onFail。 */
    fun startIcCardReading(onUid: (String) -> Unit, onFail: () -> Unit) {
        // A missing adapter and a disabled one both end in onFail. Each shows its own tip in the
        // open dialog.
        val nfc = NfcAdapter.getDefaultAdapter(this)
        if (nfc == null || !nfc.isEnabled) {
            addDialog?.findViewById<TextView>(R.id.tvScanTip)
                ?.setText(if (nfc == null) R.string.nfc_unsupported else R.string.nfc_unavailable)
            onFail()
            return
        }
        // Reader mode delivers tags off the main thread, which is why the result is posted. The
        // flags cover NFC-A, B, F and V and skip the NDEF check, since only the tag id is used.
        nfc.enableReaderMode(this, { tag ->
            val uid = tag.id.joinToString("", transform = ByteHexFormatter)
            main.post { onUid(uid) }
        }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F or
            NfcAdapter.FLAG_READER_NFC_V or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
    }

    private fun stopIcCardReading() {
        // Reader mode is turned off only on an enabled adapter; with no adapter this does nothing.
        NfcAdapter.getDefaultAdapter(this)?.let { if (it.isEnabled) it.disableReaderMode(this) }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    override fun onDestroy() {
        super.onDestroy()
        // The dialog is dismissed first so its listener stops NFC while the activity still exists.
        // shutdown lets already queued tasks finish, and the list and action posts check
        // isDestroyed.
        addDialog?.dismiss()
        mqtt.disconnect()
        TtsPlayer.destroy()
        pool.shutdown()
    }

    companion object {
        /** HID 读卡器逐字输入，停顿这么久视为一次刷卡结束。 */
        private const val HID_IDLE_MS = 300L

        /** 同一张卡在此时间内重复刷入时忽略。 */
        private const val SAME_CARD_MS = 3000L

        /**
         * Empties the buffer and cancels any scheduled flush, so a partial burst can never be
         * flushed later.
         */
        fun showAddDialogClearHid(hidBuf: StringBuilder, activity: MainActivity, hidFlushRunnable: Runnable) {
            hidBuf.setLength(0)
            activity.main.removeCallbacks(hidFlushRunnable)
        }

        /** 读到卡号：去重后在工作线程查绑定手环，结果回主线程。 */
        fun showAddDialogOnCardFound(
            resolving: Ref.BooleanRef, lastUid: Ref.ObjectRef<String?>, lastUidAt: Ref.LongRef, tvScanTip: TextView,
            activity: MainActivity, hidBuf: StringBuilder, hidFlushRunnable: Runnable, etHid: EditText,
            pendingIcCard: Ref.ObjectRef<String?>, manualMode: Ref.BooleanRef, hidCapture: Ref.BooleanRef,
            suppressWatch: Ref.BooleanRef, etWrist: EditText, btnManualInput: TextView, kbKeys: ArrayList<View>,
            kbdNumber: View, kbdAlpha: LinearLayout, alphaMode: Ref.BooleanRef, btnKeyLetter: TextView,
            tvKbdHint: TextView, armReader: Ref.ObjectRef<(() -> Unit)?>, uid: String,
        ) {
            // While a lookup is in flight, further cards are dropped rather than queued.
            if (resolving.element) return
            val now = SystemClock.elapsedRealtime()
            // The window is measured from the last accepted read on the monotonic clock. For
            // example, the same uid accepted at 1000 ms and seen again at 3500 ms is dropped (2500
            // < 3000); at 4100 ms it passes.
            if (uid == lastUid.element && now - lastUidAt.element < SAME_CARD_MS) return
            lastUid.element = uid
            lastUidAt.element = now
            resolving.element = true
            showAddDialogClearHid(hidBuf, activity, hidFlushRunnable)
            // Keys and the manual toggle stay disabled until finishLookup, so the dialog keyboard
            // cannot change the wristband mid-lookup.
            kbKeys.forEach { it.isEnabled = false }
            btnManualInput.isEnabled = false
            tvScanTip.setText(R.string.tip_resolving)
            val token = activity.prefs.token
            activity.pool.execute {
                val next = try {
                    val ring = Api.resolveIcCard(token, uid)
                    // Either outcome is wrapped in a runnable and posted to the main thread, so
                    // views are only touched there.
                    AddDialogLookupRunnable(resolving, activity, etHid, pendingIcCard, uid, manualMode, hidCapture,
                        suppressWatch, etWrist, ring, tvScanTip, btnManualInput, kbKeys, kbdNumber, kbdAlpha, alphaMode,
                        btnKeyLetter, tvKbdHint, armReader)
                } catch (e: Exception) {
                    AddDialogStateRunnable(activity, e.message ?: "识别失败", resolving, etHid, pendingIcCard, manualMode,
                        hidCapture, suppressWatch, etWrist, tvScanTip, btnManualInput, kbKeys, kbdNumber, kbdAlpha,
                        alphaMode, btnKeyLetter, tvKbdHint, armReader)
                }
                activity.main.post(next)
            }
        }

        /** 查到手环：记下待用 IC 卡，手环号填入输入框（不触发丢卡）。 */
        fun applyAddDialogLookup(
            resolving: Ref.BooleanRef, activity: MainActivity, etHid: EditText, pendingIcCard: Ref.ObjectRef<String?>,
            uid: String, manualMode: Ref.BooleanRef, hidCapture: Ref.BooleanRef, suppressWatch: Ref.BooleanRef,
            etWrist: EditText, ring: String, tvScanTip: TextView, btnManualInput: TextView, kbKeys: ArrayList<View>,
            kbdNumber: View, kbdAlpha: LinearLayout, alphaMode: Ref.BooleanRef, btnKeyLetter: TextView,
            tvKbdHint: TextView, armReader: Ref.ObjectRef<(() -> Unit)?>,
        ) {
            // Restores the keyboard, capture and focus state before the fields are filled.
            finishLookup(resolving, activity, etHid, manualMode, hidCapture, btnManualInput, kbKeys, kbdNumber, kbdAlpha,
                alphaMode, btnKeyLetter, tvKbdHint)
            pendingIcCard.element = uid
            // suppressWatch is raised only around this write, so the etWrist watcher can tell the
            // fill apart from typing.
            suppressWatch.element = true
            etWrist.setText(ring)
            // The cursor moves to the end, so keyboard keys append after the ring number.
            etWrist.setSelection(ring.length)
            suppressWatch.element = false
            tvScanTip.text = activity.getString(R.string.tip_ring_ok, ring)
        }

        /** 查卡失败：提示原因，丢弃卡号并重新开始读卡。 */
        fun applyAddDialogState(
            activity: MainActivity, message: String, resolving: Ref.BooleanRef, etHid: EditText,
            pendingIcCard: Ref.ObjectRef<String?>, manualMode: Ref.BooleanRef, hidCapture: Ref.BooleanRef,
            suppressWatch: Ref.BooleanRef, etWrist: EditText, tvScanTip: TextView, btnManualInput: TextView,
            kbKeys: ArrayList<View>, kbdNumber: View, kbdAlpha: LinearLayout, alphaMode: Ref.BooleanRef,
            btnKeyLetter: TextView, tvKbdHint: TextView, armReader: Ref.ObjectRef<(() -> Unit)?>,
        ) {
            finishLookup(resolving, activity, etHid, manualMode, hidCapture, btnManualInput, kbKeys, kbdNumber, kbdAlpha,
                alphaMode, btnKeyLetter, tvKbdHint)
            // With the card dropped, a confirm now needs a typed wristband.
            pendingIcCard.element = null
            // Reading is re-armed before the message is set, because arming can write its own NFC
            // tip; setting the message last keeps it visible.
            armReader.element?.invoke()
            tvScanTip.text = message
        }

        private fun finishLookup(
            resolving: Ref.BooleanRef, activity: MainActivity, etHid: EditText, manualMode: Ref.BooleanRef,
            hidCapture: Ref.BooleanRef, btnManualInput: TextView, kbKeys: ArrayList<View>, kbdNumber: View,
            kbdAlpha: LinearLayout, alphaMode: Ref.BooleanRef, btnKeyLetter: TextView, tvKbdHint: TextView,
        ) {
            // Clears the in-flight flag so the next card is accepted, still subject to the
            // SAME_CARD_MS check.
            resolving.element = false
            kbKeys.forEach { it.isEnabled = true }
            btnManualInput.isEnabled = true
            // The keyboard always returns to digits after a lookup.
            showKeyboard(false, alphaMode, kbdNumber, kbdAlpha, btnKeyLetter, tvKbdHint)
            // Scanner capture resumes only outside manual mode, and etHid takes focus only while
            // the dialog is still showing.
            hidCapture.element = !manualMode.element
            if (hidCapture.element && activity.addDialog?.isShowing == true) etHid.requestFocus()
        }

        /** 弹窗键盘：index 0-9 数字，10-35 字母 A-Z，-1 删除。 */
        fun onDialogKeyClick(
            input: EditText, pendingIcCard: Ref.ObjectRef<String?>, activity: MainActivity, dialog: Dialog, index: Int,
            view: View,
        ) {
            // Clicks that arrive after the dialog is dismissed are ignored.
            if (!dialog.isShowing) return
            // Any key, delete included, discards a resolved card, so the field's own text is what
            // gets sent.
            pendingIcCard.element = null
            val text = input.text
            when {
                // Delete on an empty field does nothing. For example, index 3 appends 3, and index
                // 12 appends 'A' + 2 = C.
                index < 0 -> if (text.isNotEmpty()) text.delete(text.length - 1, text.length)
                index < 10 -> text.append(index.toString())
                else -> text.append('A' + (index - 10))
            }
            input.setSelection(input.length())
        }

        /** 数字 / 字母键盘切换，仅手动输入时有效。 */
        fun onKeyboardSwitchClick(
            alphaMode: Ref.BooleanRef, manualMode: Ref.BooleanRef, kbdNumber: View, kbdAlpha: LinearLayout,
            btnKeyLetter: TextView, activity: MainActivity, tvKbdHint: TextView, view: View,
        ) {
            if (!manualMode.element) return
            showKeyboard(!alphaMode.element, alphaMode, kbdNumber, kbdAlpha, btnKeyLetter, tvKbdHint)
        }

        private fun showKeyboard(
            alpha: Boolean, alphaMode: Ref.BooleanRef, kbdNumber: View, kbdAlpha: LinearLayout,
            btnKeyLetter: TextView, tvKbdHint: TextView,
        ) {
            // alphaMode tracks the keyboard on screen, and the switch button's label then offers
            // the other keyboard.
            alphaMode.element = alpha
            kbdNumber.visibility = if (alpha) View.GONE else View.VISIBLE
            kbdAlpha.visibility = if (alpha) View.VISIBLE else View.GONE
            btnKeyLetter.setText(if (alpha) R.string.btn_key_digit else R.string.btn_key_letter)
            tvKbdHint.setText(if (alpha) R.string.tip_kbd_hint_alpha else R.string.tip_kbd_hint_digit)
        }
    }
}
