// Shared plumbing of the local stand-ins in stubs/ (test-only code, never in the library's jar):
// an HTTP server on 127.0.0.1, on a port it picks itself, that hands each call to its subclass.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

abstract class StubServer : AutoCloseable {
    /** One request as the stand-in sees it: query and path segments decoded. */
    class Call(val method: String, val url: HttpUrl, val headers: Map<String, String>, val body: String) {
        fun query(name: String): String? = url.queryParameter(name)
        val path: List<String> get() = url.pathSegments.filter { it.isNotEmpty() }
        fun header(name: String): String? = headers[name.lowercase()]
    }

    class Reply(val code: Int, val body: String = "", val type: String = "application/json")

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Base URL, e.g. http://127.0.0.1:41234 */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            ex.use {
                val headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.first() }
                val call = Call(ex.requestMethod, "http://stub${ex.requestURI.rawPath}${ex.requestURI.rawQuery?.let { "?$it" } ?: ""}".toHttpUrl(),
                    headers, ex.requestBody.readBytes().toString(Charsets.UTF_8))
                val reply = synchronized(this) { runCatching { answer(call) }.getOrElse { Reply(500, it.toString(), "text/plain") } }
                val bytes = reply.body.toByteArray()
                ex.responseHeaders.set("Content-Type", reply.type)
                ex.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
            }
        }
        server.start()
    }

    protected abstract fun answer(call: Call): Reply

    protected fun json(element: JsonElement) = Reply(200, element.toString())

    override fun close() = server.stop(0)

    companion object {
        val codec = Json { ignoreUnknownKeys = true }

        /**
         * A client that sends each request for a host named in [routes] (e.g. "plex.tv") to the
         * stand-in given for it, over plain HTTP on 127.0.0.1; other hosts are left alone.
         */
        fun routedClient(routes: Map<String, StubServer>): OkHttpClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val req = chain.request()
                val target = routes[req.url.host]?.url?.toHttpUrl()
                chain.proceed(
                    if (target == null) req
                    else req.newBuilder().url(req.url.newBuilder().scheme("http").host(target.host).port(target.port).build()).build(),
                )
            }
            .build()
    }
}

/** `{"MediaContainer": {...}}` */
fun container(content: JsonObject): JsonObject = JsonObject(mapOf("MediaContainer" to content))
