/*
 * Wraps the counter-side backend calls. Each public function builds a string form map, posts it
 * with Http.post to an ApiPath URL, and sends the raw body through unwrap (when a data payload is
 * needed) or unwrapMsg (for action calls that return text). Both run checkOk before any field is
 * read, so a failed envelope never reaches parsing. The parse helpers accept alternative key
 * names, numbers sent as strings and literal "null" values, and turn anything missing into "" or 0
 * instead of throwing. getList and getQueue both produce ListResult, and getQueue marks its result
 * as degraded.
 */
package com.elleto.staffapp.net

import com.elleto.staffapp.core.ApiPath
import com.elleto.staffapp.core.AppConfig
import com.elleto.staffapp.model.QueueItem
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 柜台端后端接口封装。
 * 响应统一为 {error_code/code, data}；error_code 须为 10000、code 须为 0，否则抛 ApiException。
 */
object Api {

    /**
     * code holds the server's error_code or code value when checkOk rejects a response, and -1 for
     * failures found locally: a non-JSON body, a missing token or an unbound card.
     */
    class ApiException(val code: Int, msg: String) : Exception(msg)

    // ---------- 登录 ----------

    data class LoginResult(
        val token: String,
        val clientId: String,
        val companyId: String,
        val companyName: String,
        val name: String,
        val typeId: String,
        val topic: String,
        val broker: String,
        val mqttUser: String,
        val mqttPass: String
    )

    /** 登录时附带 client_type=staff；未返回 token 视为失败。 */
    fun login(username: String, password: String): LoginResult {
        /**
         * unwrap throws before any field is read when the envelope reports failure, so the
         * empty-token check below only sees bodies that passed checkOk.
         */
        val d = unwrap(Http.post(ApiPath.url(ApiPath.LOGIN),
            mapOf("username" to username, "password" to password, "client_type" to "staff")))
        val token = d.optString("token")
        if (token.isEmpty()) throw ApiException(-1, "登录失败：未返回 token")
        return LoginResult(
            token = token,
            clientId = d.optString("client_id"),
            companyId = firstNonEmpty(d, "companyid", "company_id"),
            companyName = firstNonEmpty(d, "company_name", "company"),
            name = d.optString("name"),
            typeId = d.optString("typeid"),
            topic = firstNonEmpty(d, "topic", "mqtt_topic"),
            broker = firstNonEmpty(d, "broker", "mqtt_broker"),
            mqttUser = firstNonEmpty(d, "mqtt_username", "mqtt_user"),
            mqttPass = firstNonEmpty(d, "mqtt_password", "mqtt_pass")
        )
    }

    // ---------- 租户配置 ----------

    data class CompanyInfo(val companyId: String, val companyName: String, val screenName: String)

    /** 取租户的 companyid、店名与屏幕名三个字段。 */
    fun companyInfo(token: String): CompanyInfo {
        val d = unwrap(Http.post(ApiPath.url(ApiPath.COMPANY_INFO), mapOf("token" to token)))
        return CompanyInfo(
            companyId = firstNonEmpty(d, "companyid", "company_id"),
            companyName = firstNonEmpty(d, "company_name"),
            screenName = firstNonEmpty(d, "screen_name")
        )
    }

    // ---------- 列表 / 统计 ----------

    data class Stats(val queuing: Int, val done: Int, val cancel: Int, val todayTotal: Int)
    /**
     * count is the total the server reports, so with paging it can exceed list.size. Callers can
     * use degraded to tell getQueue output apart from getList output.
     */
    data class ListResult(
        val list: List<QueueItem>,
        val count: Int,
        val stats: Stats,
        val degraded: Boolean = false   // true=数据来自轻量 getQueue
    )

