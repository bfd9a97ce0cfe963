/*
 * Lists the navigation actions offered from this screen, each returned as NavDirections ready for
 * a NavController. actionSendDamageReport alone wraps its own action id with no arguments. All
 * remaining functions delegate to MainNavGraphDamageReportDirections, the same class
 * EndFragmentDirections forwards to, so both screens reach the same shared destinations. Because
 * the constructor is private, the class is used only through its companion. Notification actions
 * accept one parameter with a default value and hand it on untouched.
 */
package ch.garrenia.zeiterfassung.activities.main.damageReport.form

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import ch.garrenia.zeiterfassung.MainNavGraphDamageReportDirections
import ch.garrenia.zeiterfassung.R

/**
 * No instances can be made, so callers go through the companion functions.
 */
public class FormFragmentDirections private constructor() {
  public companion object {
    /**
     * ActionOnlyNavDirections holds only R.id.action_sendDamageReport and an empty bundle, so
     * nothing is passed to the target.
     */
    public fun actionSendDamageReport(): NavDirections =
        ActionOnlyNavDirections(R.id.action_sendDamageReport)

    /**
     * From here on every action is a one-line forward, so a change of destination in
     * MainNavGraphDamageReportDirections takes effect in both Directions classes at once.
     */
    public fun actionSwitchToQualityReport(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToQualityReport()

    public fun actionSwitchToNews(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToNews()

    public fun actionSwitchToTimelogBasic(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToTimelogBasic()

    public fun actionSwitchToTimelogQR(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToTimelogQR()

    public fun actionSwitchToTimelogWV(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToTimelogWV()

    public fun actionSwitchToDocuments(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToDocuments()

    public fun actionSwitchToDocumentExplorer(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToDocumentExplorer()

    public fun actionSwitchToPhonebook(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToPhonebook()

    public fun actionSwitchToJobs(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToJobs()

    public fun actionSwitchToSurveys(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToSurveys()

    public fun actionSwitchToEnrollments(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToEnrollments()

    public fun actionSwitchToSurveysWV(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToSurveysWV()

    public fun actionSwitchToAcademyWV(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToAcademyWV()

    public fun actionSwitchToAbsence(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToAbsence()

    /**
     * The damage report switch is forwarded too, so its target is whatever the shared class
     * returns.
     */
    public fun actionSwitchToDamageReport(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToDamageReport()

    public fun actionSwitchToTasks(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToTasks()

    public fun actionSwitchToTimesheet(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToTimesheet()

    public fun actionSwitchToExpenses(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToExpenses()

    public fun actionSwitchToEmergency(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToEmergency()

    public fun actionSwitchToIdeaBox(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToIdeaBox()

    public fun actionSwitchToChat(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToChat()

    public fun actionSwitchToWorkReport(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToWorkReport()

    public fun actionSwitchToProfile(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToProfile()

    /**
     * Login goes through the shared class like every other switch action and needs no argument.
     */
    public fun actionSwitchToLogin(): NavDirections =
        MainNavGraphDamageReportDirections.actionSwitchToLogin()

    /**
     * Omitting newsId forwards -1L; the value is not checked here, and the shared class receives
     * exactly what the caller gave.
     */
    public fun actionOpenNewsFromNotification(newsId: Long = -1L): NavDirections =
        MainNavGraphDamageReportDirections.actionOpenNewsFromNotification(newsId)

    public fun actionOpenJobFromNotification(jobId: Long = -1L): NavDirections =
        MainNavGraphDamageReportDirections.actionOpenJobFromNotification(jobId)

    public fun actionOpenAbsenceFromNotification(absenceId: Long = -1L): NavDirections =
        MainNavGraphDamageReportDirections.actionOpenAbsenceFromNotification(absenceId)

    public fun actionOpenTaskFromNotification(taskId: Long = -1L): NavDirections =
        MainNavGraphDamageReportDirections.actionOpenTaskFromNotification(taskId)

    /**
     * Like every Long-based notification action here, this one uses the default -1L when the
     * caller supplies nothing.
     */
    public fun actionOpenSurveyFromNotification(surveyId: Long = -1L): NavDirections =
        MainNavGraphDamageReportDirections.actionOpenSurveyFromNotification(surveyId)

    public fun actionOpenEnrollmentFromNotification(enrollmentId: Long = -1L): NavDirections =
        MainNavGraphDamageReportDirections.actionOpenEnrollmentFromNotification(enrollmentId)

    public fun actionOpenWorkReportFromNotification(workReportId: Long = -1L): NavDirections =
        MainNavGraphDamageReportDirections.actionOpenWorkReportFromNotification(workReportId)

    /**
     * Unlike its neighbours, this action takes a nullable String status and forwards null by
     * default.
     */
    public fun actionOpenTimesheetFromNotification(timesheetStatus: String? = null): NavDirections =
        MainNavGraphDamageReportDirections.actionOpenTimesheetFromNotification(timesheetStatus)

    /**
     * This is the last action: expenseId, or -1L when omitted, goes to the shared class unchanged.
     */
    public fun actionOpenExpenseFromNotification(expenseId: Long = -1L): NavDirections =
        MainNavGraphDamageReportDirections.actionOpenExpenseFromNotification(expenseId)
  }
}
