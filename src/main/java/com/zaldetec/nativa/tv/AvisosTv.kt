package com.zaldetec.nativa.tv

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Delante
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.Vista

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom

import kotlinx.coroutines.delay

/**
 * Recordatorios de programas de la TV. Se guardan en Ajustes; con la app delante
 * se avisan dentro de ella al empezar («Ver ahora»), y fuera de ella mediante
 * alarmas y una notificación del sistema.
 */
object AvisosTv {

    /** Clave del aviso que abrió la app, pendiente de mostrarse. */
    @Volatile var pendiente: String? = null

    private const val CANAL_NOTIF = "tv_avisos"

    /** Avisos ya disparados en esta sesión (clave única del programa), para no repetirlos. */
    val ensenados = HashSet<String>()

    /** Guarda la lista en Ajustes; una lista vacía borra la entrada. */
    private fun guardar(lista: List<AvisoTv>) {
        Ajustes.poner("tv_avisos", lista.ifEmpty { null }?.map { it.aMapa() })
    }

    /** Pone o quita el aviso de un programa; con contexto reprograma las alarmas.
     *  Devuelve si quedó puesto. */
    fun alternar(context: Context?, canal: FilaCanal, guia: ProgramaGuia): Boolean {
        val aviso = AvisoTv(Canales.claveDe(canal), canal.nombre, guia.titulo, guia.inicio, guia.fin)
        val lista = lista()
        // The toggle goes by the full key. hay instead matches start time and canonical channel.
        val pone = lista.none { it.clave == aviso.clave }
        guardar(
            if (pone)
                AvisoTv.poner(AvisoTv.vigentes(lista, System.currentTimeMillis() / 1000), aviso)
            else
                AvisoTv.quitar(lista, aviso.clave),
        )
        if (context != null) alarmas(context)
        return pone
    }

    /** Si el programa de ese canal tiene aviso puesto. */
    fun hay(canal: FilaCanal, guia: ProgramaGuia): Boolean =
        lista().any { it.inicio == guia.inicio && Canales.canonica(it.canal) == Canales.claveDe(canal) }

    /** Los avisos guardados; vacía si no hay ninguno. */
    fun lista(): List<AvisoTv> {
        val s = Ajustes.get("tv_avisos") as? List<*> ?: return emptyList()
        return s.mapNotNull { AvisoTv.de(it) }
    }

    /** La clave del aviso que abrió la app, solo si el intent trae la llave de esta instalación. */
    fun deVerdad(context: Context, intent: Intent?): String? {
        val clave = intent?.getStringExtra("tv_aviso") ?: return null
        val llaveIntent = intent.getStringExtra("tv_aviso_llave") ?: return null
        // isEqual compares the whole arrays rather than stopping at the first differing byte.
        return if (MessageDigest.isEqual(llaveIntent.toByteArray(), llave(context).toByteArray())) clave else null
    }

    // ── Notificación del sistema ──────────────

    /** Llave aleatoria, generada una vez por instalación y guardada en un archivo
     *  privado. Firma el intent del recordatorio para que otro paquete no pueda
     *  imitarlo. */
    @Synchronized
    fun llave(context: Context): String {
        // Synchronized so two first calls cannot create and write two different keys.
        val archivo = File(context.filesDir, "tv_aviso_llave")
        try {
            val guardada = archivo.readText().trim()
            // A missing, unreadable or shorter file gets a new key. Notifications already posted
            // with the old key then fail the check in deVerdad.
            if (guardada.length == 32) return guardada
        } catch (_: Exception) { }
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // "%02x" on a Byte prints its unsigned value (-1 gives "ff"), so each byte becomes exactly
        // two characters and 16 bytes give the 32 that are checked on reading.
        val hex = buildString { for (b in bytes) append("%02x".format(b)) }
        // If the write fails, the key is returned but not kept, so the next call makes a different
        // one.
        try { archivo.writeText(hex) } catch (_: Exception) { }
        return hex
    }

