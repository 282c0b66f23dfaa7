package com.zaldetec.nativa.datos

import com.zaldetec.nativa.ui.Salvapantallas
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object Seguimiento {

    /** Ultima sincronizacion por servicio (clave), para no refrescar antes de 15 min. */
    private val ultimaSinc = ConcurrentHashMap<String, Long>()

    /** Nombre legible por clave. */
    private val NOMBRES = mapOf("simkl" to "Simkl", "trakt" to "Trakt")

    /** Mientras se reproduce, la vuelta no sincroniza. */
    @Volatile private var reproduciendo = false

    /** Perfil de la ultima vuelta, para detectar el cambio de perfil. */
    @Volatile private var deQuien: String? = null

    /** Hasta cuando (ms) queda frenado cada servicio. */
    internal val frenado = ConcurrentHashMap<String, Long>()

    /** Fallos seguidos por servicio; alargan la espera tras fallo. */
    private val fallosSeguidos = ConcurrentHashMap<String, Int>()

    /** La vuelta solo sincroniza mientras `delante`. */
    @Volatile private var delante = true

    /** Serializa las sincronizaciones. */
    internal val candado = Mutex()

    /** Señal para que la siguiente vuelta reprograme todos los servicios. */
    private val despierta = Channel<Unit>(Channel.CONFLATED)

    /** Proxima sincronizacion permitida por servicio (ms). */
    private val proxima = ConcurrentHashMap<String, Long>()

    /** Servicios con sincronizacion pendiente. */
    private val pendiente: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Sincroniza los servicios conectados (todos, o solo los de `set`) y devuelve los que fallaron. */
    suspend fun sincronizar(z: Boolean = false, set: Set<String>?)
            : Set<String> {
        val es = conectados().filter { set == null || set.contains(it.k) }
        if (es.isEmpty()) return emptySet()
        // The timestamp is written before waiting on the lock and also when the sync fails, so the
        // 15-minute gap in vuelta counts from each attempt, not from the last success.
        for (s in es) ultimaSinc[s.k] = System.currentTimeMillis()
        return candado.withLock {
            sincronizarYa(es, z)
        }
    }

    /** Si el servicio tiene token nativo propio (en ClavesNativas). */
    fun tieneDeLaApp(s: String): Boolean = when (s) {
        "trakt" -> ClavesNativas.hay("trakt_id")
        "simkl" -> ClavesNativas.hay("simkl")
        else -> false
    }

    /** Una vuelta del seguimiento: sincroniza los servicios conectados a los que les toque.
     *  Devuelve `false` si alguna sincronizacion lanzo una excepcion. */
    suspend fun vuelta(): Boolean {
        var mas = true
        // Despertar forzado: reprogramar todos los servicios.
        if (!despierta.tryReceive().isFailure) {
            // The channel is conflated, so any number of wakes before a round cause a single
            // reprogram.
            proxima.clear()
            pendiente.addAll(NOMBRES.keys)
        }
        // Cambio de perfil entre vueltas: reprogramar todo y olvidar las ultimas sincronizaciones.
        if (deQuien == null) {
            // The first round only records the profile and resets nothing.
            deQuien = perfil()
        } else if (deQuien != perfil()) {
            proxima.clear()
            pendiente.addAll(NOMBRES.keys)
            ultimaSinc.clear()
            deQuien = perfil()
        }
        // The wake and profile checks run before this return, so their resets apply even in the
        // background or during playback, and services stay pending for a later round.
        if (!delante || reproduciendo) return mas
        val ahora = System.currentTimeMillis()
        for (servicio in NOMBRES.keys) {
            if (conectado(servicio) == null) continue
            val frenadoHasta = frenado[servicio] ?: 0L
            if (ahora < frenadoHasta) continue
            if (servicio == "trakt") {
                val prox = proxima[servicio] ?: 0L
                // Trakt may run up to one second before its scheduled time; with no entry (0) it
                // runs at once.
                if (ahora < prox - 1000L) continue
            } else {
                val ult = ultimaSinc[servicio] ?: 0L
                if (ahora - ult < 900_000L) continue
                // Sin pendiente, solo si Salvapantallas.ultima es de hace menos de 5 min.
                if (servicio !in pendiente && ahora - Salvapantallas.ultima >= 300_000L) continue
            }
            val fallo = try {
                // A service no longer connected gives an empty set and counts as a success.
                sincronizar(set = setOf(servicio)).contains(servicio)
            } catch (e: Exception) { Log.w("PlayerStream", "Seguimiento: ${e.message}"); mas = false; true }
            val fallos = if (fallo) (fallosSeguidos[servicio] ?: 0) + 1 else 0
            if (fallos > 0) fallosSeguidos[servicio] = fallos else fallosSeguidos.remove(servicio)
            // Takes the clock after the sync, not ahora, so the wait starts when this attempt
            // ended.
            proxima[servicio] = System.currentTimeMillis() + ReglasListasSeg.esperaTrasFallo(10_000L, fallos)
            // Cleared even after a failure; proxima only gates trakt, while other services wait on
            // ultimaSinc.
            pendiente.remove(servicio)
        }
        return mas
    }

    data class O(val tipo: String, val n: Long, val s: Int?, val e: Int?)

}
