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
