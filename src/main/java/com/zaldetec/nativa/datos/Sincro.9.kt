package com.zaldetec.nativa.datos

import com.zaldetec.nativa.ui.Delante
import com.zaldetec.nativa.ui.Salvapantallas
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sincronización con la cuenta del servidor. Todas las pasadas van serializadas por un
 * mismo mutex.
 */
object Sincro {
    private val uno = Mutex()
    /** Si la última sincronización terminó al día. */
    @Volatile internal var bien = false

    @Volatile internal var quieta: Quieta? = null
    @Volatile private var alCaducar: (() -> Unit)? = null
    private lateinit var alcance: CoroutineScope

    /** Corre el bloque en exclusiva con las demás pasadas de Sincro (mismo mutex). */
    suspend fun <T> sinVuelta(bloque: suspend () -> T): T = uno.withLock { bloque() }

    /** Sincroniza con el servidor de cuentas, de una pasada a la vez. */
    suspend fun sincronizar() {
        uno.withLock {
            try {
                // Con el código del correo pendiente o un traspaso por elegir no se sincroniza.
                val guardada = Cuenta.guardada() ?: return
                if (guardada.has("confirmar")) { setEstado("esperando el código del correo"); return }
                if (Traslado.esperando(guardada)) {
                    setEstado("esperando a que elijas qué traer de este dispositivo"); return
                }
                // Cleared first so that any failure below leaves it false.
                bien = false
                try {
                    sincronizarYa(guardada)
                } catch (nueva: EpocaNueva) {
                    empezarDeCero(nueva.epoca)
                    sincronizarYa(guardada)
                }
                setEstado("al día")
                bien = true
            } catch (cuenta: FalloCuenta) {
                // Matching "onfirma" accepts the word with an upper or lower case first letter.
                if (cuenta.codigo == 403 && cuenta.message.orEmpty().contains("onfirma")) {
                    setEstado("esperando el código del correo")
                    Log.i("PlayerStream", "La cuenta está sin confirmar: falta el código del correo"); return
                }
                // Sesión caducada: se marca la cuenta y se avisa.
                if (cuenta.codigo == 401) {
                    setEstado("sin conexión con el servidor (los cambios se enviarán al reconectar)")
                    Log.w("PlayerStream", "La sesión de la cuenta ya no vale: ${cuenta.message}")
                    if (!Cuenta.caducada) { Cuenta.caducada = true }
                    alCaducar?.invoke()
                    return
                }
                // Sin red o servidor caído: se sigue con lo de aquí.
                setEstado("sin conexión con el servidor (los cambios se enviarán al reconectar)")
                Log.i("PlayerStream", "Sin servidor de cuentas, sigue con lo de aquí: ${cuenta.message}")
            }
        }
    }

    /** Sincroniza antes de salir con un tope de tiempo; true si lo logra o no hay nada que subir. */
    suspend fun subirAntesDeSalir(topeMs: Long): Boolean {
        // Sin sesión, o con la cuenta a la espera del código o del traspaso, no hay nada que subir.
        val guardada = Cuenta.guardada() ?: return true
        if (guardada.has("confirmar") || Traslado.esperando(guardada)) return true
        // The pass runs in alcance, not as a child of this call, so the timeout only stops the
        // waiting and the upload goes on. alcance must be set before the first call.
        val tarea = alcance.async { vuelta() }
        // On timeout withTimeoutOrNull gives null, so a late pass counts as false.
        return withTimeoutOrNull(topeMs) { tarea.await() } == true
    }

    /** Sube lo pendiente fuera del hilo principal, en exclusiva con las demás pasadas. */
    suspend fun subirViendo(): Boolean = uno.withLock {
        withContext(Dispatchers.IO) { // de red: nunca en el hilo principal (Android tira la app)
            val guardada = Cuenta.guardada()
            if (guardada == null || guardada.has("confirmar") || Traslado.esperando(guardada)) {
                return@withContext false
            }
            try {
                sincronizarYa(guardada)
                true
            } catch (fallo: Exception) {
                false
            }
        }
    }

    /** Una vuelta de sincronización; true si la cuenta quedó al día o a la espera del usuario. */
    suspend fun vuelta(): Boolean {
        try {
            sincronizar()
        } catch (e: Exception) {
            Log.w("PlayerStream", "Sincronizar: ${e.message}")
            return false
        }
        // Con la app delante y usada hace menos de cinco minutos se pide otra vuelta pronto.
        if (quieta != null && Delante.si &&
            System.currentTimeMillis() - Salvapantallas.ultima < 300000L
        ) {
            Vigilante.pedir("cuenta", 10000L)
        }
        if (bien) return true
        val guardada = Cuenta.guardada() ?: return false
        return guardada.has("confirmar") || Traslado.esperando(guardada)
    }

    /** Pide ya una vuelta de sincronización de la cuenta. */
    fun yaMismo() { Vigilante.pedir("cuenta") }

    /** Época nueva del servidor: hay que empezar de cero. */
    class EpocaNueva(val epoca: String) : Exception("época nueva")

    class Quieta(
        val servidor: String, val usuario: String, val token: String, val llave: String,
        val ruta: String, val etag: String, val cambios: Long, val cuando: Long
    )
}
