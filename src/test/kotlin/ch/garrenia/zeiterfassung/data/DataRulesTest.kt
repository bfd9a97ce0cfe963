/*
 * Checks rules of the data classes without navigating any screen: a timesheet's span from its
 * dated days, the ExpenseType parcel round trip, full names, overview ordering, readable file
 * sizes and telemetry strings. day builds a Day with zero durations and both flags false, and
 * timesheet wraps the given dates with id 10 and the first Status value.
 */
package ch.garrenia.zeiterfassung.data

import android.os.Parcel
import ch.garrenia.zeiterfassung.activities.main.timelogBasic.overview.OverviewEntry
import ch.garrenia.zeiterfassung.data.expenses.CalculationType
import ch.garrenia.zeiterfassung.data.expenses.ExpenseType
import ch.garrenia.zeiterfassung.data.timelogBasic.Timelog
import ch.garrenia.zeiterfassung.data.timesheet.Day
import ch.garrenia.zeiterfassung.data.timesheet.Status
import ch.garrenia.zeiterfassung.data.timesheet.Timesheet
import ch.garrenia.zeiterfassung.helper.TelemetryDataProvider
import java.time.Duration
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private fun day(date: String?) = Day(date?.let { ZonedDateTime.parse(it) }, Duration.ZERO, Duration.ZERO, false, false)

    private fun timesheet(vararg dates: String?) = Timesheet(10, Status.values().first(), null, dates.map { day(it) })

    @Test
    fun timesheetSpansItsDatedDaysWholly() {
        // Null dates are skipped and the order of the days does not matter: the start is midnight
        // of the earliest day and the end is the last nanosecond of the latest day, both in the
        // days' own zone.
        val sheet = timesheet(null, "2026-03-04T15:30:10+01:00[Europe/Zurich]", "2026-03-02T09:12:00+01:00[Europe/Zurich]", null)
        assertEquals(ZonedDateTime.parse("2026-03-02T00:00+01:00[Europe/Zurich]"), sheet.getStartOfTimesheetOrNull())
        assertEquals(ZonedDateTime.parse("2026-03-04T23:59:59.999999999+01:00[Europe/Zurich]"), sheet.getEndOfTimesheetOrNull())

        // With no dated day, both bounds are null.
        val undated = timesheet(null, null)
        assertNull(undated.getStartOfTimesheetOrNull())
        assertNull(undated.getEndOfTimesheetOrNull())
    }

    @Test
    fun expenseTypeSurvivesAParcelWithAndWithoutRate() {
        for (type in listOf(
            ExpenseType(4, "Meals", CalculationType.DAILY_RATE, true, false, false, 25.5),
            ExpenseType(5, "Parking", CalculationType.UNKNOWN, false, true, true, null)
        )) {
            val parcel = Parcel.obtain()
            type.writeToParcel(parcel, 0)
            // Rewinding to position 0 after writing lets createFromParcel read from the start; the
            // loop covers both a present rate and a null one.
            parcel.setDataPosition(0)
            assertEquals(type, ExpenseType.createFromParcel(parcel))
            parcel.recycle()
        }
    }

    @Test
    fun namesOrderAndTelemetryStrings() {
        val user = User(1, "1", "Muster", "Max", "max", null, null, null, null, "employee", null, null, null, 1, 0)
        assertEquals("Max Muster", user.fullName)
        // An empty first name leaves only the family name, with no leading space.
        assertEquals("Muster", user.copy(firstName = "").fullName)

        val now = ZonedDateTime.parse("2026-03-04T10:00+01:00")
        fun entry(hoursAgo: Long) = now.minusHours(hoursAgo).let {
            OverviewEntry(Timelog(hoursAgo, it, it, Duration.ZERO, it, "ACME"), it, "", "", "")
        }
        // Entries sort newest first: items made 5, 0 and 1 hours ago come out as 0, 1, 5, since
        // each id equals its age in hours.
        assertEquals(listOf(0L, 1L, 5L), listOf(entry(5), entry(0), entry(1)).sorted().map { it.original.id })

        fun file(size: Long) = DocumentExplorerElement.DocumentExplorerFile(1, "text/plain", "t", null, "t.txt", size, "files/t.txt", emptyList())
        // Sizes use decimal units: 999 stays in B, 1500 becomes 1.5 kB, and 2,000,000 becomes 2 MB
        // with no trailing decimal.
        assertEquals(listOf("999 B", "1.5 kB", "2 MB"), listOf(999L, 1500L, 2_000_000L).map { file(it).readableFileSize })

        assertEquals("v1.0.0 (1)", TelemetryDataProvider.appVersionString)
        assertEquals("prodDebug", TelemetryDataProvider.buildVariantString)
        assertEquals("15 (35)", TelemetryDataProvider.androidVersionString)
    }
}
