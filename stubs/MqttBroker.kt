// Stand-in for the company's MQTT broker: starts Debian's mosquitto (apt package `mosquitto`) on the
// loopback port that seed.json's broker address names, once per JVM, and stops it when the JVM exits.
package stubs

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

object MqttBroker {
    fun start(broker: String) {
        val port = URI(broker).port
        if (listening(port)) return
        val process = ProcessBuilder("mosquitto", "-p", port.toString())
            .redirectErrorStream(true).redirectOutput(File("target/mosquitto.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(50) { if (listening(port)) return; Thread.sleep(100) }
        error("mosquitto did not start on port $port, see target/mosquitto.log")
    }

    private fun listening(port: Int) = runCatching {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) }
    }.isSuccess
}
