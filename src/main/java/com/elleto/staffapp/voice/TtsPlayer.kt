/*
 * Speaks text aloud by downloading a complete audio clip from an HTTP service on a background
 * thread, writing it to a cache file, and playing it with MediaPlayer on the main thread. init
 * must run first, because speak ignores requests until an application context is stored. The
 * fields currentPlayer and currentTempFile hold the one active clip. stopCurrent releases that
 * clip and abandons audio focus; it runs before each download, again just before playback, and
 * from destroy. Each playback requests ducking audio focus, prefers a headset-type output, and
 * clears its own shared state when it finishes or fails.
 */
package com.elleto.staffapp.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * TTS播放器
 * 从服务端GET下载完整音频，写入缓存目录的临时文件后，在主线程用 MediaPlayer 播放
 */
object TtsPlayer {
    private const val TAG = "StaffTtsPlayer"
    /**
     * Set only by init. While it is null, speak drops requests and abandonAudioFocus returns
     * early.
     */
    private var appContext: Context? = null
    /**
     * This field and currentTempFile are set together just before start and cleared together.
     */
    private var currentPlayer: MediaPlayer? = null
    private var currentTempFile: File? = null
    /**
     * Built on the first focus request on API 26+ and reused, so abandoning releases the same
     * request that was granted.
     */
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Set true only after registration succeeds, so a failed attempt can be retried by a later
     * init.
     */
    private var deviceCallbackRegistered = false

    /**
     * Calling it again replaces the context, but the device callback is registered at most once.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        registerDeviceCallback(context.applicationContext)
    }

    /**
     * Blank text returns before anything stops. Otherwise the current clip is cut off at once,
     * even if the new download later fails.
     */
    fun speak(text: String) {
        if (text.isBlank()) return
        val ctx = appContext ?: run {
            Log.w(TAG, "[TTS-DL] 未初始化，忽略播报")
            return
        }
        Log.i(TAG, "[TTS-CMD] 请求播报: $text")

        // 停止当前播放
        stopCurrent()

        // 下载走后台线程，播放回主线程
        Thread {
            // Declared outside try so the catch block can disconnect a half-open connection.
            var conn: HttpURLConnection? = null
            try {
                // The text travels as a UTF-8 query parameter, so a space becomes "+".
                val encoded = URLEncoder.encode(text, "UTF-8")
                // The base URL comes from the staffapp.ttsUrl system property, with a built-in
                // default.
                val url = System.getProperty("staffapp.ttsUrl", "https://tts-service.example") + "/tts?text=$encoded"
                Log.i(TAG, "[TTS-DL] 开始下载: ${url.take(120)}")

                conn = URL(url).openConnection() as HttpURLConnection
                // A connect or read timeout throws and ends in the catch block without playing.
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                conn.instanceFollowRedirects = true
                conn.connect()

                val code = conn.responseCode
                // Any status other than 200, including other 2xx codes, abandons the request.
                if (code != 200) {
                    conn.disconnect()
                    Log.e(TAG, "[TTS-DL] HTTP错误: $code")
                    return@Thread
                }

                val t0 = System.currentTimeMillis()
                // The whole body is buffered in memory; playback only starts after the full
                // download.
                val data = conn.inputStream.readBytes()
                conn.disconnect()
                val elapsed = System.currentTimeMillis() - t0
                Log.i(TAG, "[TTS-DL] 下载完成: size=${data.size} bytes, 耗时=${elapsed}ms")

                // Bodies under 1024 bytes count as failures, so a 300-byte error body is never
                // played.
                if (data.size < 1024) {
                    Log.e(TAG, "[TTS-DL] 音频数据异常(过小)，放弃播放")
                    return@Thread
                }

                // The millisecond timestamp gives requests made at different times separate files.
                val tmp = File(ctx.cacheDir, "staff_tts_${System.currentTimeMillis()}.mp3")
                tmp.writeBytes(data)

                // 主线程播放
                Handler(Looper.getMainLooper()).post {
                    // Playback and the shared fields are handled on the main thread.
                    playOnMain(ctx, tmp)
                }
            } catch (e: Exception) {
                Log.e(TAG, "[TTS-DL] 下载异常: ${e.message}", e)
                conn?.disconnect()
            }
        }.start()
    }

