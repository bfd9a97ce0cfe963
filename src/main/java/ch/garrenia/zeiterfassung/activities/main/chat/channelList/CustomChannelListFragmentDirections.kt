/*
 * Gives the chat channel list fragment its own set of navigation actions, each forwarding to the
 * same-named function of the chat nav graph's generated directions. The class is stateless and
 * only reachable through its companion object. Argument-free calls switch between app modules, and
 * the notification variants forward a single id or status to the opened destination.
 */
package ch.garrenia.zeiterfassung.activities.main.chat.channelList

import ch.garrenia.zeiterfassung.MainNavGraphChatDirections

@Suppress("UNUSED")
class CustomChannelListFragmentDirections private constructor() {

    /**
     * Called statically, as CustomChannelListFragmentDirections.actionSwitchToChat(); no instance
     * can be made because the constructor is private.
     */
    companion object {
        /**
         * The delegation adds no logic, so the returned action is whatever the chat graph defines
         * for this destination.
         */
        fun actionSwitchToQualityReport() = MainNavGraphChatDirections.actionSwitchToQualityReport()
        fun actionSwitchToNews() = MainNavGraphChatDirections.actionSwitchToNews()
        fun actionSwitchToTimelogBasic() = MainNavGraphChatDirections.actionSwitchToTimelogBasic()
        fun actionSwitchToTimelogQR() = MainNavGraphChatDirections.actionSwitchToTimelogQR()
        fun actionSwitchToTimelogWV() = MainNavGraphChatDirections.actionSwitchToTimelogWV()
        fun actionSwitchToDocuments() = MainNavGraphChatDirections.actionSwitchToDocuments()
        fun actionSwitchToDocumentExplorer() = MainNavGraphChatDirections.actionSwitchToDocumentExplorer()
        fun actionSwitchToPhonebook() = MainNavGraphChatDirections.actionSwitchToPhonebook()
        fun actionSwitchToJobs() = MainNavGraphChatDirections.actionSwitchToJobs()
        fun actionSwitchToSurveys() = MainNavGraphChatDirections.actionSwitchToSurveys()
        fun actionSwitchToEnrollments() = MainNavGraphChatDirections.actionSwitchToEnrollments()
        fun actionSwitchToSurveysWV() = MainNavGraphChatDirections.actionSwitchToSurveysWV()
        fun actionSwitchToAcademyWV() = MainNavGraphChatDirections.actionSwitchToAcademyWV()
        fun actionSwitchToAbsence() = MainNavGraphChatDirections.actionSwitchToAbsence()
        fun actionSwitchToDamageReport() = MainNavGraphChatDirections.actionSwitchToDamageReport()
        fun actionSwitchToTasks() = MainNavGraphChatDirections.actionSwitchToTasks()
        fun actionSwitchToTimesheet() = MainNavGraphChatDirections.actionSwitchToTimesheet()
        fun actionSwitchToExpenses() = MainNavGraphChatDirections.actionSwitchToExpenses()
        fun actionSwitchToEmergency() = MainNavGraphChatDirections.actionSwitchToEmergency()
        fun actionSwitchToIdeaBox() = MainNavGraphChatDirections.actionSwitchToIdeaBox()
        /**
         * Switching to the chat module from within chat is offered like every other module switch.
         */
        fun actionSwitchToChat() = MainNavGraphChatDirections.actionSwitchToChat()
        fun actionSwitchToWorkReport() = MainNavGraphChatDirections.actionSwitchToWorkReport()
        fun actionSwitchToProfile() = MainNavGraphChatDirections.actionSwitchToProfile()
        fun actionSwitchToLogin() = MainNavGraphChatDirections.actionSwitchToLogin()
        /**
         * The id defaults to -1L when omitted. For example, actionOpenNewsFromNotification()
         * passes newsId = -1L, while actionOpenNewsFromNotification(42L) passes 42L, with no check
         * on the value either way.
         */
        fun actionOpenNewsFromNotification(newsId: Long = -1L) = MainNavGraphChatDirections.actionOpenNewsFromNotification(newsId)
        fun actionOpenJobFromNotification(jobId: Long = -1L) = MainNavGraphChatDirections.actionOpenJobFromNotification(jobId)
        fun actionOpenAbsenceFromNotification(absenceId: Long = -1L) = MainNavGraphChatDirections.actionOpenAbsenceFromNotification(absenceId)
        fun actionOpenTaskFromNotification(taskId: Long = -1L) = MainNavGraphChatDirections.actionOpenTaskFromNotification(taskId)
        fun actionOpenSurveyFromNotification(surveyId: Long = -1L) = MainNavGraphChatDirections.actionOpenSurveyFromNotification(surveyId)
        fun actionOpenEnrollmentFromNotification(enrollmentId: Long = -1L) = MainNavGraphChatDirections.actionOpenEnrollmentFromNotification(enrollmentId)
        fun actionOpenWorkReportFromNotification(workReportId: Long = -1L) = MainNavGraphChatDirections.actionOpenWorkReportFromNotification(workReportId)
        /**
         * The timesheet notification action is the only one taking a nullable String, and it
         * defaults to null.
         */
        fun actionOpenTimesheetFromNotification(timesheetStatus: String? = null) = MainNavGraphChatDirections.actionOpenTimesheetFromNotification(timesheetStatus)
        fun actionOpenExpenseFromNotification(expenseId: Long = -1L) = MainNavGraphChatDirections.actionOpenExpenseFromNotification(expenseId)
    }

}
