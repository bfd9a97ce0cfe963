// Routes of the phonebook (see IntranetStubServer.kt): the entries stored under "phonebook".
package intranet.stub

fun IntranetStubServer.phonebookRoutes() {
    route("GET", "api/phonebook") { json(list("phonebook")) }
}
