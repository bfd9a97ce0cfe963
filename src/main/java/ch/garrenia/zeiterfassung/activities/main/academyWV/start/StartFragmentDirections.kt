/*
 * Exposes, under this fragment's name, navigation actions that each delegate to the matching
 * function of the academy web-view nav graph's generated directions, so callers get the same
 * action object whichever class they use. It holds no state: the private constructor and companion
 * object make it a namespace of factory functions. There are two groups: argument-free switches
 * between modules, and notification entry points that carry one argument.
 */
package ch.garrenia.zeiterfassung.activities.main.academyWV.start

import ch.garrenia.zeiterfassung.MainNavGraphAcademyWvDirections

@Suppress("UNUSED")
class StartFragmentDirections private constructor() {

    /**
     * Members are called on the class, as StartFragmentDirections.actionSwitchToNews(), because
     * the private constructor prevents creating instances.
     */
    companion object {
        /**
         * Each switch returns exactly what the graph-level function returns, so changing a
         * destination in the nav graph changes what these functions yield without any edit here.
         */
        fun actionSwitchToQualityReport() = MainNavGraphAcademyWvDirections.actionSwitchToQualityReport()
        fun actionSwitchToNews() = MainNavGraphAcademyWvDirections.actionSwitchToNews()
        fun actionSwitchToTimelogBasic() = MainNavGraphAcademyWvDirections.actionSwitchToTimelogBasic()
        fun actionSwitchToTimelogQR() = MainNavGraphAcademyWvDirections.actionSwitchToTimelogQR()
        fun actionSwitchToTimelogWV() = MainNavGraphAcademyWvDirections.actionSwitchToTimelogWV()
        fun actionSwitchToDocuments() = MainNavGraphAcademyWvDirections.actionSwitchToDocuments()
        fun actionSwitchToDocumentExplorer() = MainNavGraphAcademyWvDirections.actionSwitchToDocumentExplorer()
        fun actionSwitchToPhonebook() = MainNavGraphAcademyWvDirections.actionSwitchToPhonebook()
        fun actionSwitchToJobs() = MainNavGraphAcademyWvDirections.actionSwitchToJobs()
        fun actionSwitchToSurveys() = MainNavGraphAcademyWvDirections.actionSwitchToSurveys()
        fun actionSwitchToEnrollments() = MainNavGraphAcademyWvDirections.actionSwitchToEnrollments()
        fun actionSwitchToSurveysWV() = MainNavGraphAcademyWvDirections.actionSwitchToSurveysWV()
        /**
         * The list includes a switch to the academy web-view module itself, forwarded like every
         * other entry.
         */
        fun actionSwitchToAcademyWV() = MainNavGraphAcademyWvDirections.actionSwitchToAcademyWV()
        fun actionSwitchToAbsence() = MainNavGraphAcademyWvDirections.actionSwitchToAbsence()
        fun actionSwitchToDamageReport() = MainNavGraphAcademyWvDirections.actionSwitchToDamageReport()
        fun actionSwitchToTasks() = MainNavGraphAcademyWvDirections.actionSwitchToTasks()
        fun actionSwitchToTimesheet() = MainNavGraphAcademyWvDirections.actionSwitchToTimesheet()
        fun actionSwitchToExpenses() = MainNavGraphAcademyWvDirections.actionSwitchToExpenses()
        fun actionSwitchToEmergency() = MainNavGraphAcademyWvDirections.actionSwitchToEmergency()
        fun actionSwitchToIdeaBox() = MainNavGraphAcademyWvDirections.actionSwitchToIdeaBox()
        fun actionSwitchToChat() = MainNavGraphAcademyWvDirections.actionSwitchToChat()
        fun actionSwitchToWorkReport() = MainNavGraphAcademyWvDirections.actionSwitchToWorkReport()
        fun actionSwitchToProfile() = MainNavGraphAcademyWvDirections.actionSwitchToProfile()
        fun actionSwitchToLogin() = MainNavGraphAcademyWvDirections.actionSwitchToLogin()
        /**
         * When the caller passes no id, the notification actions default it to -1L and forward it
         * unchanged. For example, actionOpenNewsFromNotification() hands newsId = -1L to the graph
         * action, so the destination receives -1L as its argument.
         */
        fun actionOpenNewsFromNotification(newsId: Long = -1L) = MainNavGraphAcademyWvDirections.actionOpenNewsFromNotification(newsId)
        fun actionOpenJobFromNotification(jobId: Long = -1L) = MainNavGraphAcademyWvDirections.actionOpenJobFromNotification(jobId)
        fun actionOpenAbsenceFromNotification(absenceId: Long = -1L) = MainNavGraphAcademyWvDirections.actionOpenAbsenceFromNotification(absenceId)
        fun actionOpenTaskFromNotification(taskId: Long = -1L) = MainNavGraphAcademyWvDirections.actionOpenTaskFromNotification(taskId)
        fun actionOpenSurveyFromNotification(surveyId: Long = -1L) = MainNavGraphAcademyWvDirections.actionOpenSurveyFromNotification(surveyId)
        fun actionOpenEnrollmentFromNotification(enrollmentId: Long = -1L) = MainNavGraphAcademyWvDirections.actionOpenEnrollmentFromNotification(enrollmentId)
        fun actionOpenWorkReportFromNotification(workReportId: Long = -1L) = MainNavGraphAcademyWvDirections.actionOpenWorkReportFromNotification(workReportId)
        /**
         * Unlike its neighbours, the timesheet entry takes a nullable String status instead of a
         * Long id, and its default is null rather than -1L.
         */
        fun actionOpenTimesheetFromNotification(timesheetStatus: String? = null) = MainNavGraphAcademyWvDirections.actionOpenTimesheetFromNotification(timesheetStatus)
        fun actionOpenExpenseFromNotification(expenseId: Long = -1L) = MainNavGraphAcademyWvDirections.actionOpenExpenseFromNotification(expenseId)
    }

}
