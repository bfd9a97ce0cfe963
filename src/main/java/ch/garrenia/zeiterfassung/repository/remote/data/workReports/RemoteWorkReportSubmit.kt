/*
 * The JSON request for submitting a work report. Only the item's selectionId gets a snake_case
 * key; every other property keeps its Kotlin name.
 */
package ch.garrenia.zeiterfassung.repository.remote.data.workReports

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A work report as the app submits it. generateAdapter makes Moshi use RemoteWorkReportSubmitJsonAdapter
 * (found by name), which gives the JSON keys.
 */
@JsonClass(generateAdapter = true)
data class RemoteWorkReportSubmit(
    val title: String?,
    val assigneeId: Long,
    val workStart: String,
    val workEnd: String,
    val comment: String?,
    val items: List<Item>
) {
    data class Item(
        @Json(name = "selection_id") val selectionId: Long,
        val quantity: Double
    )
}
