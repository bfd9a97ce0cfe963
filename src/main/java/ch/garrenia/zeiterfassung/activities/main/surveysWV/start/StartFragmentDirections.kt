/*
 * Builds navigation directions for the survey web view start screen by forwarding each call to the
 * action of the same name on the surveys web view nav graph directions. Screens navigating from
 * here can then use this class name instead of the graph's. The private constructor allows no
 * instances, so the companion functions are the only way in. The returned NavDirections are handed
 * to a NavController by the caller.
 */
package ch.garrenia.zeiterfassung.activities.main.surveysWV.start

import androidx.navigation.NavDirections
import ch.garrenia.zeiterfassung.MainNavGraphSurveysWvDirections

class StartFragmentDirections private constructor() {
  companion object {
    /**
     * The switch actions take no arguments and only forward, so adding one means adding a matching
     * action to the graph directions.
     */
    fun actionSwitchToQualityReport(): NavDirections =
        MainNavGraphSurveysWvDirections.actionSwitchToQualityReport()

    fun actionSwitchToNews(): NavDirections = MainNavGraphSurveysWvDirections.actionSwitchToNews()

    fun actionSwitchToTimelogBasic(): NavDirections =
        MainNavGraphSurveysWvDirections.actionSwitchToTimelogBasic()

    fun actionSwitchToTimelogQR(): NavDirections =
        MainNavGraphSurveysWvDirections.actionSwitchToTimelogQR()

    fun actionSwitchToTimelogWV(): NavDirections =
        MainNavGraphSurveysWvDirections.actionSwitchToTimelogWV()

    fun actionSwitchToDocuments(): NavDirections =
        MainNavGraphSurveysWvDirections.actionSwitchToDocuments()

    fun actionSwitchToDocumentExplorer(): NavDirections =
        MainNavGraphSurveysWvDirections.actionSwitchToDocumentExplorer()

    fun actionSwitchToPhonebook(): NavDirections =
        MainNavGraphSurveysWvDirections.actionSwitchToPhonebook()

    fun actionSwitchToJobs(): NavDirections = MainNavGraphSurveysWvDirections.actionSwitchToJobs()

    fun actionSwitchToSurveys(): NavDirections =
        MainNavGraphSurveysWvDirections.actionSwitchToSurveys()

    fun actionSwitchToEnrollments(): NavDirections =
        MainNavGraphSurveysWvDirections.actionSwitchToEnrollments()

    /**
     * Switching to the surveys web view is offered here too and is forwarded unchanged, like every
     * other switch.
     */
    fun actionSwitchToSurveysWV(): NavDirections =
        MainNavGraphSurveysWvDirections.actionSwitchToSurveysWV()

    fun actionSwitchToAcademyWV(): NavDirections =
        MainNavGraphSurveysWvDirections.actionSwitchToAcademyWV()

    fun actionSwitchToAbsence(): NavDirections =
        MainNavGraphSurveysWvDirections.actionSwitchToAbsence()

    fun actionSwitchToDamageReport(): NavDirections =
        MainNavGraphSurveysWvDirections.actionSwitchToDamageReport()

    fun actionSwitchToTasks(): NavDirections = MainNavGraphSurveysWvDirections.actionSwitchToTasks()

    fun actionSwitchToTimesheet(): NavDirections =
        MainNavGraphSurveysWvDirections.actionSwitchToTimesheet()

    fun actionSwitchToExpenses(): NavDirections =
        MainNavGraphSurveysWvDirections.actionSwitchToExpenses()

    fun actionSwitchToEmergency(): NavDirections =
        MainNavGraphSurveysWvDirections.actionSwitchToEmergency()

    fun actionSwitchToIdeaBox(): NavDirections =
        MainNavGraphSurveysWvDirections.actionSwitchToIdeaBox()

    fun actionSwitchToChat(): NavDirections = MainNavGraphSurveysWvDirections.actionSwitchToChat()

    fun actionSwitchToWorkReport(): NavDirections =
        MainNavGraphSurveysWvDirections.actionSwitchToWorkReport()

    fun actionSwitchToProfile(): NavDirections =
        MainNavGraphSurveysWvDirections.actionSwitchToProfile()

    /**
     * Login is reached through the same plain forwarding as the module switches.
     */
    fun actionSwitchToLogin(): NavDirections = MainNavGraphSurveysWvDirections.actionSwitchToLogin()

    /**
     * The id defaults to -1L, so callers may omit it, and it is forwarded unchanged; what -1L
     * means is decided by the receiving screen.
     */
    fun actionOpenNewsFromNotification(newsId: Long = -1L): NavDirections =
        MainNavGraphSurveysWvDirections.actionOpenNewsFromNotification(newsId)

    /**
     * Uses the same -1L default as the news action, and passes the job id through untouched.
     */
    fun actionOpenJobFromNotification(jobId: Long = -1L): NavDirections =
        MainNavGraphSurveysWvDirections.actionOpenJobFromNotification(jobId)

    fun actionOpenAbsenceFromNotification(absenceId: Long = -1L): NavDirections =
        MainNavGraphSurveysWvDirections.actionOpenAbsenceFromNotification(absenceId)

    /**
     * The task id follows the same -1L default and is forwarded as given.
     */
    fun actionOpenTaskFromNotification(taskId: Long = -1L): NavDirections =
        MainNavGraphSurveysWvDirections.actionOpenTaskFromNotification(taskId)

    fun actionOpenSurveyFromNotification(surveyId: Long = -1L): NavDirections =
        MainNavGraphSurveysWvDirections.actionOpenSurveyFromNotification(surveyId)

    fun actionOpenEnrollmentFromNotification(enrollmentId: Long = -1L): NavDirections =
        MainNavGraphSurveysWvDirections.actionOpenEnrollmentFromNotification(enrollmentId)

    fun actionOpenWorkReportFromNotification(workReportId: Long = -1L): NavDirections =
        MainNavGraphSurveysWvDirections.actionOpenWorkReportFromNotification(workReportId)

    /**
     * Unlike the id-based notification actions, this one takes a nullable status string that
     * defaults to null instead of -1L.
     */
    fun actionOpenTimesheetFromNotification(timesheetStatus: String? = null): NavDirections =
        MainNavGraphSurveysWvDirections.actionOpenTimesheetFromNotification(timesheetStatus)

    /**
     * The expense id keeps the -1L default used by the other notification actions.
     */
    fun actionOpenExpenseFromNotification(expenseId: Long = -1L): NavDirections =
        MainNavGraphSurveysWvDirections.actionOpenExpenseFromNotification(expenseId)
  }
}
