/*
 * Builds the NavDirections for main_nav_graph's global actions. Each switch function wraps only an
 * action id. Each notification function pairs an action id with one named argument, which
 * NotificationDirections writes into a fresh Bundle whenever arguments is read. Long ids go in
 * with putLong and the timesheet status with putString, so the receiving destination must read
 * each argument with the matching type. The typealiases let the nested graphs' screens call the
 * same functions under their own graph's name.
 */
package ch.garrenia.zeiterfassung

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

/**
 * The global actions of main_nav_graph (hand-written in the style of Safe Args): the switch actions
 * open a module's nested graph, the notification actions open it with the notified id.
 */
class MainNavGraphDirections private constructor() {
  /**
   * Because it is a data class, two directions with the same action, argument name and value
   * compare equal. The value is held as Any? so one class serves both the Long ids and the
   * nullable String status.
   */
  private data class NotificationDirections(
    override val actionId: Int,
    val argumentName: String,
    val argumentValue: Any?
  ) : NavDirections {
    /**
     * Builds a new Bundle on every read, so a caller changing the returned Bundle does not affect
     * later reads.
     */
    override val arguments: Bundle
      get() = Bundle().apply {
        // Only Long and String? values are expected here. A Long id goes in as a long, and
        // anything else is cast to String?, so a null is stored as a null string; a value of any
        // other type throws ClassCastException at this cast.
        when (argumentValue) {
          is Long -> putLong(argumentName, argumentValue)
          else -> putString(argumentName, argumentValue as String?)
        }
      }
  }

  companion object {
    /**
     * Switch actions carry no arguments; the action id alone tells NavController which nested
     * graph to open.
     */
    fun actionSwitchToNews(): NavDirections = ActionOnlyNavDirections(R.id.action_switch_to_news)

    fun actionSwitchToQualityReport(): NavDirections =
        ActionOnlyNavDirections(R.id.action_switch_to_quality_report)

    fun actionSwitchToTimelogBasic(): NavDirections =
        ActionOnlyNavDirections(R.id.action_switch_to_timelog_basic)

    fun actionSwitchToTimelogQR(): NavDirections = ActionOnlyNavDirections(R.id.action_switch_to_timelog_qr)

    fun actionSwitchToTimelogWV(): NavDirections = ActionOnlyNavDirections(R.id.action_switch_to_timelog_wv)

    fun actionSwitchToDocuments(): NavDirections = ActionOnlyNavDirections(R.id.action_switch_to_documents)

    fun actionSwitchToDocumentExplorer(): NavDirections =
        ActionOnlyNavDirections(R.id.action_switch_to_document_explorer)

    fun actionSwitchToPhonebook(): NavDirections = ActionOnlyNavDirections(R.id.action_switch_to_phonebook)

    fun actionSwitchToJobs(): NavDirections = ActionOnlyNavDirections(R.id.action_switch_to_jobs)

    fun actionSwitchToSurveys(): NavDirections = ActionOnlyNavDirections(R.id.action_switch_to_surveys)

    fun actionSwitchToEnrollments(): NavDirections =
        ActionOnlyNavDirections(R.id.action_switch_to_enrollments)

    fun actionSwitchToSurveysWV(): NavDirections = ActionOnlyNavDirections(R.id.action_switch_to_surveys_wv)

    fun actionSwitchToAcademyWV(): NavDirections = ActionOnlyNavDirections(R.id.action_switch_to_academy_wv)

    fun actionSwitchToAbsence(): NavDirections = ActionOnlyNavDirections(R.id.action_switch_to_absence)

    fun actionSwitchToDamageReport(): NavDirections =
        ActionOnlyNavDirections(R.id.action_switch_to_damage_report)

    fun actionSwitchToTasks(): NavDirections = ActionOnlyNavDirections(R.id.action_switch_to_tasks)

    fun actionSwitchToTimesheet(): NavDirections = ActionOnlyNavDirections(R.id.action_switch_to_timesheet)

    fun actionSwitchToExpenses(): NavDirections = ActionOnlyNavDirections(R.id.action_switch_to_expenses)

    fun actionSwitchToEmergency(): NavDirections = ActionOnlyNavDirections(R.id.action_switch_to_emergency)

    fun actionSwitchToIdeaBox(): NavDirections = ActionOnlyNavDirections(R.id.action_switch_to_idea_box)

    fun actionSwitchToChat(): NavDirections = ActionOnlyNavDirections(R.id.action_switch_to_chat)

    fun actionSwitchToWorkReport(): NavDirections = ActionOnlyNavDirections(R.id.action_switch_to_work_report)

    fun actionSwitchToProfile(): NavDirections = ActionOnlyNavDirections(R.id.action_switch_to_profile)

    fun actionSwitchToLogin(): NavDirections = ActionOnlyNavDirections(R.id.action_switch_to_login)

    /**
     * The default -1L is written into the Bundle like a real id, so
     * actionOpenNewsFromNotification() yields newsId = -1. Telling it apart from a real id is left
     * to the receiving screen.
     */
    fun actionOpenNewsFromNotification(newsId: Long = -1L): NavDirections =
        NotificationDirections(R.id.action_open_news_from_notification, "newsId", newsId)

    fun actionOpenJobFromNotification(jobId: Long = -1L): NavDirections =
        NotificationDirections(R.id.action_open_job_from_notification, "jobId", jobId)

    fun actionOpenAbsenceFromNotification(absenceId: Long = -1L): NavDirections =
        NotificationDirections(R.id.action_open_absence_from_notification, "absenceId", absenceId)

    fun actionOpenTaskFromNotification(taskId: Long = -1L): NavDirections =
        NotificationDirections(R.id.action_open_task_from_notification, "taskId", taskId)

    fun actionOpenSurveyFromNotification(surveyId: Long = -1L): NavDirections =
        NotificationDirections(R.id.action_open_survey_from_notification, "surveyId", surveyId)

    fun actionOpenEnrollmentFromNotification(enrollmentId: Long = -1L): NavDirections =
        NotificationDirections(R.id.action_open_enrollment_from_notification, "enrollmentId", enrollmentId)

    fun actionOpenWorkReportFromNotification(workReportId: Long = -1L): NavDirections =
        NotificationDirections(R.id.action_open_work_report_from_notification, "workReportId", workReportId)

    /**
     * This is the only String-valued notification action. The status goes in through putString,
     * and the null default is stored as a null string under timesheetStatus.
     */
    fun actionOpenTimesheetFromNotification(timesheetStatus: String? = null): NavDirections =
        NotificationDirections(R.id.action_open_timesheet_from_notification, "timesheetStatus", timesheetStatus)

    fun actionOpenExpenseFromNotification(expenseId: Long = -1L): NavDirections =
        NotificationDirections(R.id.action_open_expense_from_notification, "expenseId", expenseId)
  }
}

/** The nested graphs only forward the global actions. */
typealias MainNavGraphAbsenceDirections = MainNavGraphDirections
/**
 * These are aliases and add no types: MainNavGraphChatDirections.actionSwitchToLogin() is the same
 * call as MainNavGraphDirections.actionSwitchToLogin().
 */
typealias MainNavGraphAcademyWvDirections = MainNavGraphDirections
typealias MainNavGraphChatDirections = MainNavGraphDirections
typealias MainNavGraphDamageReportDirections = MainNavGraphDirections
typealias MainNavGraphSurveysWvDirections = MainNavGraphDirections
typealias MainNavGraphTimelogBasicDirections = MainNavGraphDirections
typealias MainNavGraphTimesheetDirections = MainNavGraphDirections
