// Routes of the surveys and academy web modules (see IntranetStubServer.kt): the module's URL for the
// user, and the page it leads to.
package intranet.stub

fun IntranetStubServer.webModuleRoutes() {
    // webModules: {"surveys": {"title": "..."}, "academy": {...}}; a module missing there has no page
    fun module(name: String) = (data["webModules"] as? Map<*, *>)?.get(name) as? Map<*, *>

    route("GET", "api/(surveys|academy)-wv/url") { request ->
        val name = request.groups[0]
        if (module(name) == null) error(404, "no $name module")
        else json(mapOf("url" to "${baseUrl}web/$name/${(request.user!!["id"] as Number).toLong()}"))
    }
    route("GET", "web/(surveys|academy)/(\\d+)", auth = false) { request ->
        val title = module(request.groups[0])?.get("title")
        val user = list("users").firstOrNull { (it["id"] as? Number)?.toLong() == request.groups[1].toLong() }
        if (title == null || user == null) error(404, "no page")
        else IntranetStubServer.Reply(200, "<html><body><h1>$title</h1><p>${user["firstName"]} ${user["name"]}</p></body></html>", "text/html")
    }
}
