/*
 * Decides whether to show the login form or go straight to MainActivity, based on the stored login
 * flag. On the form, it restores a remembered account and offers the last saved crash report in a
 * dialog. Pressing login checks the trimmed fields on the main thread and runs Api.login on a
 * single background executor. It then saves the returned session fields and the remember-me choice
 * through Prefs and posts back to the main Handler. There it restores the button and either opens
 * MainActivity or shows the error.
 */
package com.elleto.staffapp.ui

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.elleto.staffapp.R
import com.elleto.staffapp.core.CrashHandler
import com.elleto.staffapp.core.Prefs
import com.elleto.staffapp.core.ScreenAdapter
import com.elleto.staffapp.net.Api
import java.util.concurrent.Executors

class LoginActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var etAccount: EditText
    private lateinit var etPassword: EditText
    private lateinit var cbRemember: CheckBox
    private lateinit var btnLogin: TextView
    /**
     * One worker thread, so login requests run one after another; setLoading(true) also disables
     * the button while a request is running.
     */
    private val pool = Executors.newSingleThreadExecutor()
    /**
     * Background work hands UI updates back through this handler, because views may only be
     * touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenAdapter.adapt(this)
        prefs = Prefs(this)

        // 已登录：直接进主界面
        if (prefs.isLoggedIn) {
            startActivity(Intent(this, MainActivity::class.java))
            // finish drops the login screen from the back stack, and the return skips
            // setContentView, so none of the lateinit views are initialized on this path.
            finish()
            return
        }

        setContentView(R.layout.activity_login)
        etAccount = findViewById(R.id.etAccount)
        etPassword = findViewById(R.id.etPassword)
        cbRemember = findViewById(R.id.cbRemember)
        btnLogin = findViewById(R.id.btnLogin)

        // 还原记住的账号
        cbRemember.isChecked = prefs.remember
        // The account is restored only when remember is on and a non-empty account was saved;
        // doLogin stores an empty string when remember is off.
        if (prefs.remember && prefs.account.isNotEmpty()) etAccount.setText(prefs.account)

        btnLogin.setOnClickListener { doLogin() }

        // 上次若崩溃过，提示并允许复制错误信息
        showLastCrashIfAny()
    }

    private fun showLastCrashIfAny() {
        // A null result means there is no report, so no dialog is scheduled.
        val crash = CrashHandler.takeLastCrash(this) ?: return
        main.postDelayed({
            // The dialog is posted 600 ms later, so the activity may already be finishing by then;
            // in that case no dialog is built.
            if (isFinishing) return@postDelayed
            try {
                AlertDialog.Builder(this)
                    .setTitle(R.string.crash_dialog_title)
                    .setMessage(crash)
                    .setPositiveButton(R.string.crash_dialog_copy) { _, _ ->
                        try {
                            val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                            // "crash" is only the clip label; the copied text is the full report
                            // shown in the dialog.
                            cb.setPrimaryClip(ClipData.newPlainText("crash", crash))
                            toast(getString(R.string.crash_dialog_copied))
                        } catch (ignored: Exception) {
                        }
                    }
                    .setNegativeButton(R.string.crash_dialog_close, null)
                    .show()
            } catch (ignored: Exception) {
                // 弹窗失败不影响登录
            }
        }, 600) // 稍后弹出
    }

    private fun doLogin() {
        // Both fields are trimmed, so input made only of spaces counts as empty and surrounding
        // spaces never reach Api.login.
        val account = etAccount.text.toString().trim()
        val password = etPassword.text.toString().trim()
        if (account.isEmpty()) { toast("请输入账号"); return }
        if (password.isEmpty()) { toast("请输入密码"); return }

        setLoading(true)
        pool.execute {
            try {
                val u = Api.login(account, password)
                // Session values are saved before the main thread is told of success.
                prefs.saveLogin(u.token, u.clientId, u.companyId, u.companyName,
                    u.name, u.typeId, u.topic, u.broker, u.mqttUser, u.mqttPass)
                val checked = cbRemember.isChecked
                prefs.remember = checked
                // With remember off, the saved account is cleared, so onCreate shows an empty
                // field next time.
                prefs.account = if (checked) account else ""
                main.post {
                    setLoading(false)
                    toast("登录成功")
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
            } catch (e: Exception) {
                main.post {
                    setLoading(false)
                    // Any exception's message is shown as is; a null message falls back to the
                    // generic network hint.
                    toast(e.message ?: "登录失败，请检查网络")
                }
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        btnLogin.isEnabled = !loading
        // Loading swaps the label and dims the button to 70% opacity; ending restores the string
        // resource and full opacity.
        btnLogin.text = if (loading) "登录中…" else getString(R.string.btn_login)
        btnLogin.alpha = if (loading) 0.7f else 1f
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * shutdown stops the executor accepting new tasks but does not interrupt a login already
     * running.
     */
    override fun onDestroy() { super.onDestroy(); pool.shutdown() }
}
