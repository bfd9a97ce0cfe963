// Routes of the documents and document explorer modules (see IntranetStubServer.kt): the categories
// with their documents, and an explorer directory with its subdirectories and files.
package intranet.stub

fun IntranetStubServer.documentsRoutes() {
    // documentCategories: [{"id", "name"}]; documents: [{"categoryId", "name", "mimeType", "url"}]
    route("GET", "api/documents") {
        json(list("documentCategories").map { category ->
            mapOf(
                "name" to category["name"],
                "documents" to list("documents").filter { it["categoryId"] == category["id"] }.map { it - "categoryId" }
            )
        })
    }
    // documentExplorerDirectories: [{"directoryPath": "a/b", "title"}], a directory's parent is the path before
    // its last "/"; documentExplorerFiles: [{"directoryPath" (null in the root), "id", "title", ...}]
    route("GET", "api/document-explorer") { request ->
        val path = request.query["path"]
        val directories = list("documentExplorerDirectories")
        if (path != null && directories.none { it["directoryPath"] == path }) {
            error(404, "no directory $path")
        } else {
            json(mapOf(
                "directories" to directories.filter { (it["directoryPath"] as String).substringBeforeLast("/", "").ifEmpty { null } == path },
                "files" to list("documentExplorerFiles").filter { it["directoryPath"] == path }.map { it - "directoryPath" }
            ))
        }
    }
}
