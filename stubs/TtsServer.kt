// Stand-in for the speech service that TtsPlayer downloads from: answers GET /tts?text=... with a WAV
// spoken by Debian's espeak-ng (Mandarin voice), on the port of the staffapp.ttsUrl setting.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder

object TtsServer {
    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val port = URI(System.getProperty("staffapp.ttsUrl")).port
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/tts") { ex ->
                val text = ex.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("text=") }
                    ?.let { URLDecoder.decode(it.substring(5), "UTF-8") }.orEmpty()
                val process = ProcessBuilder("espeak-ng", "-v", "cmn", "--stdout", text).start()
                val audio = process.inputStream.readBytes()
                val ok = process.waitFor() == 0 && text.isNotBlank() && audio.isNotEmpty()
                ex.responseHeaders.add("Content-Type", if (ok) "audio/wav" else "text/plain")
                val body = if (ok) audio else "no speech".toByteArray()
                ex.sendResponseHeaders(if (ok) 200 else 400, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
    }
}
