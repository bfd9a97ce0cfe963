/*
 * Holds one on/off switch per feature area; flags that default to false may be left out when
 * constructing, while the rest must be passed.
 */
package ch.garrenia.zeiterfassung.data

/**
 * As a data class, instances compare equal only when every flag matches, and copy can change
 * single flags.
 */
data class  Modules(
    val news : Boolean,
    val quality : Boolean,
    val timelogBasic: Boolean ,
    val timelogQR:Boolean,
    val timelogWV : Boolean,
    val documents : Boolean,
    val documentExplorer:Boolean = false,
    val phonebook: Boolean,
    val jobs : Boolean,
    val surveys: Boolean,
    val enrollments:Boolean = false,
    val surveysWV: Boolean,
    val academyWV:Boolean = false,
    val absence:Boolean,
    val damageReport:Boolean,
    val tasks:Boolean = false,
    val timesheet:Boolean = false,
    val expenses:Boolean = false,
    val emergencyNumbers:Boolean = false,
    val ideaBox:Boolean = false,
    val chat :Boolean = false,
    val workReport : Boolean = false
)