    /**
     * Runs on the main looper. It owns tmp until the file is deleted by a listener, by the catch
     * block, or by stopCurrent.
     */
    private fun playOnMain(ctx: Context, tmp: File) {
        // 停止下载期间仍在播放的上一条
        stopCurrent()
        // If the lookup fails, the null manager makes the focus, logging and routing helpers skip
        // their work.
        val audioManager = try {
            ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        } catch (_: Exception) { null }
        requestAudioFocus(audioManager)
        logCurrentOutputs(audioManager)
        // Only records whether a device was chosen, for the log below.
        var targetDevice: AudioDeviceInfo? = null
        val player = MediaPlayer()
        try {
            player.setAudioAttributes(mediaSpeechAttributes())
            player.setDataSource(tmp.absolutePath)
            // 显式指定本轮语音的输出设备，不受全局默认输出切换影响。
            try {
                val picked = pickOutputDevice(audioManager)
                if (picked != null) {
                    // A false result is logged but not acted on, so playback continues on the
                    // default route.
                    val ok = player.setPreferredDevice(picked)
                    Log.i(TAG, "[TTS-PLAY] 指定输出设备: ${deviceLabel(picked)} 结果=$ok")
                    targetDevice = picked
                }
            } catch (e: Exception) {
                Log.w(TAG, "[TTS-PLAY] 指定输出设备失败: ${e.message}")
            }
            if (targetDevice == null) {
                Log.i(TAG, "[TTS-PLAY] 未指定输出设备，使用系统默认输出")
            }
            // A synchronous prepare is used because the source is a local file.
            player.prepare()
            Log.i(TAG, "[TTS-PLAY] prepare完成, duration=${player.duration}ms")

            // State is cleared only if it still points at this player, so a newer clip's fields
            // are not wiped.
            player.setOnCompletionListener { mp ->
                Log.i(TAG, "[TTS-PLAY] 播放完成")
                try { mp.release() } catch (_: Exception) {}
                tmp.delete()
                if (currentPlayer == mp) {
                    currentPlayer = null
                    currentTempFile = null
                }
                abandonAudioFocus()
            }
            // Returning true marks the error as handled, so the completion listener does not run
            // afterwards.
            player.setOnErrorListener { mp, what, extra ->
                Log.e(TAG, "[TTS-PLAY] 播放错误: what=$what extra=$extra")
                try { mp.release() } catch (_: Exception) {}
                tmp.delete()
                if (currentPlayer == mp) {
                    currentPlayer = null
                    currentTempFile = null
                }
                abandonAudioFocus()
                true
            }

            // These are set only after prepare succeeds; earlier failures are cleaned up by the
            // catch block instead.
            currentPlayer = player
            currentTempFile = tmp
            player.start()
            Log.i(TAG, "[TTS-PLAY] 开始播放")
        } catch (e: Exception) {
            Log.e(TAG, "[TTS-PLAY] MediaPlayer异常: ${e.message}", e)
            try { player.release() } catch (_: Exception) {}
            try { tmp.delete() } catch (_: Exception) {}
            abandonAudioFocus()
        }
    }

    /**
     * Shared by the player and the focus request so both describe the same stream.
     */
    private fun mediaSpeechAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

    /**
     * 选取 TTS 输出设备：
     * type 8 蓝牙A2DP → 26 BLE耳机 → 27 BLE扬声器 → 7 蓝牙SCO → 3/4 有线耳机
     */
    private fun pickOutputDevice(am: AudioManager?): AudioDeviceInfo? {
        // Takes the first device of each type in priority order. With a wired headset and a BLE
        // headset both present, the BLE headset wins; with only the built-in speaker, null leaves
        // routing to the system.
        if (am == null) return null
        return try {
            val outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
            outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
                ?: outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }
                ?: outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLE_SPEAKER }
                ?: outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                ?: outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES }
        } catch (e: Exception) {
            Log.w(TAG, "[TTS-ROUTE] 查询输出设备失败: ${e.message}"); null
        }
    }

    /**
     * Only for diagnostics; it has no effect on routing.
     */
    private fun logCurrentOutputs(am: AudioManager?) {
        if (am == null) return
        try {
            val names = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .joinToString { deviceLabel(it) }
            Log.i(TAG, "[TTS-ROUTE] 当前输出设备: $names")
        } catch (e: Exception) {
            Log.w(TAG, "[TTS-ROUTE] 输出设备查询失败: ${e.message}")
        }
    }

    /**
     * The callback is delivered on the main looper and only logs devices being added or removed.
     */
    private fun registerDeviceCallback(ctx: Context) {
        if (deviceCallbackRegistered) return
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            am.registerAudioDeviceCallback(object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                    Log.i(TAG, "[TTS-ROUTE] 新增输出设备: " + addedDevices.joinToString { deviceLabel(it) })
                }
                override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                    Log.i(TAG, "[TTS-ROUTE] 移除输出设备: " + removedDevices.joinToString { deviceLabel(it) })
                }
            }, Handler(Looper.getMainLooper()))
            deviceCallbackRegistered = true
        } catch (e: Exception) {
            Log.w(TAG, "[TTS-ROUTE] 注册设备回调失败: ${e.message}")
        }
    }

    /**
     * Produces labels like "type=8/id=12/Name", with an empty name when productName is null or
     * throws.
     */
    private fun deviceLabel(d: AudioDeviceInfo): String {
        val name = try { d.productName?.toString() ?: "" } catch (_: Exception) { "" }
        return "type=${d.type}/id=${d.id}/$name"
    }

    /**
     * The result of the request is ignored, so playback proceeds even when focus is denied.
     */
    private fun requestAudioFocus(am: AudioManager?) {
        if (am == null) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val req = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(mediaSpeechAttributes())
                    .setOnAudioFocusChangeListener { }
                    .build()
                    .also { focusRequest = it }
                am.requestAudioFocus(req)
            } else {
                @Suppress("DEPRECATION")
                am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            }
        } catch (e: Exception) {
            Log.w(TAG, "[TTS-FOCUS] 请求音频焦点失败: ${e.message}")
        }
    }

    /**
     * Fetches its own manager from appContext. On API 26+ it does nothing until a request has been
     * built.
     */
    private fun abandonAudioFocus() {
        val am = try {
            appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        } catch (_: Exception) { null } ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest?.let { am.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                am.abandonAudioFocus(null)
            }
        } catch (e: Exception) {
            Log.w(TAG, "[TTS-FOCUS] 释放音频焦点失败: ${e.message}")
        }
    }

    /**
     * With nothing playing, it still abandons focus.
     */
    private fun stopCurrent() {
        currentPlayer?.let {
            try { it.stop() } catch (_: Exception) {}
            try { it.release() } catch (_: Exception) {}
        }
        currentPlayer = null
        currentTempFile?.let { try { it.delete() } catch (_: Exception) {} }
        currentTempFile = null
        abandonAudioFocus()
    }

    /**
     * Only stops playback; the device callback and the stored context are kept.
     */
    fun destroy() {
        stopCurrent()
    }
}
