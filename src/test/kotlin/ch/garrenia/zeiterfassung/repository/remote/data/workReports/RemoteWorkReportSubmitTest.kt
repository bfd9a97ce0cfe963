/*
 * Pins the JSON form of a work report submission. Properties map to snake-case keys, and title
 * maps to "object". A null field is left out and unknown keys are skipped. Missing or null
 * required fields fail with JsonDataException messages that name both the property and its key.
 * Each check serializes the sample report and edits the JSON text before reading it back.
 */
package ch.garrenia.zeiterfassung.repository.remote.data.workReports

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RemoteWorkReportSubmitTest {
    /** Built as RepositoryManager builds its Moshi. */
    private val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(RemoteWorkReportSubmit::class.java)

    private val report = RemoteWorkReportSubmit(
        "Heating", 7, "2026-03-05T08:00", "2026-03-05T12:00", null, listOf(RemoteWorkReportSubmit.Item(2, 1.5))
    )

    @Test
    fun roundTripUsesTheJsonKeysOfTheAdapter() {
        assertEquals("GeneratedJsonAdapter(RemoteWorkReportSubmit).nullSafe()", adapter.toString())
        // The fifth constructor argument is null and gets no key in the output, because Moshi
        // leaves null values out unless serializeNulls is set.
        val json = adapter.toJson(report)
        assertEquals(
            """{"object":"Heating","assigned_to":7,"work_start":"2026-03-05T08:00","work_end":"2026-03-05T12:00",""" +
                """"items":[{"selection_id":2,"quantity":1.5}]}""",
            json
        )
        assertEquals(report, adapter.fromJson(json))
        // unknown keys are skipped; a repeated key keeps its last value
        assertEquals(report.copy(title = null), adapter.fromJson(json.replace("\"object\":\"Heating\"", "\"x\":[1],\"object\":\"A\",\"object\":null")))
    }

    @Test
    fun missingOrNullRequiredFieldsNamePropertyAndKey() {
        val json = adapter.toJson(report)
        // Renaming the key leaves work_end absent, which is reported at the root path $. An
        // explicit null, below, is reported at its own key's path instead.
        val missing = assertThrows(JsonDataException::class.java) { adapter.fromJson(json.replace("\"work_end\"", "\"end\"")) }
        assertEquals("Required value 'workEnd' (JSON name 'work_end') missing at \$", missing.message)
        val nulled = assertThrows(JsonDataException::class.java) { adapter.fromJson(json.replace("\"work_start\":\"2026-03-05T08:00\"", "\"work_start\":null")) }
        assertEquals("Non-null value 'workStart' (JSON name 'work_start') was null at \$.work_start", nulled.message)
    }
}
