// Routes of the news module (see IntranetStubServer.kt): categories ("newsCategories"), news of the
// selected categories with the user's read marks ("news", "readBy"), and a news' content, which marks it read.
package intranet.stub

fun IntranetStubServer.newsRoutes() {
    route("GET", "api/news/categories") { json(list("newsCategories")) }
    route("GET", "api/news") { request ->
        val categoryIds = request.query["categoryIds"]?.split(',')?.map { it.toDouble() }
        val categories = list("newsCategories").associate { (it["id"] as Number).toDouble() to it["name"] }
        json(list("news")
            .filter { categoryIds == null || (it["categoryId"] as? Number)?.toDouble() in categoryIds }
            .sortedByDescending { it["date"] as String }
            .map {
                mapOf(
                    "id" to it["id"], "title" to it["title"], "date" to it["date"], "leadText" to it["leadText"],
                    "thumbnailUrl" to it["thumbnailUrl"], "category" to categories[(it["categoryId"] as? Number)?.toDouble()],
                    "isRead" to (request.user!!["id"] in (it["readBy"] as? List<*>).orEmpty())
                )
            })
    }
    route("GET", "api/news/(\\d+)") { request ->
        val news = list("news").firstOrNull { (it["id"] as Number).toLong() == request.groups[0].toLong() }
        if (news == null) error(404, "no news ${request.groups[0]}")
        else {
            @Suppress("UNCHECKED_CAST")
            val readBy = news.getOrPut("readBy") { mutableListOf<Any?>() } as MutableList<Any?>
            if (request.user!!["id"] !in readBy) readBy += request.user["id"]
            json(mapOf("htmlBody" to news["htmlBody"], "documents" to (news["documents"] ?: emptyList<Any?>())))
        }
    }
}
