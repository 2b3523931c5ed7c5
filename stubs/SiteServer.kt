// Stand-in of the video site (the library, media and log hosts) for the tests and the start: a small
// HTTP server on 127.0.0.1 that serves the files of a folder and keeps the lines POSTed to its log endpoint.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections

class SiteServer(root: File) : AutoCloseable {
    private val root = root.canonicalFile
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Each msg line POSTed to control/quest-app-log.php, in arrival order. */
    val logLines: MutableList<String> = Collections.synchronizedList(mutableListOf())

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "POST" && path == "/control/quest-app-log.php") {
            val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            form.split('&').filter { it.startsWith("msg=") }.forEach {
                val line = URLDecoder.decode(it.removePrefix("msg="), "UTF-8")
                logLines.add(line)
                println("site log: $line")
            }
            reply(exchange, 200, "ok".toByteArray())
            return
        }
        val file = File(root, path).canonicalFile
        if (exchange.requestMethod == "GET" && file.isFile && file.path.startsWith(root.path + File.separator)) {
            reply(exchange, 200, file.readBytes())
        } else {
            reply(exchange, 404, "not found".toByteArray())
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}
