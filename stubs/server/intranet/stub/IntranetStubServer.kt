// Stand-in for the intranet server, which can't be had here: a small HTTP server on 127.0.0.1 that
// keeps its data in memory, loaded from a JSON file or string (sample: stubs/sample-data.json). It
// serves the endpoints RepositoryManager calls, checks bearer tokens against its users, answers 403
// "user deactivated" for a user whose "active" is 0, stores what is posted and deletes what is deleted.
// The routes of each part of the app are in the *Routes.kt files beside this one.
package intranet.stub

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class IntranetStubServer(dataJson: String) : AutoCloseable {
    class Request(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: ByteArray,
        /** The user the bearer token belongs to, for routes that need one. */
        val user: MutableMap<String, Any?>?,
        /** The groups of the route's pattern, e.g. the id in "api/news/(\\d+)". */
        val groups: List<String>
    ) {
        val bodyText: String get() = String(body, Charsets.UTF_8)
    }

    class Reply(val status: Int, val body: Any?, val contentType: String = "application/json")

    private class Route(val method: String, val pattern: Regex, val auth: Boolean, val handler: (Request) -> Reply)

    val moshi: Moshi = Moshi.Builder().build()
    private val mapAdapter = moshi.adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

    /** The server's whole state; tests read what the app stored from here. */
    @Suppress("UNCHECKED_CAST")
    val data: MutableMap<String, Any?> = deepCopy(mapAdapter.fromJson(dataJson)!!) as MutableMap<String, Any?>

    private val routes = mutableListOf<Route>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        shellRoutes()
        phonebookRoutes()
        jobsRoutes()
        timelogRoutes()
        tasksRoutes()
        newsRoutes()
        supportInfoRoutes()
        webModuleRoutes()
        documentsRoutes()
        expensesRoutes()
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun route(method: String, pattern: String, auth: Boolean = true, handler: (Request) -> Reply) {
        routes += Route(method, Regex(pattern), auth, handler)
    }

    /** The list stored under key, created when missing. */
    @Suppress("UNCHECKED_CAST")
    fun list(key: String): MutableList<MutableMap<String, Any?>> =
        data.getOrPut(key) { mutableListOf<MutableMap<String, Any?>>() } as MutableList<MutableMap<String, Any?>>

    fun parseJson(text: String): MutableMap<String, Any?> {
        @Suppress("UNCHECKED_CAST")
        return deepCopy(mapAdapter.fromJson(text)!!) as MutableMap<String, Any?>
    }

    fun json(value: Any?, status: Int = 200) = Reply(status, moshi.adapter(Any::class.java).toJson(value))

    fun error(status: Int, message: String) = json(mapOf("error" to message), status)

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val parts = it.split('=', limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val body = exchange.requestBody.readBytes()
        val reply = synchronized(this) {
            val route = routes.firstOrNull { it.method == exchange.requestMethod && it.pattern.matches(path) }
            val user = userFor(headers["authorization"])
            when {
                route == null -> error(404, "not found: ${exchange.requestMethod} $path")
                route.auth && user == null -> error(401, "unauthorized")
                route.auth && (user!!["active"] as? Number)?.toInt() == 0 -> error(403, "user deactivated")
                else -> try {
                    val groups = route.pattern.matchEntire(path)!!.groupValues.drop(1)
                    route.handler(Request(exchange.requestMethod, path, query, headers, body, user, groups))
                } catch (e: Exception) {
                    error(400, e.toString())
                }
            }
        }
        val bytes = when (val replyBody = reply.body) {
            null -> ByteArray(0)
            is ByteArray -> replyBody
            else -> replyBody.toString().toByteArray(Charsets.UTF_8)
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun userFor(authorization: String?): MutableMap<String, Any?>? {
        val token = authorization?.removePrefix("Bearer ") ?: return null
        return list("users").firstOrNull { it["token"] == token && token !in list("revokedTokens").map { r -> r["token"] } }
    }

    private fun deepCopy(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.associateTo(mutableMapOf<String, Any?>()) { it.key as String to deepCopy(it.value) }
        is List<*> -> value.mapTo(mutableListOf()) { deepCopy(it) }
        else -> value
    }
}
