// Routes of the expenses module (see IntranetStubServer.kt): currencies, create (a multipart form with
// receipt images), an expense by id, delete, and the expense documents (receipt images).
package intranet.stub

import intranet.stub.IntranetStubServer.Reply
import java.util.Base64

// data: "expenseCurrencies": [{"code", "displayName"}], "expenseTypes": [ExpenseType JSON],
// "expenses": [{"id", "userId", "typeId", "title", "description", "imageNames", "date", "hours",
// "total", "currency", "reason", "canDelete"}], "expenseDocuments": {"name": {"mimeType", "content" (base64)}}
fun IntranetStubServer.expensesRoutes() {
    route("GET", "api/app/expenses/currencies") { json(list("expenseCurrencies")) }
    route("POST", "api/app/expenses") { request ->
        val parts = multipartParts(request)
        val fields = parts.filter { it.fileName == null }.associate { it.name to String(it.content, Charsets.UTF_8) }
        val type = list("expenseTypes").firstOrNull { it["id"] == fields.getValue("typeId").toDouble() }
        if (type == null) return@route json(mapOf("success" to false))
        val id = (list("expenses").maxOfOrNull { (it["id"] as Number).toDouble() } ?: 0.0) + 1
        @Suppress("UNCHECKED_CAST")
        val documents = data.getOrPut("expenseDocuments") { mutableMapOf<String, Any?>() } as MutableMap<String, Any?>
        val imageNames = parts.filter { it.fileName != null }.mapIndexed { index, part ->
            val name = "${id.toLong()}_${index}_${part.fileName}"
            documents[name] = mutableMapOf("mimeType" to part.contentType, "content" to Base64.getEncoder().encodeToString(part.content))
            name
        }
        list("expenses") += mutableMapOf(
            "id" to id, "userId" to request.user!!["id"], "typeId" to type["id"],
            "title" to fields["title"], "description" to fields["description"], "imageNames" to imageNames,
            "date" to fields["date"],
            // hours only for a type that asks for them
            "hours" to fields["hours"]?.takeIf { type["requiresHours"] == true }?.toDouble(),
            "total" to fields.getValue("amount").toDouble(),
            "currency" to (list("expenseCurrencies").firstOrNull()?.get("code") ?: "CHF"),
            "reason" to null, "canDelete" to true
        )
        json(mapOf("success" to true))
    }
    route("GET", "api/app/expenses/(\\d+)") { request ->
        val expense = ownExpense(request) ?: return@route error(404, "no expense ${request.groups[0]}")
        json(expense - setOf("userId", "typeId") + ("type" to list("expenseTypes").first { it["id"] == expense["typeId"] }))
    }
    route("DELETE", "api/app/expenses/(\\d+)") { request ->
        val expense = ownExpense(request) ?: return@route error(404, "no expense ${request.groups[0]}")
        if (expense["canDelete"] != true) return@route json(mapOf("success" to false))
        list("expenses").remove(expense)
        json(mapOf("success" to true))
    }
    route("GET", "api/app/expense_documents/(.+)") { request ->
        @Suppress("UNCHECKED_CAST")
        val document = (data["expenseDocuments"] as? Map<String, Map<String, Any?>>)?.get(request.groups[0])
        if (document == null) error(404, "no document ${request.groups[0]}")
        else Reply(200, Base64.getDecoder().decode(document["content"] as String), document["mimeType"] as String)
    }
}

private fun IntranetStubServer.ownExpense(request: IntranetStubServer.Request) =
    list("expenses").firstOrNull { it["id"] == request.groups[0].toDouble() && it["userId"] == request.user!!["id"] }
