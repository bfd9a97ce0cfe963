/*
 * Exposes the navigation actions that can be reached from the day screen, each as a companion
 * function returning the NavDirections that MainNavGraphTimesheetDirections builds for the action
 * of the same name. Nothing is built or stored here; every call delegates, so the destination and
 * any argument bundle come from that shared object. The actionSwitchTo functions take no
 * arguments, while the actionOpen…FromNotification functions forward exactly one id or status
 * argument.
 */
package ch.garrenia.zeiterfassung.activities.main.timesheet.day

import androidx.navigation.NavDirections
import ch.garrenia.zeiterfassung.MainNavGraphTimesheetDirections

/**
 * The private constructor means no instance can be made outside this class; callers use only the
 * companion functions.
 */
public class DayFragmentDirections private constructor() {
    public companion object {
        /**
         * This call passes no argument, so the returned directions carry whatever the shared
         * object sets for this action.
         */
        public fun actionSwitchToQualityReport(): NavDirections =
                MainNavGraphTimesheetDirections.actionSwitchToQualityReport()

        public fun actionSwitchToNews(): NavDirections =
                MainNavGraphTimesheetDirections.actionSwitchToNews()

        /**
         * The Basic, QR and WV timelog variants are separate functions, so each one maps to its
         * own action in the shared graph.
         */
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

        /**
         * SurveysWV and AcademyWV are distinct from actionSwitchToSurveys, and picking one over
         * the other selects a different action in the shared graph.
         */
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
         * When newsId is omitted, the default -1L is forwarded unchanged, so the shared function
         * receives -1L rather than relying on its own default; for example,
         * actionOpenNewsFromNotification() passes -1L.
         */
        public fun actionOpenNewsFromNotification(newsId: Long = -1L): NavDirections =
                MainNavGraphTimesheetDirections.actionOpenNewsFromNotification(newsId)

        /**
         * This follows the news action's pattern: jobId defaults to -1L and is handed on exactly
         * as given.
         */
        public fun actionOpenJobFromNotification(jobId: Long = -1L): NavDirections =
                MainNavGraphTimesheetDirections.actionOpenJobFromNotification(jobId)

        public fun actionOpenAbsenceFromNotification(absenceId: Long = -1L): NavDirections =
                MainNavGraphTimesheetDirections.actionOpenAbsenceFromNotification(absenceId)

        public fun actionOpenTaskFromNotification(taskId: Long = -1L): NavDirections =
                MainNavGraphTimesheetDirections.actionOpenTaskFromNotification(taskId)

        public fun actionOpenSurveyFromNotification(surveyId: Long = -1L): NavDirections =
                MainNavGraphTimesheetDirections.actionOpenSurveyFromNotification(surveyId)

        /**
         * Every Long id parameter in this group defaults to -1L, so a call without an id behaves
         * the same way across news, job, absence, task, survey, enrollment, work report and
         * expense.
         */
        public fun actionOpenEnrollmentFromNotification(enrollmentId: Long = -1L): NavDirections =
                MainNavGraphTimesheetDirections.actionOpenEnrollmentFromNotification(enrollmentId)

        public fun actionOpenWorkReportFromNotification(workReportId: Long = -1L): NavDirections =
                MainNavGraphTimesheetDirections.actionOpenWorkReportFromNotification(workReportId)

        /**
         * This is the only action here with a nullable String argument; timesheetStatus defaults
         * to null, and that null is passed through as is.
         */
        public fun actionOpenTimesheetFromNotification(timesheetStatus: String? = null): NavDirections =
                MainNavGraphTimesheetDirections.actionOpenTimesheetFromNotification(timesheetStatus)

        /**
         * expenseId uses the same -1L default and is forwarded like the other notification
         * actions.
         */
        public fun actionOpenExpenseFromNotification(expenseId: Long = -1L): NavDirections =
                MainNavGraphTimesheetDirections.actionOpenExpenseFromNotification(expenseId)
    }
}
