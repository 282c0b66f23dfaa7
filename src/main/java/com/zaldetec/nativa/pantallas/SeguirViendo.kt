package com.zaldetec.nativa.pantallas

import android.os.Process
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Tmdb
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * «Seguir viendo»: la lista de series empezadas.
 *
 * La lista se cachea por (versión del historial, vuelta, día): ya montada se sirve
 * al instante mientras la clave no cambie. [otraVez] la invalida a mano.
 */
object SeguirViendo {

    /** La lista ya hecha, etiquetada con su clave (si cambia, no sirve). */
    class Hecho(val clave: String, val lista: List<Empezado>)

    /** Hecho + el contador de invalidación manual. */
    private var hecho by mutableStateOf<Hecho?>(null)
    /**
     * Bumping it changes clave(), so any Hecho tagged with the old key stops being served.
     */
    private var vuelta by mutableIntStateOf(0)

    /** Clave de invalidación: cambia sola con el historial/día, y a mano con vuelta. */
    fun clave() = "${Progreso.version}|$vuelta|${hoyIso()}"

    /** Fuerza recalcular (y también el listado de series vistas). */
    fun otraVez() { vuelta++; SeriesVistas.otraVez() }

    /**
     * La lista ya hecha para esta clave; si no la hay, la última guardada del perfil
     * actual (o null).
     */
    fun paraPintar(): List<Empezado>? = ya() ?: Ajustes.perfil?.let { ultimaDe[it] }

    // Última lista hecha por cada perfil, en memoria mientras corre la app.
    private val ultimaDe = ConcurrentHashMap<String, List<Empezado>>()

    // Solo una corrutina monta la lista a la vez.
    private val turno = Mutex()

    /** La lista lista al instante para esta clave; null si hay que calcularla. */
    fun ya(): List<Empezado>? {
        val c = clave()
        return hecho?.takeIf { it.clave == c }?.lista
    }

    /** Guarda [lista] como la última de [perfil] si aún no tenía ninguna. */
    internal fun ponerUltima(perfil: String, lista: List<Empezado>) {
        ultimaDe.putIfAbsent(perfil, lista)
    }

    /** La última lista guardada de [perfil], o null. */
    internal fun ultimaDe(perfil: String): List<Empezado>? = ultimaDe[perfil]

    /**
     * La lista para esta clave; si no está montada, la calcula en segundo plano bajo
     * [turno] y la guarda en [hecho] y, si el perfil sigue siendo el mismo, en [ultimaDe].
     */
    suspend fun todos(): List<Empezado> {
        // Fast path without the lock.
        ya()?.let { return it }
        return turno.withLock {
            // Checked again under the lock: another coroutine may have built it while this one
            // waited.
            ya() ?: withContext(Dispatchers.Default) {
                // Key and profile are taken before building. If either changes meanwhile, ya()
                // rejects the result, and it is not saved as that profile's last list.
                val c = clave()
                val perfil = Ajustes.perfil
                // Default-dispatcher threads are shared, so the old priority is restored in
                // finally. If it cannot be read, nothing is restored.
                val prioAnterior = try { Process.getThreadPriority(Process.myTid()) } catch (e: Throwable) { null }
                try { Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY) }
                catch (e: Throwable) { /* mejor esfuerzo */ }
                val t0 = SystemClock.uptimeMillis()
                try {
                    empezados().also {
                        MedirEntrada.apuntar("«Seguir viendo» hecho por detrás (${it.size}): ${SystemClock.uptimeMillis() - t0} ms")
                        hecho = Hecho(c, it)
                        if (perfil != null && clave() == c && Ajustes.perfil == perfil) {
                            ultimaDe.let { m -> m[perfil] = it }
                            PintadoInicio.apuntar(perfil)
                        }
                    }
                } finally {
                    prioAnterior?.let { try { Process.setThreadPriority(it) } catch (e: Throwable) { } }
                }
            }
        }
    }

    /**
     * Lo empezado, de lo más reciente a lo más viejo, una vez por obra: lo que está a medias y,
     * en las series con el último capítulo visto, el siguiente si ya ha salido.
     */
    private fun empezados(): List<Empezado> {
        val obras = HashSet<String>()
        val lista = ArrayList<Empezado>()
        for ((clave, a) in Progreso.todo()) {
            if (a.fuera || a.tipo == "archivo") continue
            val deLaObra = (if (a.tipo == "pelicula") "movie/" else "tv/") + a.tmdb
            if (!obras.add(deLaObra)) continue
            val obra = Tmdb.ficha(deLaObra)?.let { Obra.de(it, a.tipo) }
                ?: Obra(a.tipo, a.tmdb, a.titulo, null, null, "", 0.0, 0, 0.0, "", emptyList(), "")
            if (!a.visto) {
                if (a.pos <= 30.0 || a.dur <= 0.0) continue
                val q = QueVer(a.tipo, a.tmdb, a.titulo, a.temporada, a.episodio)
                val quedan = maxOf(1, ((a.dur - a.pos) / 60).toInt())
                val abajo = (if (a.temporada != null && a.episodio != null) "${a.temporada}x${"%02d".format(a.episodio)} · " else "") +
                    "quedan $quedan min"
                lista += Empezado(q, obra, abajo, (a.pos / a.dur).toFloat(), clave)
            } else if (a.tipo == "serie") {
                val (t, e) = ReglasSeguir.capDe(clave) ?: continue
                val segun = SerieSegun.de(a.tmdb)
                val (st, se) = siguienteDeLaSerie(a.tmdb, t, e, clave, segun, emptyList(), Futuros.de(a.tmdb, segun)) ?: continue
                lista += Empezado(QueVer("serie", a.tmdb, a.titulo, st, se), obra, "Siguiente: ${st}x${"%02d".format(se)}", null, clave)
            }
        }
        return lista
    }
}