    /**
     * 取队列列表 + 顶部统计。getList.data = {list:[...], stats:{...}, count}。
     * count 缺省时取列表长度；stats 缺失时全为 0。typeId<=0 时不传 typeid。
     */
    fun getList(token: String, status: String, typeId: Int = AppConfig.TYPE_ALL, page: Int = 1,
        num: Int = AppConfig.PAGE_SIZE): ListResult {
        val p = mutableMapOf("token" to token, "status" to status, "page" to page.toString(),
            "num" to num.toString())
        /**
         * A non-positive typeId adds no typeid key, so typeId=0 posts only token, status, page and
         * num.
         */
        if (typeId > 0) p["typeid"] = typeId.toString()
        val d = unwrap(Http.post(ApiPath.url(ApiPath.GET_LIST), p))
        val arr = d.optJSONArray("list") ?: JSONArray()
        val items = ArrayList<QueueItem>(arr.length())
        /**
         * Array entries that are not JSON objects are skipped, so items.size can be smaller than
         * arr.length().
         */
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { items.add(parseItem(it)) }
        /**
         * The -1 default separates a missing count from a real 0. With no count key and 7 parsed
         * items, count becomes 7, while count=0 stays 0.
         */
        val countAll = d.optInt("count", -1)
        return ListResult(items, if (countAll < 0) items.size else countAll, parseStats(d.optJSONObject("stats")))
    }

    /**
     * 轻量 getQueue：返回 {waiting, calling, done?, cancel?, today_total?}。
     * waiting / calling 合成列表，queuing 取列表长度，缺失字段为 0；degraded=true。
     */
    fun getQueue(token: String): ListResult {
        val d = unwrap(Http.post(ApiPath.url(ApiPath.GET_QUEUE), mapOf("token" to token)))
        val items = ArrayList<QueueItem>()
        // Waiting entries are appended before calling entries, so the list holds all waiting items
        // first. Each item's status comes from the array it was in, not from a field on the item.
        parseSimpleArray(d.optJSONArray("waiting"), AppConfig.ST_WAITING, items)
        parseSimpleArray(d.optJSONArray("calling"), AppConfig.ST_CALLING, items)
        // queuing counts both arrays, so 3 waiting plus 1 calling gives queuing=4.
        val stats = Stats(
            queuing = items.size,
            done = intOf(d, "done"),
            cancel = intOf(d, "cancel"),
            todayTotal = intOf(d, "today_total")
        )
        return ListResult(items, items.size, stats, degraded = true)
    }

    // ---------- 叫号 / 过号 / 完成 ----------

    /** 今日营业类型列表（id, name），跳过 id<=0 或名称为空的项。 */
    fun getType(token: String): List<Pair<Int, String>> {
        val d = unwrap(Http.post(ApiPath.url(ApiPath.GET_TYPE), mapOf("token" to token)))
        val arr = d.optJSONArray("list") ?: JSONArray()
        val out = ArrayList<Pair<Int, String>>()
        for (i in 0 until arr.length()) {
            // Entries are dropped unless id is positive and one of the three name keys is
            // non-empty. {id:"2", title:"X"} is kept as (2,"X") because intOf accepts numeric
            // strings.
            val o = arr.optJSONObject(i) ?: continue
            val id = intOf(o, "id"); val name = firstNonEmpty(o, "name", "type_name", "title")
            if (id > 0 && name.isNotEmpty()) out.add(id to name)
        }
        return out
    }

    /** 叫下一个。typeid=0 全部。返回提示文案（可能为空串）。 */
    fun callNext(token: String, typeId: Int, stationId: Int = AppConfig.DEFAULT_STATION_ID): String {
        val p = mutableMapOf("token" to token, "stationid" to stationId.toString())
        if (typeId > 0) p["typeid"] = typeId.toString()
        // The returned text is the response's error field, or msg when error is empty; the data
        // object is never read here.
        return unwrapMsg(Http.post(ApiPath.url(ApiPath.CALL_NEXT), p))
    }

    /**
     * callById, skip and finish send the same token-plus-id form and differ only in the endpoint
     * path. The id is sent as a decimal string.
     */
    fun callById(token: String, id: Long): String =
        unwrapMsg(Http.post(ApiPath.url(ApiPath.CALL_BY_ID), mapOf("token" to token, "id" to id.toString())))

    fun skip(token: String, id: Long): String =
        unwrapMsg(Http.post(ApiPath.url(ApiPath.SKIP), mapOf("token" to token, "id" to id.toString())))

    fun finish(token: String, id: Long): String =
        unwrapMsg(Http.post(ApiPath.url(ApiPath.FINISH), mapOf("token" to token, "id" to id.toString())))

    // ---------- IC 卡开餐 ----------

    data class TicketResult(val number: String, val typeName: String, val wristBand: String, val waitingCount: Int)

