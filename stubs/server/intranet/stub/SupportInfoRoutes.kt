// Routes of the profile's support info (see IntranetStubServer.kt): the posted support info is stored.
package intranet.stub

fun IntranetStubServer.supportInfoRoutes() {
    route("POST", "api/support-info") { request ->
        list("supportInfo") += parseJson(request.bodyText)
        json(null)
    }
}
