/*
 * Foreground service that keeps the process running while Local downloads, showing an ongoing
 * notification and holding a partial wake lock. Local.seguirLoPendiente starts it through empezar.
 * An intent with action PARAR removes the notification and stops it, parar stops it directly, and
 * onDestroy releases the lock. Every path in onStartCommand returns START_NOT_STICKY, so the
 * system does not recreate the service after killing it.
 */
package com.zaldetec.nativa.addons.local

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.ui.Traducir

/** Servicio en primer plano que mantiene vivas las descargas de Local y
 *  muestra su notificación. */
class ServicioLocal : Service() {

    /** Cerrojo parcial mientras dura el servicio. */
    private var cerrojo: PowerManager.WakeLock? = null

    /**
     * Start-only service; nothing binds to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Wrapped because the lock may already have expired at its timeout or never been taken.
        runCatching { cerrojo?.release() }
        cerrojo = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // PARAR removes the notification and stops the service without taking a lock.
        if (intent?.action == PARAR) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        val aviso = aviso(this, "Guardando en Local…")
        try {
            // The data-sync type is passed only where the typed startForeground overload exists,
            // from Android Q on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                @Suppress("DEPRECATION")
                startForeground(ID, aviso)
            }
        } catch (e: Exception) {
            // Sin servicio en segundo plano no hay descarga posible.
            Log.w("PlayerStream", "Local: sin servicio en segundo plano (${e.message})")
            // If foreground start fails, the service stops itself rather than run without a
            // notification.
            stopSelf()
            return START_NOT_STICKY
        }
        // Cerrojo parcial con un tope de 6 h.
        if (cerrojo == null) {
            val pw = getSystemService(POWER_SERVICE) as PowerManager
            // setReferenceCounted(false) means one release frees it however many times it was
            // acquired. Because of the null check, a later start does not renew the 6 h
            // (21,600,000 ms) timeout.
            cerrojo = pw.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlayerStream:local")
                .apply { setReferenceCounted(false); acquire(6 * 60 * 60 * 1000L) }
        }
        return START_NOT_STICKY
    }

    companion object {
        private const val ID = 4702
        private const val CANAL = "local"
        private const val PARAR = "parar"

        /**
         * The channel is created only once, on Android O and later; every call builds a
         * notification for the same ID 4702.
         */
        private fun aviso(ctx: Context, texto: String): Notification {
            val nm = ctx.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                nm.getNotificationChannel(CANAL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CANAL, Traducir.t("Local"), NotificationManager.IMPORTANCE_DEFAULT))
            }
            @Suppress("DEPRECATION")
            return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(ctx, CANAL) else Notification.Builder(ctx))
                .setContentTitle("PlayerStream")
                .setContentText(Traducir.t(texto))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build()
        }

        /** Arranca el servicio en primer plano. */
        fun empezar(ctx: Context) {
            try {
                val i = Intent(ctx, ServicioLocal::class.java)
                // From Android O on, startForegroundService requires the service to call
                // startForeground soon after, which onStartCommand does.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i) else ctx.startService(i)
            } catch (e: Exception) {
                Log.w("PlayerStream", "Local: el servicio no arranca (${e.message})")
            }
        }
        /**
         * Stops the service directly, skipping the PARAR action; onDestroy still releases the
         * lock.
         */
        fun parar(ctx: Context) {
            runCatching { ctx.stopService(Intent(ctx, ServicioLocal::class.java)) }
        }
    }
}