    /**
     * IC 开餐：/line/LineApi.takeTicket。typeid 必传；ic_card / wrist_band / note 非空时才传。
     * 返回 {number,type_name,wrist_band,waiting_count}。
     */
    fun takeTicket(token: String, typeId: Int, icCard: String, wristBand: String, note: String): TicketResult {
        val p = mutableMapOf("token" to token, "typeid" to typeId.toString())
        if (icCard.isNotEmpty()) p["ic_card"] = icCard
        if (wristBand.isNotEmpty()) p["wrist_band"] = wristBand
        if (note.isNotEmpty()) p["note"] = note
        // Empty optional arguments are left out of the map entirely rather than sent as empty
        // values.
        val d = unwrap(Http.post(ApiPath.url(ApiPath.TAKE_TICKET), p))
        return TicketResult(
            number = firstNonEmpty(d, "number", "no"),
            typeName = firstNonEmpty(d, "type_name", "window"),
            wristBand = d.optString("wrist_band"),
            waitingCount = intOf(d, "waiting_count")
        )
    }

    // ---------- 绑定：IC 卡查手环 ----------

    /** 按 IC 卡号取绑定的 ringid，未绑定时抛 ApiException。 */
    fun resolveIcCard(token: String, icCard: String): String {
        // The value is trimmed, so a ringid of only spaces counts as unbound and throws.
        val ringid = unwrap(Http.post(ApiPath.url(ApiPath.RESOLVE_IC_CARD),
            mapOf("token" to token, "ic_card" to icCard))).optString("ringid").trim()
        if (ringid.isEmpty()) throw ApiException(-1, "该IC卡未绑定手环")
        return ringid
    }

    // ---------- 解析 ----------

    private fun parseItem(o: JSONObject): QueueItem {
        // If no number key is present, number falls back to the id: id 57 gives "57", and a
        // missing id gives "0".
        val id = o.optLong("id", 0)
        var number = firstNonEmpty(o, "number", "queue_number", "no", "num")
        if (number.isEmpty()) number = id.toString()
        val typeId = intOf(o, "typeid")
        var typeName = firstNonEmpty(o, "type_text", "type_name", "window")
        if (typeName.isEmpty()) typeName = typeName(typeId)
        val status = intOf(o, "status")
        var statusText = firstNonEmpty(o, "status_text")
        if (statusText.isEmpty()) statusText = statusName(status)
        // Keys are tried in the order time_text, create_time, timestamp, time. The first non-empty
        // value goes to formatTime.
        val time = formatTime(firstNonEmpty(o, "time_text", "create_time", "timestamp", "time"))
        return QueueItem(
            id = id,
            number = number,
            typeId = typeId,
            typeText = typeName,
            status = status,
            statusText = statusText,
            time = time,
            customer = firstNonEmpty(o, "customer", "name"),
            mobile = firstNonEmpty(o, "mobile", "phone"),
            note = firstNonEmpty(o, "note", "remark"),
            wristBand = o.optString("wrist_band")
        )
    }

