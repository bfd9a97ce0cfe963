// Routes of the tasks module (see IntranetStubServer.kt): a new task, posted as multipart form data.
package intranet.stub

import java.util.Base64

fun IntranetStubServer.tasksRoutes() {
    // stored under "tasks": the form fields, the sender's user id and the images (name, type, Base64 content)
    route("POST", "api/tasks") { request ->
        val task = mutableMapOf<String, Any?>("id" to list("tasks").size + 1, "userId" to request.user!!["id"])
        val images = mutableListOf<Map<String, Any?>>()
        for (part in multipartParts(request)) {
            if (part.fileName == null) {
                task[part.name] = String(part.content, Charsets.UTF_8)
            } else {
                images += mapOf("fileName" to part.fileName, "mimeType" to part.contentType, "content" to Base64.getEncoder().encodeToString(part.content))
            }
        }
        task["images"] = images
        list("tasks") += task
        json(true)
    }
}

private class Part(val name: String, val fileName: String?, val contentType: String?, val content: ByteArray)

/** The parts of a multipart/form-data body: each is headers, a blank line and the content. */
private fun multipartParts(request: IntranetStubServer.Request): List<Part> {
    val boundary = request.headers["content-type"].orEmpty().substringAfter("boundary=", "").trim('"')
    require(boundary.isNotEmpty()) { "not multipart form data" }
    // ISO-8859-1 keeps one char per byte, so file contents come back unchanged
    val body = String(request.body, Charsets.ISO_8859_1)
    return body.split("--$boundary").drop(1).dropLast(1).map { chunk ->
        val headerEnd = chunk.indexOf("\r\n\r\n")
        val headers = chunk.substring(2, headerEnd).split("\r\n").associate {
            it.substringBefore(':').lowercase() to it.substringAfter(':').trim()
        }
        val disposition = headers["content-disposition"].orEmpty()
        fun param(key: String) = Regex("""\b$key="([^"]*)"""").find(disposition)?.groupValues?.get(1)
        val content = chunk.substring(headerEnd + 4, chunk.length - 2).toByteArray(Charsets.ISO_8859_1)
        Part(requireNotNull(param("name")) { "part without name" }, param("filename"), headers["content-type"], content)
    }
}
