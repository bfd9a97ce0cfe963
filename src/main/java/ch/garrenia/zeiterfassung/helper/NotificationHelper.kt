/*
 * Wraps NotificationManagerCompat to set up channel groups and channels, to check whether a
 * channel may show notifications, and to post notifications built through NotificationBuilder. A
 * channel has to exist before notifications are posted to it. Callers pass lambdas that set the
 * names and other settings.
 */
package ch.garrenia.zeiterfassung.helper

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationChannelGroupCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.IconCompat

object NotificationHelper {
    /** Bridge tag of notifications that a paired watch should not show a second time. */
    const val PHONE_BRIDGE_TAG = "phone_only"

    /** The "type" extra of a notification intent: which module's screen it opens. */
    enum class NotificationType {
        NEWS, JOBS, ABSENCE, TASKS, SURVEY, ENROLLMENT, CHAT, WORK_REPORT, TIMESHEET, EXPENSE
    }

    /** The setters a notification is built with in showNotification. */
    class NotificationBuilder(context: Context, channelId: String) {
        /**
         * Auto-cancel is always on, so a tapped notification is dismissed.
         */
        internal val builder = NotificationCompat.Builder(context, channelId).setAutoCancel(true)

        fun setTitle(title: CharSequence?) { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) { builder.setContentText(text) }
        fun setExtender(extender: NotificationCompat.Extender) { builder.extend(extender) }
        fun setGroupSummary(isGroupSummary: Boolean) { builder.setGroupSummary(isGroupSummary) }
        fun setGroup(groupKey: String) { builder.setGroup(groupKey) }
        fun setContentIntent(intent: PendingIntent) { builder.setContentIntent(intent) }
        fun setSmallIcon(icon: IconCompat) { builder.setSmallIcon(icon) }
    }

    /** Creates (or updates) the channel group and the channel in it. */
    fun createNotificationChannel(
        context: Context,
        groupId: String,
        groupNameBuilder: NotificationChannelGroupCompat.Builder.() -> Unit,
        channelId: String,
        channelImportance: Int,
        channelBuilder: NotificationChannelCompat.Builder.() -> Unit
    ) {
        val manager = NotificationManagerCompat.from(context)
        // The group is created first because the channel refers to it through setGroup. Creating
        // both again with the same ids updates their names but keeps the importance the user
        // chose.
        manager.createNotificationChannelGroup(NotificationChannelGroupCompat.Builder(groupId).apply(groupNameBuilder).build())
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(channelId, channelImportance).setGroup(groupId).apply(channelBuilder).build()
        )
    }

    /** False when notifications, the group or the channel are switched off by the user. */
    fun notificationChannelEnabled(context: Context, groupId: String, channelId: String): Boolean {
        val manager = NotificationManagerCompat.from(context)
        // A channel that is not created yet counts as enabled, and a missing group counts as not
        // blocked.
        val channel = manager.getNotificationChannelCompat(channelId)
        // For example, with app notifications on and the group not blocked, a channel with
        // importance NONE still gives false.
        return manager.areNotificationsEnabled() &&
                manager.getNotificationChannelGroupCompat(groupId)?.isBlocked != true &&
                (channel == null || channel.importance != NotificationManagerCompat.IMPORTANCE_NONE)
    }

    @Suppress("MissingPermission")
    fun showNotification(context: Context, notificationId: Int, channelId: String, build: NotificationBuilder.() -> Unit) {
        // The caller's block sets the title, text, icon and intent; the platform refuses a
        // notification that has no small icon.
        val notification = NotificationBuilder(context, channelId).apply(build).builder.build()
        // Posting with an id that is already shown replaces that notification.
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }
}
