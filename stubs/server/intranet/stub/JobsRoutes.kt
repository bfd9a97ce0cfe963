// Routes of the jobs module (see IntranetStubServer.kt): a job of "jobs" by id, with its HTML "content".
package intranet.stub

fun IntranetStubServer.jobsRoutes() {
    route("GET", "api/jobs/(\\d+)") { request ->
        val job = list("jobs").firstOrNull { (it["id"] as Number).toLong() == request.groups[0].toLong() }
        if (job == null) error(404, "no job ${request.groups[0]}") else json(job)
    }
}
