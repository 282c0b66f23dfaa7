/*
 * Keeps the phone serving video through an ongoing, low-importance notification while at least one
 * caller still wants it. empezar adds the caller's name to the shared set quienes and starts the
 * service. parar removes that name and stops the service only once the set is empty.
 * onStartCommand promotes the service to the foreground with the notification that aviso builds.
 */
package com.zaldetec.nativa.pantallas

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.ui.Traducir

import java.util.HashSet

/** El «Enviar a la tele» enciende en ESTE móvil un retransmisor: un
 *  servicio en primer plano con aviso en la barra, para que siga vivo
 *  AUNQUE se apague la pantalla. */
class ServicioEnTele : Service() {

    /**
     * Binding is refused; the service runs only through the start requests in empezar.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val aviso = aviso(this)
        try {
            // From API 29 the foreground type is passed explicitly as data sync.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(ID, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else startForeground(ID, aviso)
        } catch (e: Exception) {
            // Si el sistema no deja el servicio en primer plano, no tirar
            // la aplicación por ello: se avisa y se para.
            Log.w("PlayerStream", "EnTele: sin servicio en segundo plano (${e.message})")
            stopSelf()
        }
        // If the system kills the process, the service is not recreated until empezar runs again.
        return START_NOT_STICKY
    }

    companion object {
        private const val CANAL = "en_tele"
        private const val ID = 4703

        /** Quién pide el servicio. El servicio vive mientras quede
         *  alguien pidiéndolo. */
        private val quienes = HashSet<String>()

        private fun aviso(ctx: Context): Notification {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE)
                    as android.app.NotificationManager
            // The channel is created only on the first call; later calls find it and reuse it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    nm.getNotificationChannel(CANAL) == null) {
                val canal = NotificationChannel(CANAL,
                        Traducir.t("Enviar a la tele"),
                        android.app.NotificationManager.IMPORTANCE_LOW)
                nm.createNotificationChannel(canal)
            }
            val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Notification.Builder(ctx, CANAL)
            else @Suppress("DEPRECATION") Notification.Builder(ctx)
            // Al tocarlo, abre la aplicación.
            val abrir = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
                // Request code 0 with FLAG_UPDATE_CURRENT means every rebuild reuses the same
                // PendingIntent.
                PendingIntent.getActivity(ctx, 0, it,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }
            b.setContentTitle(Traducir.t("Enviar a la tele"))
                .setContentText(Traducir.t(
                    "Este móvil le sirve el vídeo: déjalo encendido y en la wifi."))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
            // If the package has no launch intent, the notification simply has no tap action.
            if (abrir != null) b.setContentIntent(abrir)
            return b.build()
        }

        fun empezar(ctx: Context, quien: String = "retransmisor") {
            // Names are held in a set, so empezar("a") twice followed by one parar("a") leaves it
            // empty and stops the service.
            synchronized(quienes) { quienes.add(quien) }
            try {
                val i = Intent(ctx, ServicioEnTele::class.java)
                // A service started with startForegroundService must call startForeground soon
                // after, which onStartCommand does.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
                else ctx.startService(i)
            } catch (e: Exception) {
                Log.w("PlayerStream", "EnTele: el servicio no arranca (${e.message})")
            }
        }

        fun parar(ctx: Context, quien: String = "retransmisor") {
            // The removal and the emptiness check share one lock, so an empezar cannot slip in
            // between them.
            val alguien = synchronized(quienes) { quienes.remove(quien); quienes.isNotEmpty() }
            if (alguien) return
            try {
                ctx.stopService(Intent(ctx, ServicioEnTele::class.java))
            } catch (_: Throwable) { }
        }
    }
}
