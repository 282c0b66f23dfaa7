// Stand-in for androidx.core.app.NotificationManagerCompat (Jetpack core, Android only): the call the
// app makes, over the framework's NotificationManager.
package androidx.core.app

import android.app.NotificationManager
import android.content.Context

class NotificationManagerCompat private constructor(private val gestor: NotificationManager) {

    fun areNotificationsEnabled(): Boolean = gestor.areNotificationsEnabled()

    companion object {
        @JvmStatic
        fun from(context: Context) = NotificationManagerCompat(context.getSystemService(NotificationManager::class.java)!!)
    }
}