    /** Notifica en CANAL_NOTIF que el programa empieza. El toque abre la app con la
     *  clave del aviso y la [llave] de la instalación. */
    fun notificar(context: Context, clave: String, titulo: String, nombre: String) {
        if (!puedeNotificar(context)) return
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= 26 && mgr.getNotificationChannel(CANAL_NOTIF) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(
                    CANAL_NOTIF, Traducir.t("Recordatorios de la TV"), NotificationManager.IMPORTANCE_HIGH,
                ),
            )
        }
        val abrir = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.apply {
                putExtra("tv_aviso", clave)
                putExtra("tv_aviso_llave", llave(context))
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            } ?: return
        // The request code comes from the key, so re-notifying the same program replaces its
        // intent and extras. Two keys with the same hash share one slot.
        val pi = PendingIntent.getActivity(
            context, clave.hashCode(), abrir,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(context, CANAL_NOTIF)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(titulo.ifEmpty { nombre })
            .setContentText(Traducir.t("Empieza ahora en") + " " + nombre)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        try {
            // Posting can still throw if the permission is revoked after puedeNotificar.
            mgr.notify(clave.hashCode(), n)
        } catch (_: Throwable) {
        }
    }

    /** Si hay permiso (Android 13+) y las notificaciones de la app están activas. */
    fun puedeNotificar(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /** Programa una alarma 1 min antes del comienzo de cada aviso vigente que aún no
     *  llegó a ese minuto; sin el plan no programa ninguna. Cancela las de los avisos
     *  que ya no están. */
    fun alarmas(context: Context) {
        val ahora = System.currentTimeMillis() / 1000
        val lista = if (!Planes.tvExtras()) emptyList()
        else AvisoTv.vigentes(lista(), ahora).filter { it.inicio - 60 > ahora }
        val mgr = context.getSystemService(AlarmManager::class.java) ?: return
        val nuevas = lista.map { it.clave }.toSet()
        // puestas lives only in memory. After the process restarts it starts empty and only covers
        // alarms set since then.
        for (clave in puestas - nuevas)
            try {
                // Cancel finds the alarm by action, component and request code, not extras, so an
                // intent built with only the key matches the one scheduled with the program data.
                mgr.cancel(intento(context, clave, null))
            } catch (_: Throwable) {
            }
        for (aviso in lista)
            try {
                // This alarm is inexact and may be delayed while the device is idle.
                mgr.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    (aviso.inicio - 60) * 1000,
                    intento(context, aviso.clave, aviso),
                )
            } catch (_: Throwable) {
            }
        // Updated even if some set calls threw.
        puestas = nuevas
    }

    private var puestas: Set<String> = emptySet()

    private fun intento(context: Context, clave: String, aviso: AvisoTv?): PendingIntent {
        val i = Intent(context, AvisoTvReceptor::class.java).setAction("com.zaldetec.nativa.TV_AVISO")
            .putExtra("clave", clave)
        // Los datos del programa solo se ponen al programar; para cancelar basta la clave.
        if (aviso != null) i.putExtra("titulo", aviso.titulo).putExtra("nombre", aviso.nombre).putExtra("fin", aviso.fin)
        return PendingIntent.getBroadcast(
            context, clave.hashCode(), i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** Cada 15 s, con la app delante y la TV iniciada: abre el aviso pendiente, purga
     *  los que ya no están vigentes, muestra los que empiezan y reprograma las alarmas
     *  si cambiaron la lista o el plan. */
    @Composable
    fun Vigilar(app: App) {
        LaunchedEffect(Unit) {
            var procesado = ""
            Delante.esperar()
            while (true) {
                if (Tv.iniciada) {
                    // Handled before the expired loop. Adding it to ensenados keeps that loop from
                    // also showing a dialog for the program just opened.
                    pendiente?.let { clave ->                  // primero el que abrió la app
                        pendiente = null
                        ensenados.add(clave)                   // que no salte de nuevo
                        guardar(AvisoTv.quitar(lista(), clave))
                        // The part of the key before the last '|' is passed as the channel key.
                        ver(app, clave.substringBeforeLast('|'))
                    }
                    val ahora = System.currentTimeMillis() / 1000
                    val listaNow = lista()
                    val vigentes = AvisoTv.vigentes(listaNow, ahora)
                    // Saves only when something was purged, avoiding a write every 15 s.
                    if (vigentes.size != listaNow.size) guardar(vigentes)
                    val extra = Planes.tvExtras()
                    if (extra)
                        for (v in AvisoTv.vencidos(vigentes, ahora))
                            // add returns false for a key already shown, which blocks repeats.
                            if (ensenados.add(v.clave)) {      // a lo más una vez por sesión
                                guardar(AvisoTv.quitar(lista(), v.clave))
                                ensenar(app, v)
                            }
                    // Solo se reprograman las alarmas si cambian la lista o el plan.
                    val estado = "${vigentes.joinToString { it.clave }}|$extra"
                    if (estado != procesado) {
                        app.actividad?.let { a ->
                            try { alarmas(a.applicationContext) } catch (_: Throwable) { }
                        }
                        procesado = estado
                    }
                }
                delay(15_000)
                Delante.esperar()
            }
        }
    }

    /** Avisa dentro de la app que el programa ya empieza, con «Ver ahora» y «Cerrar». */
    private fun ensenar(app: App, tv: AvisoTv) {
        app.encima("Ver ahora") {
            Dialogo("Empieza ahora", 460f) {
                NavColumna(nombre = "aviso tv", espacio = 12.dp) {
                    Texto(tv.titulo, tamano = 16f, color = Piel.TEXTO, peso = FontWeight.SemiBold, lineas = 2)
                    Texto(tv.nombre, tamano = 13f, color = Piel.TENUE, lineas = 1)
                    NavFila(nombre = "botones", espacio = 12.dp) {
                        Boton("Ver ahora", { app.cerrarEncima(); ver(app, tv.canal) }, icono = Icons.Default.PlayArrow, estilo = Estilo.ROSA)
                        Boton("Cerrar", { app.cerrarEncima() }, icono = Icons.Default.Close, estilo = Estilo.TENUE)
                    }
                }
            }
        }
    }

    /** Salta a la TV en ese canal: resuelve la clave a id y lo abre entre todos los
     *  canales. Si el canal ya no está, avisa. */
    fun ver(app: App, canal: String) {
        // Any failure to resolve the key is treated as a channel that is no longer listed.
        val id = try { Tv.base.idsDeClaves(listOf(canal)).firstOrNull() } catch (_: Exception) { null }
        val llamada = id?.let { Canales.enTodos(it) }
        if (llamada == null) {
            app.avisar("Ese canal ya no está en tus listas.")
            return
        }
        // Switches the view only when neither TV screen is showing.
        if (app.vista !is Vista.Tv && app.vista !is Vista.TvGuia) app.ir(Vista.Tv)
        abrirCanal(app, llamada.first, llamada.second, "todos", "Todos")
    }
}
