// The multipart/form-data parser of the stand-in intranet server (see IntranetStubServer.kt).
package intranet.stub

class Part(val name: String, val fileName: String?, val contentType: String?, val content: ByteArray)

/** The parts of a multipart/form-data body: each is headers, a blank line and the content. */
fun multipartParts(request: IntranetStubServer.Request): List<Part> {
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
