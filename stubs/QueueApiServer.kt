// Stand-in for the queue API server (AppConfig.BASE_URL): answers the eleven /line/LineApi.* paths that
// Api posts to, from its own state loaded from stubs/seed.json (accounts, today's types, tickets, IC card
// bindings), and tells the company's MQTT topic whenever the queue changes, as the real server does.
// start() also starts the broker (MqttBroker.kt) and the speech service (TtsServer.kt).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.UUID

object QueueApiServer {
    private class Ticket(val id: Long, val typeId: Int, val number: String, var status: Int, val time: Long,
                         val wristBand: String, val note: String)

    private class Fail(val code: Int, msg: String) : Exception(msg)

    private lateinit var seed: JSONObject
    private val company get() = seed.getJSONObject("company")
    private val tokens = HashMap<String, JSONObject>()
    private val tickets = ArrayList<Ticket>()
    private val lastNumber = HashMap<Int, Int>()
    private var server: HttpServer? = null
    private var publisher: MqttClient? = null

    /** Paths (such as "getList") answered with HTTP 503, so that a test can take a service down. */
    val down = HashSet<String>()

    @Synchronized
    fun start() {
        if (server != null) return
        reset()
        MqttBroker.start(company.getString("broker"))
        TtsServer.start()
        val port = URI(System.getProperty("staffapp.baseUrl")).port
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/line/") { handle(it) }
            start()
        }
    }

    /** Back to the seed: no sessions, the seed's tickets, every path up. */
    @Synchronized
    fun reset() {
        seed = JSONObject(File("stubs/seed.json").readText())
        tokens.clear(); tickets.clear(); lastNumber.clear(); down.clear()
        val list = seed.getJSONArray("tickets")
        for (i in 0 until list.length()) list.getJSONObject(i).let {
            addTicket(it.getInt("typeid"), it.optString("wrist_band"), it.optString("note"), it.optInt("status"))
        }
    }

    private fun handle(ex: HttpExchange) {
        val params = HashMap<String, String>()
        ex.requestURI.rawQuery?.split('&')?.forEach {
            val i = it.indexOf('=')
            if (i > 0) params[URLDecoder.decode(it.substring(0, i), "UTF-8")] = URLDecoder.decode(it.substring(i + 1), "UTF-8")
        }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (body.isNotBlank()) JSONObject(body).let { j -> j.keys().forEach { params[it] = j.optString(it) } }
        val path = ex.requestURI.path.substringAfterLast('.')
        val code = if (path in down) 503 else 200
        val reply = if (code == 503) JSONObject().put("msg", "unavailable") else synchronized(this) {
            try {
                answer(path, params)
            } catch (f: Fail) {
                JSONObject().put("error_code", f.code).put("msg", f.message)
            }
        }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun ok(data: JSONObject = JSONObject(), msg: String = "ok") =
        JSONObject().put("error_code", 10000).put("msg", msg).put("data", data)

    private fun answer(path: String, p: Map<String, String>): JSONObject {
        if (path == "login") return login(p)
        tokens[p["token"]] ?: throw Fail(40100, "登录已失效，请重新登录")
        return when (path) {
            "companyInfo" -> ok(JSONObject().put("companyid", company.getString("companyid"))
                .put("company_name", company.getString("company_name")).put("screen_name", company.getString("screen_name")))
            "getType" -> ok(JSONObject().put("list", seed.getJSONArray("types")))
            "getList" -> getList(p)
            "getQueue" -> ok(JSONObject()
                .put("waiting", JSONArray(tickets.filter { it.status == 0 }.map(::json)))
                .put("calling", JSONArray(tickets.filter { it.status == 1 }.map(::json)))
                .put("done", tickets.count { it.status == 2 }).put("cancel", tickets.count { it.status == 3 })
                .put("today_total", tickets.size))
            "takeTicket" -> takeTicket(p)
            "callNext" -> {
                val typeId = p["typeid"]?.toIntOrNull() ?: 0
                val next = tickets.firstOrNull { it.status == 0 && (typeId <= 0 || it.typeId == typeId) }
                    ?: throw Fail(40003, "当前没有等待的号")
                changed(next, 1, "请${next.number}号到${typeName(next.typeId)}")
            }
            "callById" -> changed(ticket(p), 1, null)
            "finish" -> changed(ticket(p), 2, null)
            "skip" -> changed(ticket(p), 3, null)
            "resolveIcCard" -> {
                val ring = seed.getJSONObject("cards").optString(p["ic_card"].orEmpty())
                if (ring.isEmpty()) throw Fail(40004, "该IC卡未绑定手环")
                ok(JSONObject().put("ringid", ring))
            }
            else -> throw Fail(40400, "未知接口：$path")
        }
    }

    private fun login(p: Map<String, String>): JSONObject {
        val accounts = seed.getJSONArray("accounts")
        val account = (0 until accounts.length()).map { accounts.getJSONObject(it) }
            .firstOrNull { it.getString("username") == p["username"] && it.getString("password") == p["password"] }
            ?: throw Fail(40001, "账号或密码错误")
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return ok(JSONObject(company.toString()).put("token", token).put("client_id", account.getString("client_id"))
            .put("name", account.getString("name")).put("typeid", account.getString("typeid")))
    }

    private fun getList(p: Map<String, String>): JSONObject {
        val statuses = p["status"].orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }
        val typeId = p["typeid"]?.toIntOrNull() ?: 0
        val page = (p["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val num = (p["num"]?.toIntOrNull() ?: 20).coerceAtLeast(1)
        val ofType = tickets.filter { typeId <= 0 || it.typeId == typeId }
        val matched = ofType.filter { it.status in statuses }
        val stats = JSONObject().put("waiting", ofType.count { it.status == 0 }).put("calling", ofType.count { it.status == 1 })
            .put("done", ofType.count { it.status == 2 }).put("cancel", ofType.count { it.status == 3 })
            .put("today_total", ofType.size)
        return ok(JSONObject().put("list", JSONArray(matched.drop((page - 1) * num).take(num).map(::json)))
            .put("count", matched.size).put("stats", stats))
    }

    private fun takeTicket(p: Map<String, String>): JSONObject {
        val typeId = p["typeid"]?.toIntOrNull() ?: 0
        if (typeName(typeId) == null) throw Fail(40006, "今日无此排队类型")
        val card = p["ic_card"].orEmpty()
        val ring = if (card.isEmpty()) "" else seed.getJSONObject("cards").optString(card)
        if (card.isNotEmpty() && ring.isEmpty()) throw Fail(40004, "该IC卡未绑定手环")
        val wristBand = p["wrist_band"].orEmpty().ifEmpty { ring }
        if (wristBand.isEmpty()) throw Fail(40002, "请提供IC卡或手环号")
        val ahead = tickets.count { it.typeId == typeId && it.status == 0 }
        val t = addTicket(typeId, wristBand, p["note"].orEmpty(), 0)
        publish()
        return ok(JSONObject().put("number", t.number).put("type_name", typeName(typeId))
            .put("wrist_band", wristBand).put("waiting_count", ahead), "取号成功")
    }

    private fun ticket(p: Map<String, String>): Ticket =
        tickets.firstOrNull { it.id.toString() == p["id"] } ?: throw Fail(40007, "排队记录不存在")

    /** Only waiting or calling tickets can be called, finished or skipped. */
    private fun changed(t: Ticket, status: Int, msg: String?): JSONObject {
        if (t.status > 1) throw Fail(40005, "${t.number}号已结束，不能再操作")
        t.status = status
        publish()
        return ok(msg = msg ?: "${t.number}号" + mapOf(1 to "已叫号", 2 to "已完成", 3 to "已过号").getValue(status))
    }

    private fun addTicket(typeId: Int, wristBand: String, note: String, status: Int): Ticket {
        val number = (lastNumber[typeId] ?: 0) + 1
        lastNumber[typeId] = number
        return Ticket(tickets.size + 1L, typeId, number.toString(), status, System.currentTimeMillis() / 1000,
            wristBand, note).also { tickets.add(it) }
    }

    private fun typeName(typeId: Int): String? {
        val types = seed.getJSONArray("types")
        return (0 until types.length()).map { types.getJSONObject(it) }.firstOrNull { it.getInt("id") == typeId }?.getString("name")
    }

    private fun json(t: Ticket) = JSONObject().put("id", t.id).put("number", t.number).put("typeid", t.typeId)
        .put("type_name", typeName(t.typeId)).put("status", t.status).put("create_time", t.time.toString())
        .put("note", t.note).put("wrist_band", t.wristBand)

    /** Tells every counter of the company that the queue changed. */
    private fun publish() {
        val topic = company.getString("topic")
        Thread {
            runCatching {
                synchronized(MqttBroker) {
                    val c = publisher ?: MqttClient(company.getString("broker"), "queue-api-stub", MemoryPersistence()).also {
                        it.connect(MqttConnectOptions().apply { connectionTimeout = 3 })
                        publisher = it
                    }
                    c.publish(topic, "{\"event\":\"queue_changed\"}".toByteArray(), 1, false)
                }
            }
        }.start()
    }
}
