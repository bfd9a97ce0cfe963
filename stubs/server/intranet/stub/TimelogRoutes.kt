// Routes of the time log and the timesheet day (see IntranetStubServer.kt): the user's time entries
// ("timeEntries", each with its owner's "userId"), sending one (refused when it overlaps one of the
// user's entries) and removing one.
package intranet.stub

import java.time.Duration
import java.time.OffsetDateTime

fun IntranetStubServer.timelogRoutes() {
    route("GET", "api/time-entries") { request -> json(list("timeEntries").filter { it["userId"] == request.user!!["id"] }) }
    // answers "true" when stored, else the reason
    route("POST", "api/time-entries") { request ->
        val entry = parseJson(request.bodyText)
        val start = OffsetDateTime.parse(entry["startDate"] as String).toInstant()
        val end = OffsetDateTime.parse(entry["endDate"] as String).toInstant()
        val own = list("timeEntries").filter { it["userId"] == request.user!!["id"] }
        if (own.any { start < OffsetDateTime.parse(it["endTime"] as String).toInstant() && OffsetDateTime.parse(it["startTime"] as String).toInstant() < end }) {
            json("Overlapping timelog")
        } else {
            @Suppress("UNCHECKED_CAST")
            list("timeEntries") += mutableMapOf(
                "id" to (list("timeEntries").maxOfOrNull { (it["id"] as Number).toLong() } ?: 0L) + 1,
                "userId" to request.user!!["id"],
                "startTime" to entry["startDate"],
                "endTime" to entry["endDate"],
                "duration" to Duration.between(start, end).toString(),
                "createdAt" to OffsetDateTime.now().toString(),
                "customerId" to (entry["customer"] as Map<String, Any?>)["id"],
                "customerName" to (entry["customer"] as Map<String, Any?>)["name"],
                "projectId" to (entry["project"] as Map<String, Any?>?)?.get("id"),
                "createExpense" to entry["shouldCreateExpense"],
                "isHoliday" to entry["isHoliday"]
            )
            json("true")
        }
    }
    // true when the user had an entry with this id
    route("DELETE", "api/time-entries/(\\d+)") { request ->
        json(list("timeEntries").removeIf { (it["id"] as Number).toLong() == request.groups[0].toLong() && it["userId"] == request.user!!["id"] })
    }
}
