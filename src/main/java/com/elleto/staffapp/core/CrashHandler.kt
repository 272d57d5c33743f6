/*
 * Records uncaught exceptions to one file in the app's private files directory and hands the
 * report back once on request. install wraps whatever default handler was already set. It writes
 * the time, thread, device, app version and stack trace, then passes the exception on.
 * takeLastCrash reads the file and deletes it, so each report is returned at most once, and a
 * newer crash overwrites an older unread one.
 */
package com.elleto.staffapp.core

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 进程级兜底：捕获未捕获异常，把堆栈连同设备 / 版本信息落盘到本地文件，再交还系统走默认处理。
 */
object CrashHandler {
    private const val FILE_NAME = "last_crash.txt"
    @Volatile
    private var installed = false

    /** 重复调幂等。 */
    fun install(ctx: Context) {
        // Later calls return here, so the handler is not wrapped around itself a second time.
        if (installed) return
        installed = true
        val app = ctx.applicationContext
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                val report = buildString {
                    appendLine("时间：${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())}")
                    appendLine("线程：${thread.name}")
                    appendLine("设备：${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}  API ${Build.VERSION.SDK_INT}")
                    appendLine("版本：${versionName(app)}")
                    appendLine("异常：${throwable.javaClass.name}: ${throwable.message}")
                    appendLine()
                    append(sw.toString())
                }
                File(app.filesDir, FILE_NAME).writeText(report)
            }
            // Passing the exception to the earlier handler lets it finish its own handling after
            // the file is written.
            prev?.uncaughtException(thread, throwable)
        }
    }

    /** 取最近一次崩溃记录并清除（无则返回 null）。 */
    fun takeLastCrash(ctx: Context): String? {
        return try {
            val f = File(ctx.applicationContext.filesDir, FILE_NAME)
            if (!f.exists()) return null
            val text = f.readText()
            f.delete()
            text.ifBlank { null }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Yields name(code), for example 1.2(12), with '-' for a null name and '-' alone if the lookup
     * throws; API 28+ reads longVersionCode.
     */
    private fun versionName(ctx: Context): String = try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
        "${pi.versionName ?: "-"}($code)"
    } catch (_: Exception) {
        "-"
    }
}
