// Stand-in for androidx.core.app.NotificationCompat (Jetpack core, Android only): its Builder, over the
// framework's Notification.Builder on the given channel.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

class NotificationCompat private constructor() {

    /**
     * This stub calls Notification.Builder(context, channelId), which needs API 26; the androidx
     * Builder also works below it.
     */
    class Builder(context: Context, channelId: String) {
        private val b = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { b.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { b.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { b.setContentText(text) }
        fun setContentIntent(intent: PendingIntent?) = apply { b.setContentIntent(intent) }
        fun setAutoCancel(autoCancel: Boolean) = apply { b.setAutoCancel(autoCancel) }
        @Suppress("DEPRECATION")
        fun setPriority(pri: Int) = apply { b.setPriority(pri) }
        fun build(): Notification = b.build()
    }

    companion object {
        @Suppress("DEPRECATION")
        const val PRIORITY_HIGH = Notification.PRIORITY_HIGH
    }
}
