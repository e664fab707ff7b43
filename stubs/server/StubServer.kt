// One in-process HTTP stand-in (JDK com.sun.net.httpserver, 127.0.0.1 only) for both servers
// the app talks to: the social network's web service with its private API (WebService.kt) and
// the analytics backend (Backend.kt). start() sets the base URLs the app reads.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

object StubServer {
    val state = State()
    private var server: HttpServer? = null
    private var base = ""

    /** Starts the server once (free port) and sets insta.url, insta.api.url and backend.url. */
    @Synchronized fun start(): String {
        if (server != null) return base
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        base = "http://127.0.0.1:${s.address.port}/"
        System.setProperty("insta.url", base + "web/")
        System.setProperty("insta.api.url", base + "private/api/v1/")
        System.setProperty("backend.url", base + "backend/users/")
        return base
    }

    /** Restores the seed state. */
    fun reset() = state.reset()

    internal fun webUrl(path: String) = base + "web/" + path

    private fun handle(ex: HttpExchange) {
        try {
            val req = Req(ex)
            val path = ex.requestURI.rawPath
            synchronized(state) {
                when {
                    path.startsWith("/web/") -> WebService.web(req, path.removePrefix("/web/"))
                    path.startsWith("/private/api/v1/") -> WebService.privateApi(req, path.removePrefix("/private/api/v1/"))
                    path.startsWith("/backend/users/") && state.backendDown -> req.html(503, "Service Unavailable")
                    path.startsWith("/backend/users/") -> Backend.handle(req, path.removePrefix("/backend/users/"))
                    else -> req.html(404, "Not found")
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            try { Req(ex).json(JSONObject().put("status", "fail").put("message", e.toString()), 500) }
            catch (_: Throwable) {}   // the answer had already started
        } finally {
            ex.close()
        }
    }

    private val pngCache = HashMap<String, ByteArray>()

    /** A 32x32 PNG of one colour picked from the name. */
    internal fun png(name: String): ByteArray = synchronized(pngCache) { pngCache.getOrPut(name) {
        // Any name gets a generated 32x32 picture of one colour taken from the name's hash, even a
        // name that no post or user has, unlike the real service, which sends the actual picture.
        val h = name.hashCode()
        val rgb = byteArrayOf((h shr 16).toByte(), (h shr 8).toByte(), h.toByte())
        val raw = ByteArrayOutputStream()
        repeat(32) { raw.write(0); repeat(32) { raw.write(rgb) } }
        val pixels = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(raw.toByteArray()) } }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(body) }
            data.writeInt(body.size); data.write(type.toByteArray()); data.write(body); data.writeInt(crc.value.toInt())
        }
        val ihdr = ByteArrayOutputStream().also { DataOutputStream(it).apply {
            writeInt(32); writeInt(32); write(byteArrayOf(8, 2, 0, 0, 0)) } }
        chunk("IHDR", ihdr.toByteArray()); chunk("IDAT", pixels.toByteArray()); chunk("IEND", ByteArray(0))
        out.toByteArray()
    } }
}

/** One request: query and form parameters, cookies, body; and the ways to answer it. */
internal class Req(private val ex: HttpExchange) {
    val method: String = ex.requestMethod.uppercase()
    val body: String = ex.requestBody.readBytes().toString(Charsets.UTF_8)
    val query: Map<String, String> = parse(ex.requestURI.rawQuery)
    val form: Map<String, String> =
        if (header("Content-Type")?.contains("form-urlencoded") == true) parse(body) else emptyMap()
    val cookies: Map<String, String> = ex.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(";") }.map { it.trim() }.filter { '=' in it }
        .associate { it.substringBefore('=') to it.substringAfter('=') }
    private val setCookies = ArrayList<String>()

    /** A query or form parameter. */
    fun param(name: String): String? = form[name] ?: query[name]
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun setCookie(name: String, value: String) { setCookies.add("$name=$value; Path=/") }

    fun json(obj: Any, code: Int = 200) = send(code, obj.toString().toByteArray(), "application/json; charset=utf-8")
    fun html(code: Int, text: String) =
        send(code, "<!DOCTYPE html><html><body><p>$text</p></body></html>".toByteArray(), "text/html; charset=utf-8")

    fun send(code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        setCookies.forEach { ex.responseHeaders.add("Set-Cookie", it) }
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun parse(text: String?): Map<String, String> = text.orEmpty().split("&").filter { it.isNotEmpty() }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
}
