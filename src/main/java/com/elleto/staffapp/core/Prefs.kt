/*
 * Wraps one private SharedPreferences file holding the login session, MQTT connection settings and
 * the remembered login account. Each property reads its own key with an empty-string or false
 * default and writes asynchronously through apply. saveLogin and clearLogin touch the same ten
 * session keys in one edit, leaving account, remember and the cached device suffix in place.
 * isLoggedIn depends only on whether token is non-empty. getMqttClientId combines the stored
 * clientId with a suffix generated once and then reused.
 */
package com.elleto.staffapp.core

import android.content.Context
import android.provider.Settings
import java.util.UUID

/**
 * 本地持久化：登录凭据、MQTT 配置与登录页记住的账号。
 */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("staff_prefs", Context.MODE_PRIVATE)
    private val appContext = context.applicationContext

    var token: String
        get() = sp.getString("token", "").orEmpty()
        set(v) = sp.edit().putString("token", v).apply()

    var clientId: String
        get() = sp.getString("client_id", "").orEmpty()
        set(v) = sp.edit().putString("client_id", v).apply()

    var companyId: String
        get() = sp.getString("companyid", "").orEmpty()
        set(v) = sp.edit().putString("companyid", v).apply()

    var companyName: String
        get() = sp.getString("company_name", "").orEmpty()
        set(v) = sp.edit().putString("company_name", v).apply()

    var staffName: String
        get() = sp.getString("name", "").orEmpty()
        set(v) = sp.edit().putString("name", v).apply()

    var typeId: String
        get() = sp.getString("typeid", "").orEmpty()
        set(v) = sp.edit().putString("typeid", v).apply()

    var topic: String
        get() = sp.getString("topic", "").orEmpty()
        set(v) = sp.edit().putString("topic", v).apply()

    var broker: String
        get() = sp.getString("broker", "").orEmpty()
        set(v) = sp.edit().putString("broker", v).apply()

    var mqttUser: String
        get() = sp.getString("mqtt_username", "").orEmpty()
        set(v) = sp.edit().putString("mqtt_username", v).apply()

    var mqttPass: String
        get() = sp.getString("mqtt_password", "").orEmpty()
        set(v) = sp.edit().putString("mqtt_password", v).apply()

    var remember: Boolean
        get() = sp.getBoolean("remember", false)
        set(v) = sp.edit().putBoolean("remember", v).apply()

    var account: String
        get() = sp.getString("account", "").orEmpty()
        set(v) = sp.edit().putString("account", v).apply()

    val isLoggedIn: Boolean get() = token.isNotEmpty()

    /**
     * MQTT ClientID：底层 clientId + 设备后缀。
     * 后缀取 Android ID 后 6 位，不足时取随机 UUID 前 6 位，首次生成后缓存。
     */
    fun getMqttClientId(): String {
        // An empty clientId falls back to "staff", giving an ID such as staff- followed by the
        // six-character suffix.
        val base = clientId.ifEmpty { "staff" }
        // A stored suffix is used as is; only when the key is empty is one built and saved, so
        // later calls return the same ID.
        val suffix = sp.getString("device_suffix", "").orEmpty().ifEmpty {
            val raw = try {
                Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
            } catch (_: Exception) {
                ""
            }
            // Non-alphanumeric characters are dropped before the length check; if fewer than six
            // remain, including when the lookup threw, six hex characters of a random UUID are
            // used instead.
            val clean = raw.filter { it.isLetterOrDigit() }
            val s = if (clean.length >= 6) clean.takeLast(6).lowercase() else UUID.randomUUID().toString().replace("-", "").take(6)
            sp.edit().putString("device_suffix", s).apply()
            s
        }
        return "$base-$suffix"
    }

    fun saveLogin(
        token: String,
        clientId: String,
        companyId: String,
        companyName: String,
        name: String,
        typeId: String,
        topic: String,
        broker: String,
        mqttUser: String,
        mqttPass: String
    ) {
        // A single editor writes all ten keys, so the session values change together rather than
        // key by key.
        sp.edit()
            .putString("token", token)
            .putString("client_id", clientId)
            .putString("companyid", companyId)
            .putString("company_name", companyName)
            .putString("name", name)
            .putString("typeid", typeId)
            .putString("topic", topic)
            .putString("broker", broker)
            .putString("mqtt_username", mqttUser)
            .putString("mqtt_password", mqttPass)
            .apply()
    }

    /** 仅清登录凭据，account / remember 不动。 */
    fun clearLogin() {
        sp.edit()
            .remove("token")
            .remove("client_id")
            .remove("companyid")
            .remove("company_name")
            .remove("name")
            .remove("typeid")
            .remove("topic")
            .remove("broker")
            .remove("mqtt_username")
            .remove("mqtt_password")
            .apply()
    }
}
