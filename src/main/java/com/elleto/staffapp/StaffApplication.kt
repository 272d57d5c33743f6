/*
 * Runs once per process before any activity starts: it installs the crash handler first, then
 * initializes speech output.
 */
package com.elleto.staffapp

import android.app.Application
import com.elleto.staffapp.core.CrashHandler
import com.elleto.staffapp.voice.TtsPlayer

/** 进程启动时安装崩溃兜底并初始化语音播报。 */
class StaffApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashHandler.install(this)
        TtsPlayer.init(this)
    }
}
