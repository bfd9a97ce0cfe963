/*
 * Builds the NavDirections objects that the absence-create screen uses to navigate. Only the
 * submit action is defined here, as a private data class that carries its delete flag in a Bundle.
 * Every other action forwards to MainNavGraphAbsenceDirections, so those destinations and their
 * arguments are decided there. The class cannot be instantiated, so callers go through the
 * companion functions.
 */
package ch.garrenia.zeiterfassung.activities.main.absence.create

import android.os.Bundle

import androidx.navigation.NavDirections

import ch.garrenia.zeiterfassung.MainNavGraphAbsenceDirections
import ch.garrenia.zeiterfassung.R

/**
 * The private constructor leaves the companion object as the only entry point.
 */
class CreateFragmentDirections private constructor() {
  companion object {
    /**
     * Returns the private ActionSubmitAbsence type through the NavDirections interface, so callers
     * can neither build it directly nor see its fields.
     */
    fun actionSubmitAbsence(isDeleteAction: Boolean = false): NavDirections =
        ActionSubmitAbsence(isDeleteAction)

    /**
     * This and the following switch functions take no arguments and pass the call straight through
     * to the graph-level directions.
     */
    fun actionSwitchToQualityReport():
        NavDirections = MainNavGraphAbsenceDirections.actionSwitchToQualityReport()

    fun actionSwitchToNews(): NavDirections = MainNavGraphAbsenceDirections.actionSwitchToNews()

    fun actionSwitchToTimelogBasic():
        NavDirections = MainNavGraphAbsenceDirections.actionSwitchToTimelogBasic()

    fun actionSwitchToTimelogQR(): NavDirections =
        MainNavGraphAbsenceDirections.actionSwitchToTimelogQR()

    fun actionSwitchToTimelogWV(): NavDirections =
        MainNavGraphAbsenceDirections.actionSwitchToTimelogWV()

    fun actionSwitchToDocuments():
        NavDirections = MainNavGraphAbsenceDirections.actionSwitchToDocuments()

    fun actionSwitchToDocumentExplorer():
        NavDirections = MainNavGraphAbsenceDirections.actionSwitchToDocumentExplorer()

    fun actionSwitchToPhonebook(): NavDirections =
        MainNavGraphAbsenceDirections.actionSwitchToPhonebook()

    fun actionSwitchToJobs(): NavDirections = MainNavGraphAbsenceDirections.actionSwitchToJobs()

    fun actionSwitchToSurveys(): NavDirections =
        MainNavGraphAbsenceDirections.actionSwitchToSurveys()

    fun actionSwitchToEnrollments():
        NavDirections = MainNavGraphAbsenceDirections.actionSwitchToEnrollments()

    fun actionSwitchToSurveysWV():
        NavDirections = MainNavGraphAbsenceDirections.actionSwitchToSurveysWV()

    fun actionSwitchToAcademyWV():
        NavDirections = MainNavGraphAbsenceDirections.actionSwitchToAcademyWV()

    fun actionSwitchToAbsence(): NavDirections =
        MainNavGraphAbsenceDirections.actionSwitchToAbsence()

    fun actionSwitchToDamageReport():
        NavDirections = MainNavGraphAbsenceDirections.actionSwitchToDamageReport()

    fun actionSwitchToTasks(): NavDirections = MainNavGraphAbsenceDirections.actionSwitchToTasks()

    fun actionSwitchToTimesheet():
        NavDirections = MainNavGraphAbsenceDirections.actionSwitchToTimesheet()

    fun actionSwitchToExpenses():
        NavDirections = MainNavGraphAbsenceDirections.actionSwitchToExpenses()

    fun actionSwitchToEmergency():
        NavDirections = MainNavGraphAbsenceDirections.actionSwitchToEmergency()

    fun actionSwitchToIdeaBox(): NavDirections =
        MainNavGraphAbsenceDirections.actionSwitchToIdeaBox()

    fun actionSwitchToChat(): NavDirections = MainNavGraphAbsenceDirections.actionSwitchToChat()

    fun actionSwitchToWorkReport():
        NavDirections = MainNavGraphAbsenceDirections.actionSwitchToWorkReport()

    fun actionSwitchToProfile():
        NavDirections = MainNavGraphAbsenceDirections.actionSwitchToProfile()

    fun actionSwitchToLogin(): NavDirections = MainNavGraphAbsenceDirections.actionSwitchToLogin()

    /**
     * When the caller omits the id, -1L is forwarded unchanged, and the graph-level directions
     * decide how to treat it.
     */
    fun actionOpenNewsFromNotification(newsId: Long = -1L): NavDirections =
        MainNavGraphAbsenceDirections.actionOpenNewsFromNotification(newsId)

    fun actionOpenJobFromNotification(jobId: Long = -1L): NavDirections =
        MainNavGraphAbsenceDirections.actionOpenJobFromNotification(jobId)

    fun actionOpenAbsenceFromNotification(absenceId: Long = -1L): NavDirections =
        MainNavGraphAbsenceDirections.actionOpenAbsenceFromNotification(absenceId)

    fun actionOpenTaskFromNotification(taskId: Long = -1L): NavDirections =
        MainNavGraphAbsenceDirections.actionOpenTaskFromNotification(taskId)

    fun actionOpenSurveyFromNotification(surveyId: Long = -1L): NavDirections =
        MainNavGraphAbsenceDirections.actionOpenSurveyFromNotification(surveyId)

    fun actionOpenEnrollmentFromNotification(enrollmentId: Long = -1L): NavDirections =
        MainNavGraphAbsenceDirections.actionOpenEnrollmentFromNotification(enrollmentId)

    fun actionOpenWorkReportFromNotification(workReportId: Long = -1L): NavDirections =
        MainNavGraphAbsenceDirections.actionOpenWorkReportFromNotification(workReportId)

    /**
     * Unlike the other notification actions, this one takes a nullable String status rather than a
     * Long id, with null as the default.
     */
    fun actionOpenTimesheetFromNotification(timesheetStatus: String? = null): NavDirections =
        MainNavGraphAbsenceDirections.actionOpenTimesheetFromNotification(timesheetStatus)

    fun actionOpenExpenseFromNotification(expenseId: Long = -1L): NavDirections =
        MainNavGraphAbsenceDirections.actionOpenExpenseFromNotification(expenseId)
  }

  /**
   * As a data class, two instances with the same isDeleteAction compare equal; for example,
   * actionSubmitAbsence() equals actionSubmitAbsence(false).
   */
  private data class ActionSubmitAbsence(val isDeleteAction: Boolean = false) :
      NavDirections {
    /**
     * Identifies the navigation action in the generated R class; it must exist in the navigation
     * graph, or navigating with it fails.
     */
    override val actionId: Int = R.id.action_submitAbsence

    /**
     * A new Bundle is built on every read, so changing a returned Bundle does not affect later
     * reads.
     */
    override val arguments: Bundle
      get() {
        val result = Bundle()
        // The receiving destination must read this exact key.
        result.putBoolean("isDeleteAction", this.isDeleteAction)
        return result
      }
  }
}
