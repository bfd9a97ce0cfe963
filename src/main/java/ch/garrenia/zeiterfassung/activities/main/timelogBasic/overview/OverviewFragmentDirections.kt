/*
 * Supplies the navigation actions reachable from the time-log overview screen as NavDirections
 * values for a NavController. Its own action, which starts the creation of a time entry, is built
 * from a resource id. Every remaining method delegates to MainNavGraphTimelogBasicDirections and
 * passes its argument on unchanged. The shared switch and notification actions are the same set
 * the time-entry screen offers, so an action added at graph level must be added to both classes to
 * be offered through both.
 */
package ch.garrenia.zeiterfassung.activities.main.timelogBasic.overview

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import ch.garrenia.zeiterfassung.MainNavGraphTimelogBasicDirections
import ch.garrenia.zeiterfassung.R

/**
 * No instances can be created, and all access goes through the companion object.
 */
class OverviewFragmentDirections private constructor() {
  companion object {
    /**
     * This navigates by action id alone, with no arguments, so anything the creation screen needs
     * must come from elsewhere. The id has to be defined for the overview's destination, or
     * NavController rejects the navigation.
     */
    fun actionStartCreateTimeEntry(): NavDirections =
        ActionOnlyNavDirections(R.id.action_startCreateTimeEntry)

    /**
     * Each switch method is a one-line pass-through that returns the graph-level NavDirections as
     * is, with no extra handling for this screen.
     */
    fun actionSwitchToQualityReport(): NavDirections =
        MainNavGraphTimelogBasicDirections.actionSwitchToQualityReport()

    fun actionSwitchToNews(): NavDirections = MainNavGraphTimelogBasicDirections.actionSwitchToNews()

    fun actionSwitchToTimelogBasic(): NavDirections =
        MainNavGraphTimelogBasicDirections.actionSwitchToTimelogBasic()

    fun actionSwitchToTimelogQR(): NavDirections =
        MainNavGraphTimelogBasicDirections.actionSwitchToTimelogQR()

    fun actionSwitchToTimelogWV(): NavDirections =
        MainNavGraphTimelogBasicDirections.actionSwitchToTimelogWV()

    fun actionSwitchToDocuments(): NavDirections =
        MainNavGraphTimelogBasicDirections.actionSwitchToDocuments()

    fun actionSwitchToDocumentExplorer(): NavDirections =
        MainNavGraphTimelogBasicDirections.actionSwitchToDocumentExplorer()

    fun actionSwitchToPhonebook(): NavDirections =
        MainNavGraphTimelogBasicDirections.actionSwitchToPhonebook()

    fun actionSwitchToJobs(): NavDirections = MainNavGraphTimelogBasicDirections.actionSwitchToJobs()

    fun actionSwitchToSurveys(): NavDirections =
        MainNavGraphTimelogBasicDirections.actionSwitchToSurveys()

    fun actionSwitchToEnrollments(): NavDirections =
        MainNavGraphTimelogBasicDirections.actionSwitchToEnrollments()

    fun actionSwitchToSurveysWV(): NavDirections =
        MainNavGraphTimelogBasicDirections.actionSwitchToSurveysWV()

    fun actionSwitchToAcademyWV(): NavDirections =
        MainNavGraphTimelogBasicDirections.actionSwitchToAcademyWV()

    fun actionSwitchToAbsence(): NavDirections =
        MainNavGraphTimelogBasicDirections.actionSwitchToAbsence()

    fun actionSwitchToDamageReport(): NavDirections =
        MainNavGraphTimelogBasicDirections.actionSwitchToDamageReport()

    fun actionSwitchToTasks(): NavDirections = MainNavGraphTimelogBasicDirections.actionSwitchToTasks()

    fun actionSwitchToTimesheet(): NavDirections =
        MainNavGraphTimelogBasicDirections.actionSwitchToTimesheet()

    fun actionSwitchToExpenses(): NavDirections =
        MainNavGraphTimelogBasicDirections.actionSwitchToExpenses()

    fun actionSwitchToEmergency(): NavDirections =
        MainNavGraphTimelogBasicDirections.actionSwitchToEmergency()

    fun actionSwitchToIdeaBox(): NavDirections =
        MainNavGraphTimelogBasicDirections.actionSwitchToIdeaBox()

    fun actionSwitchToChat(): NavDirections = MainNavGraphTimelogBasicDirections.actionSwitchToChat()

    fun actionSwitchToWorkReport(): NavDirections =
        MainNavGraphTimelogBasicDirections.actionSwitchToWorkReport()

    fun actionSwitchToProfile(): NavDirections =
        MainNavGraphTimelogBasicDirections.actionSwitchToProfile()

    fun actionSwitchToLogin(): NavDirections =
        MainNavGraphTimelogBasicDirections.actionSwitchToLogin()

    /**
     * Notification openers forward the id they receive, and an omitted id becomes -1. For example,
     * actionOpenJobFromNotification() passes jobId = -1 on to MainNavGraphTimelogBasicDirections.
     */
    fun actionOpenNewsFromNotification(newsId: Long = -1): NavDirections =
        MainNavGraphTimelogBasicDirections.actionOpenNewsFromNotification(newsId)

    fun actionOpenJobFromNotification(jobId: Long = -1): NavDirections =
        MainNavGraphTimelogBasicDirections.actionOpenJobFromNotification(jobId)

    fun actionOpenAbsenceFromNotification(absenceId: Long = -1): NavDirections =
        MainNavGraphTimelogBasicDirections.actionOpenAbsenceFromNotification(absenceId)

    fun actionOpenTaskFromNotification(taskId: Long = -1): NavDirections =
        MainNavGraphTimelogBasicDirections.actionOpenTaskFromNotification(taskId)

    fun actionOpenSurveyFromNotification(surveyId: Long = -1): NavDirections =
        MainNavGraphTimelogBasicDirections.actionOpenSurveyFromNotification(surveyId)

    fun actionOpenEnrollmentFromNotification(enrollmentId: Long = -1): NavDirections =
        MainNavGraphTimelogBasicDirections.actionOpenEnrollmentFromNotification(enrollmentId)

    fun actionOpenWorkReportFromNotification(workReportId: Long = -1): NavDirections =
        MainNavGraphTimelogBasicDirections.actionOpenWorkReportFromNotification(workReportId)

    /**
     * This opener takes a nullable status String instead of an id and defaults it to null, so no
     * numeric default is involved for timesheets.
     */
    fun actionOpenTimesheetFromNotification(timesheetStatus: String? = null): NavDirections =
        MainNavGraphTimelogBasicDirections.actionOpenTimesheetFromNotification(timesheetStatus)

    /**
     * Like the other id-based openers, this one checks nothing, so a zero or negative expenseId
     * reaches the destination as is.
     */
    fun actionOpenExpenseFromNotification(expenseId: Long = -1): NavDirections =
        MainNavGraphTimelogBasicDirections.actionOpenExpenseFromNotification(expenseId)
  }
}