    /** getQueue 的 waiting / calling 扁平数组，状态由调用方给定。 */
    private fun parseSimpleArray(arr: JSONArray?, status: Int, out: MutableList<QueueItem>) {
        arr ?: return
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val typeId = intOf(o, "typeid")
            val id = o.optLong("id", 0)
            val number = firstNonEmpty(o, "number", "no")
            var typeName = firstNonEmpty(o, "type_name", "window")
            if (typeName.isEmpty()) typeName = typeName(typeId)
            // Arguments are positional and must match QueueItem's constructor order. Here mobile
            // is always "", and note is read only from "note", not "remark" as in parseItem.
            out.add(QueueItem(id, number, typeId, typeName, status, statusName(status),
                formatTime(firstNonEmpty(o, "time_text", "create_time", "timestamp")),
                firstNonEmpty(o, "customer", "name"), "",
                o.optString("note"), o.optString("wrist_band")))
        }
    }

    private fun parseStats(o: JSONObject?): Stats {
        // A missing stats object yields all zeros, so getList never fails because stats is absent.
        if (o == null) return Stats(0, 0, 0, 0)
        // queuing 缺省或不大于 0 时取 waiting+calling
        val waiting = intOf(o, "waiting")
        val calling = intOf(o, "calling")
        val q = intOf(o, "queuing")
        return Stats(
            queuing = if (q > 0) q else waiting + calling,
            done = intOf(o, "done"),
            cancel = intOf(o, "cancel"),
            todayTotal = intOf(o, "today_total")
        )
    }

    /** 宽松取整：兼容 JSON number / "12" / "12.0"；key 不存在/空/null → 0。 */
    private fun intOf(o: JSONObject, key: String): Int {
        if (!o.has(key)) return 0
        // optString renders JSON numbers as text and JSON null as the string "null", which the
        // next line catches. Decimals truncate toward zero: "12.9" gives 12 and "-1.5" gives -1.
        // Non-numeric text such as "abc" gives 0.
        val s = o.optString(key, "").ifEmpty { return 0 }
        if (s == "null") return 0
        val d = s.trim().toDoubleOrNull() ?: return 0
        return d.toInt()
    }

    private fun unwrap(raw: String): JSONObject {
        val j = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw ApiException(-1, "服务器返回异常")   // 非 JSON 时统一成友好文案
        }
        checkOk(j)
        // If data is missing or not an object, an empty JSONObject is returned, so callers' opt
        // lookups fall back to their defaults.
        return j.optJSONObject("data") ?: JSONObject()
    }

    private fun unwrapMsg(raw: String): String {
        val j = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw ApiException(-1, "服务器返回异常")
        }
        checkOk(j)
        // error takes priority over msg; if both are absent the result is "".
        var m = j.optString("error"); if (m.isEmpty()) m = j.optString("msg")
        return m
    }

    private fun checkOk(j: JSONObject) {
        // Each code field is checked only when present, so a body with neither counts as success.
        // The thrown code is error_code whenever that key exists, even if only code failed.
        val hasEc = j.has("error_code"); val hasC = j.has("code")
        // optInt returns 0 for a non-numeric error_code, which is not 10000, so such a response is
        // treated as failed.
        val ec = if (hasEc) j.optInt("error_code", 0) else 0
        val c = if (hasC) j.optInt("code", 0) else 0
        val failed = (hasEc && ec != 10000) || (hasC && c != 0)
        if (!failed) return
        var msg = j.optString("error"); if (msg.isEmpty()) msg = j.optString("msg")
        // A literal "null" message is replaced by the generic text, as is an empty one.
        if (msg.isEmpty() || msg == "null") msg = "请求失败"
        throw ApiException(if (hasEc) ec else c, msg)
    }

    private fun firstNonEmpty(o: JSONObject, vararg keys: String): String {
        for (k in keys) {
            val v = o.optString(k)
            // The string "null" is treated as empty, so a JSON null falls through to the next key.
            if (v.isNotEmpty() && v != "null") return v
        }
        return ""
    }

    /** 系统当前日期 yyyy-MM-dd。 */
    fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

    /** 毫秒/秒时间戳或日期时间串 → HH:mm；其他格式取末 5 位。 */
    private fun formatTime(raw: String): String {
        if (raw.isEmpty()) return ""
        // 13 digits are read as milliseconds and 10 digits as seconds, scaled ×1000. Both are
        // formatted in the device's default time zone.
        if (raw.matches(Regex("\\d{13}"))) {
            return SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(raw.toLong()))
        }
        if (raw.matches(Regex("\\d{10}"))) {
            return SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(raw.toLong() * 1000))
        }
        // A "date time" string returns the first five characters after the space, i.e. HH:mm.
        // Spaces are checked before "T", so ISO-style strings without a space reach the next line.
        if (raw.contains(" ")) { val t = raw.split(" ")[1]; return if (t.length >= 5) t.substring(0, 5) else t }
        if (raw.contains("T")) { val t = raw.split("T")[1]; return if (t.length >= 5) t.substring(0, 5) else t }
        // As a last resort the final five characters are returned: "123456789" matches neither
        // digit length, so it yields "56789".
        return if (raw.length >= 5) raw.substring(raw.length - 5) else raw
    }

    /**
     * This mapping is used for items with no status_text and for every getQueue item.
     */
    fun statusName(s: Int) = when (s) {
        AppConfig.ST_WAITING -> "等待中"; AppConfig.ST_CALLING -> "进行中"
        AppConfig.ST_DONE -> "已完成"; AppConfig.ST_CANCEL -> "已取消"; else -> "未知"
    }

    /**
     * This gives the fallback label when a response carries no type name.
     */
    fun typeName(t: Int) = when (t) {
        AppConfig.TYPE_BATH -> "助浴排队"; AppConfig.TYPE_MEAL -> "就餐排队"; else -> "排队"
    }
}
