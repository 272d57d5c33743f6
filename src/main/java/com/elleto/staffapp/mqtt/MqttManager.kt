/*
 * Keeps one MQTT connection at a time and passes each incoming message to onMessage as the topic
 * plus the payload decoded as UTF-8 text. connect always tears down the previous client first,
 * normalises the broker URI and topic, then connects synchronously with automatic reconnect and
 * subscribes at QoS 1. The connectComplete callback subscribes again after every automatic
 * reconnect. connectionLost and disconnect clear the connected flag, which other threads read.
 */
package com.elleto.staffapp.mqtt

import android.util.Log
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * MQTT 长连接管理器：连接 broker、订阅 Topic（自动追加 /#），收到消息后回调 onMessage。
 */
class MqttManager(
    private val onMessage: (topic: String, payload: String) -> Unit
) {
    private var client: MqttClient? = null
    /**
     * The getter is exposed to Java as isConnected. The flag is Volatile because Paho callback
     * threads write it while other threads read it.
     */
    @get:JvmName("isConnected")
    @Volatile var connected = false; private set
    /**
     * Wall-clock milliseconds of the latest message, or 0 until the first one arrives.
     */
    @Volatile var lastMessageAt = 0L; private set

    /** 保存订阅的 topic，重连后用于 resubscribe */
    private var subscribeTopic = ""

    fun connect(broker: String, clientId: String, user: String, pass: String, topic: String) {
        disconnect()
        // Empty input leaves the manager fully disconnected, because disconnect has already run
        // above.
        if (broker.isEmpty() || topic.isEmpty()) {
            Log.w(TAG, "broker 或 topic 为空，跳过 MQTT 连接"); return
        }
        val b = if (broker.startsWith("tcp://") || broker.startsWith("ssl://")) broker else "tcp://$broker"
        val id = clientId.ifEmpty { "staff_${System.currentTimeMillis()}" }
        // For example, "shop/1" becomes "shop/1/#" so that every subtopic is received, and a topic
        // already ending in "/#" is left unchanged.
        subscribeTopic = if (topic.endsWith("/#")) topic else "$topic/#"
        try {
            val c = MqttClient(b, id, MemoryPersistence())
            val opts = MqttConnectOptions().apply {
                isCleanSession = false           // 持久会话
                isAutomaticReconnect = true      // 自动断线重连
                connectionTimeout = 10
                keepAliveInterval = 60
                if (user.isNotEmpty()) userName = user
                if (pass.isNotEmpty()) password = pass.toCharArray()
            }
            c.setCallback(object : MqttCallbackExtended {
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    connected = true
                    // 每次连接（包括自动重连）都确保订阅生效
                    try {
                        if (c.isConnected) {
                            c.subscribe(subscribeTopic, 1)
                            Log.i(TAG, "MQTT resubscribed: $subscribeTopic (reconnect=$reconnect)")
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "resubscribe failed: ${e.message}")
                    }
                }
                override fun connectionLost(cause: Throwable?) {
                    connected = false
                    Log.w(TAG, "connection lost: ${cause?.message}")
                }
                override fun messageArrived(top: String?, msg: MqttMessage?) {
                    lastMessageAt = System.currentTimeMillis()
                    // A null topic or payload is passed on as an empty string. onMessage runs on
                    // the client's callback thread, so slow work there delays the messages that
                    // follow.
                    onMessage(top ?: "", msg?.payload?.let { String(it, Charsets.UTF_8) } ?: "")
                }
                override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            })
            c.connect(opts)
            // connect blocks until the broker accepts the connection or throws. client and
            // connected are set only after it succeeds, so any failure reaches the catch with
            // client still null.
            if (c.isConnected) c.subscribe(subscribeTopic, 1)
            client = c
            connected = true
            Log.i(TAG, "MQTT connected: $b  sub=$subscribeTopic")
        } catch (e: Exception) {
            connected = false
            Log.w(TAG, "MQTT connect failed: ${e.message}")
        }
    }

    fun disconnect() {
        try {
            // Errors are logged and swallowed so that the fields below are reset in every case.
            client?.let { if (it.isConnected) it.disconnect(); it.close() }
        } catch (e: Exception) { Log.w(TAG, "disconnect: ${e.message}") }
        client = null
        connected = false
    }

    companion object { private const val TAG = "MqttManager" }
}
