/*
 * Builds the NavDirections that the Android Navigation component follows when leaving the
 * timesheet overview screen. Two private data classes pair a fixed action id with arguments that
 * are packed into a Bundle. The companion object's functions are the only way to obtain them, and
 * they hand them out as the plain NavDirections interface. Every other companion function forwards
 * to MainNavGraphTimesheetDirections, so those actions and their argument handling are defined
 * there rather than here.
 */
package ch.garrenia.zeiterfassung.activities.main.timesheet.overview

import android.os.Bundle
import androidx.navigation.NavDirections
import ch.garrenia.zeiterfassung.MainNavGraphTimesheetDirections
import ch.garrenia.zeiterfassung.R

/**
 * The private constructor blocks instances, so callers use only the companion functions below.
 */
public class OverviewFragmentDirections private constructor() {
  /**
   * Being a data class, two instances with the same instant and flag are equal and hash alike,
   * which lets equal navigation requests be compared by value.
   */
  private data class ActionSubmitTimesheet(
    public val timesheetInstant: String? = null,
    public val isTimesheetInPast: Boolean = true,
  ) : NavDirections {
    /**
     * The id is fixed per class, and the navigation graph must contain this action for the current
     * destination when it is navigated.
     */
    public override val actionId: Int = R.id.action_submit_timesheet

    /**
     * The getter runs on every read and returns a new Bundle each time, so changing a returned
     * Bundle does not affect this object or later reads.
     */
    public override val arguments: Bundle
      @SuppressWarnings("CheckResult")
      get() {
        val result = Bundle()
        // The key string must match the argument name the destination reads; a null instant is
        // still written under the key as a null value rather than left out.
        result.putString("timesheetInstant", this.timesheetInstant)
        // The flag is always written, so a reader never has to fall back to its own default;
        // unless a caller overrides it, it is true.
        result.putBoolean("isTimesheetInPast", this.isTimesheetInPast)
        return result
      }
  }

  /**
   * Carries only one optional value, so its Bundle always holds exactly one entry, the "instant"
   * key.
   */
  private data class ActionOpenTimesheetDay(
    public val instant: String? = null,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_open_timesheet_day

    public override val arguments: Bundle
      @SuppressWarnings("CheckResult")
      get() {
        val result = Bundle()
        // As above, a null instant is stored under its key instead of being omitted.
        result.putString("instant", this.instant)
        return result
      }
  }

  public companion object {
    /**
     * Defaults match the class's own, so actionSubmitTimesheet() yields a Bundle of
     * timesheetInstant=null and isTimesheetInPast=true.
     */
    public fun actionSubmitTimesheet(timesheetInstant: String? = null, isTimesheetInPast: Boolean =
        true): NavDirections = ActionSubmitTimesheet(timesheetInstant, isTimesheetInPast)

    public fun actionOpenTimesheetDay(instant: String? = null): NavDirections =
        ActionOpenTimesheetDay(instant)

    /**
     * From here on each function delegates to the graph-level directions, so this screen reuses
     * the same switch actions instead of defining its own.
     */
    public fun actionSwitchToQualityReport(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToQualityReport()

    public fun actionSwitchToNews(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToNews()

    public fun actionSwitchToTimelogBasic(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToTimelogBasic()

    public fun actionSwitchToTimelogQR(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToTimelogQR()

    public fun actionSwitchToTimelogWV(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToTimelogWV()

    public fun actionSwitchToDocuments(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToDocuments()

    public fun actionSwitchToDocumentExplorer(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToDocumentExplorer()

    public fun actionSwitchToPhonebook(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToPhonebook()

    public fun actionSwitchToJobs(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToJobs()

    public fun actionSwitchToSurveys(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToSurveys()

    public fun actionSwitchToEnrollments(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToEnrollments()

    public fun actionSwitchToSurveysWV(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToSurveysWV()

    public fun actionSwitchToAcademyWV(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToAcademyWV()

    public fun actionSwitchToAbsence(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToAbsence()

    public fun actionSwitchToDamageReport(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToDamageReport()

    public fun actionSwitchToTasks(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToTasks()

    public fun actionSwitchToTimesheet(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToTimesheet()

    public fun actionSwitchToExpenses(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToExpenses()

    public fun actionSwitchToEmergency(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToEmergency()

    public fun actionSwitchToIdeaBox(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToIdeaBox()

    public fun actionSwitchToChat(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToChat()

    public fun actionSwitchToWorkReport(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToWorkReport()

    public fun actionSwitchToProfile(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToProfile()

    public fun actionSwitchToLogin(): NavDirections =
        MainNavGraphTimesheetDirections.actionSwitchToLogin()

    /**
     * The -1L default is passed through unchanged; nothing here checks that the id is valid, so
     * the receiving screen must handle it.
     */
    public fun actionOpenNewsFromNotification(newsId: Long = -1L): NavDirections =
        MainNavGraphTimesheetDirections.actionOpenNewsFromNotification(newsId)

    public fun actionOpenJobFromNotification(jobId: Long = -1L): NavDirections =
        MainNavGraphTimesheetDirections.actionOpenJobFromNotification(jobId)

    public fun actionOpenAbsenceFromNotification(absenceId: Long = -1L): NavDirections =
        MainNavGraphTimesheetDirections.actionOpenAbsenceFromNotification(absenceId)

    public fun actionOpenTaskFromNotification(taskId: Long = -1L): NavDirections =
        MainNavGraphTimesheetDirections.actionOpenTaskFromNotification(taskId)

    public fun actionOpenSurveyFromNotification(surveyId: Long = -1L): NavDirections =
        MainNavGraphTimesheetDirections.actionOpenSurveyFromNotification(surveyId)

    public fun actionOpenEnrollmentFromNotification(enrollmentId: Long = -1L): NavDirections =
        MainNavGraphTimesheetDirections.actionOpenEnrollmentFromNotification(enrollmentId)

    public fun actionOpenWorkReportFromNotification(workReportId: Long = -1L): NavDirections =
        MainNavGraphTimesheetDirections.actionOpenWorkReportFromNotification(workReportId)

    /**
     * The status is a nullable string passed on as given, with null when omitted.
     */
    public fun actionOpenTimesheetFromNotification(timesheetStatus: String? = null): NavDirections =
        MainNavGraphTimesheetDirections.actionOpenTimesheetFromNotification(timesheetStatus)

    public fun actionOpenExpenseFromNotification(expenseId: Long = -1L): NavDirections =
        MainNavGraphTimesheetDirections.actionOpenExpenseFromNotification(expenseId)
  }
}
