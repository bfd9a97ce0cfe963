// Routes of the app shell (see IntranetStubServer.kt): client config, app version, user, badges,
// chat session token, telemetry, logout and file downloads.
package intranet.stub

import intranet.stub.IntranetStubServer.Reply

fun IntranetStubServer.shellRoutes() {
    route("GET", "api/client-config", auth = false) { json(data["clientConfig"] ?: emptyMap<String, Any?>()) }
    route("GET", "api/app/version", auth = false) { json(data["appVersion"] ?: mapOf("minimumVersionCode" to 0)) }
    // the user without the server's own fields
    route("GET", "api/user") { request -> json(request.user!! - setOf("token", "badges", "sendbirdSessionToken")) }
    route("GET", "api/badges") { request -> json(request.user!!["badges"] ?: emptyMap<String, Any?>()) }
    route("GET", "api/chat/session-token") { request -> json(mapOf("token" to request.user!!["sendbirdSessionToken"])) }
    route("POST", "api/telemetry", auth = false) { request ->
        list("telemetry") += parseJson(request.bodyText).also { it["userId"] = request.user?.get("id") }
        json(null)
    }
    route("POST", "api/logout") { request ->
        list("revokedTokens") += mutableMapOf<String, Any?>("token" to request.user!!["token"])
        json(null)
    }
    // files: {"path/name.pdf": {"mimeType": "application/pdf", "content": "..."}}
    route("GET", "files/(.+)") { request ->
        @Suppress("UNCHECKED_CAST")
        val file = (data["files"] as? Map<String, Map<String, Any?>>)?.get(request.groups[0])
        if (file == null) error(404, "no file ${request.groups[0]}")
        else Reply(200, (file["content"] as String).toByteArray(), file["mimeType"] as String)
    }
}
