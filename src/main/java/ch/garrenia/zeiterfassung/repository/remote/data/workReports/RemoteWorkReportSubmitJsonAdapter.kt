/*
 * Converts RemoteWorkReportSubmit to and from a flat JSON object keyed object, assigned_to,
 * work_start, work_end, comment and items. The delegate adapters are fetched from the Moshi
 * instance once, at construction, and reused for every call. Reading matches each key by its index
 * in the options table and sends the value to the matching adapter. The object is built only after
 * the whole JSON object is consumed. Writing always emits the six keys in one fixed order.
 */
package ch.garrenia.zeiterfassung.repository.remote.data.workReports

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class RemoteWorkReportSubmitJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RemoteWorkReportSubmit>() {
    /**
     * selectName returns an index into this list, so the numbered branches in fromJson depend on
     * this exact order; reordering the names means renumbering those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "object", "assigned_to", "work_start", "work_end", "comment", "items",
    )

    /**
     * Shared by title and comment, the two properties that accept JSON null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(), "title",
    )

    /**
     * Primitive long, so it cannot yield null itself; a JSON null for assigned_to is rejected in
     * fromJson.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(
        Long::class.javaPrimitiveType,
        emptySet(), "assigneeId",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "workStart",
    )

    private val listOfItemAdapter: JsonAdapter<List<RemoteWorkReportSubmit.Item>> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                RemoteWorkReportSubmit.Item::class.java,
            ),
            emptySet(), "items",
        )

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("RemoteWorkReportSubmit").append(')')
    }

    /**
     * A null local means the key has not been seen yet; if a key repeats, the last value wins.
     */
    override fun fromJson(reader: JsonReader): RemoteWorkReportSubmit {
        var title: String? = null
        var assigneeId: Long? = null
        var workStart: String? = null
        var workEnd: String? = null
        var comment: String? = null
        var items: List<RemoteWorkReportSubmit.Item>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped, name and value, so extra fields in the payload do
                    // not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> title = nullableStringAdapter.fromJson(reader)
                // An explicit JSON null throws unexpectedNull here, while an absent key throws
                // missingProperty when the object is built below.
                1 -> assigneeId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "assigneeId",
                    "assigned_to",
                    reader,
                )
                2 -> workStart = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "workStart",
                    "work_start",
                    reader,
                )
                3 -> workEnd = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "workEnd",
                    "work_end",
                    reader,
                )
                4 -> comment = nullableStringAdapter.fromJson(reader)
                5 -> items = listOfItemAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "items",
                    "items",
                    reader,
                )
            }
        }
        reader.endObject()
        // Example: {"assigned_to":5,"work_start":"a","work_end":"b"} fails with missingProperty
        // for items, whereas omitting object or comment just leaves title or comment null.
        return RemoteWorkReportSubmit(
            title = title,
            assigneeId = assigneeId ?: throw Util.missingProperty(
                "assigneeId",
                "assigned_to",
                reader,
            ),
            workStart = workStart ?: throw Util.missingProperty(
                "workStart",
                "work_start",
                reader,
            ),
            workEnd = workEnd ?: throw Util.missingProperty(
                "workEnd",
                "work_end",
                reader,
            ),
            comment = comment,
            items = items ?: throw Util.missingProperty(
                "items",
                "items",
                reader,
            ),
        )
    }

    /**
     * Only non-null values are accepted; callers must wrap the adapter with nullSafe() to write
     * null.
     */
    override fun toJson(writer: JsonWriter, value_: RemoteWorkReportSubmit?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // title is written under the key object, matching index 0 in fromJson, so the two
        // directions round-trip.
        writer.name("object")
        nullableStringAdapter.toJson(writer, value_.title)
        writer.name("assigned_to")
        longAdapter.toJson(writer, value_.assigneeId)
        writer.name("work_start")
        stringAdapter.toJson(writer, value_.workStart)
        writer.name("work_end")
        stringAdapter.toJson(writer, value_.workEnd)
        writer.name("comment")
        nullableStringAdapter.toJson(writer, value_.comment)
        writer.name("items")
        listOfItemAdapter.toJson(writer, value_.items)
        writer.endObject()
    }
}
