package com.zaldetec.nativa.addons.local

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** «Local»: vídeos guardados en el dispositivo, con su índice y su cola de
 *  descargas. */
object Local {

    enum class Modo { SERIE, PELICULA }

    data class Guardado(
        val id: String,
        val nombre: String,
        val capitulo: String,
        val calidad: String,
        val modo: Modo,
        val estado: String,        // "en cola", "bajando", "listo", "pausado"
        val hechos: Int = 0,
        val total: Int = 0,
        val porQue: String = "",   // motivo del fallo; vacío si no lo hay
        val url: String,
        val serie: String,
        val pk: Int,
        val temp: Int,
        val ep: Int,
        val tipo: String,
        val creado: Long,
        val requisito: Long = 0,
        val linaje: String = ""
    )

    private var contexto: Context? = null

    private val iniciada = AtomicBoolean(false)
    private val lista = CopyOnWriteArrayList<Guardado>()
    /** Versión del índice: sube con cada cambio para que las vistas lo relean. */
    var version by mutableStateOf(0)
        private set

    fun iniciar(ctx: Context) {
        // compareAndSet makes only the first call take effect, even with concurrent callers; later
        // contexts are ignored.
        if (!iniciada.compareAndSet(false, true)) return
        // The application context is kept so this object never holds on to an Activity.
        contexto = ctx.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            probarLaCaja()
        }
    }

    /** Obras con algo listo, de la más reciente a la más antigua. */
    val obras: List<ObraLocal>
        get() {
            // Se lee la versión para que las vistas observen los cambios del índice.
            @Suppress("UNUSED_EXPRESSION") version
            // Only "listo" entries count. Entries sharing name, mode and type form one work whose
            // time is its newest creado; three ready chapters give one ObraLocal.
            return lista.toList()
                .filter { it.estado == "listo" }
                .groupBy { "${it.nombre}\u0000${it.modo}\u0000${it.tipo}" }
                .map { (clave, capitulos) ->
                    val (nombre, modo, tipo) = clave.split("\u0000", limit = 3)
                    // The mode comes back as text from the key, so it is compared by enum name.
                    ObraLocal(nombre, modo == Modo.SERIE.name, tipo, capitulos.maxOf { it.creado },
                        nombre.hashCode() + modo.hashCode() + tipo.hashCode())
                }
                .sortedByDescending { it.cuando }
        }

    /** Aplica [f] al guardado con ese [id], si existe, y guarda el índice. */
    suspend fun cambiar(id: String, f: (Guardado) -> Guardado) {
        withContext(Dispatchers.IO) {
            val i = lista.indexOfFirst { it.id == id }
            if (i >= 0) {
                // Nothing changes and version does not rise when no entry has that id.
                lista[i] = f(lista[i])
                guardarIndice()
                version++
            }
        }
    }

    suspend fun pausar(id: String) {
        withContext(Dispatchers.IO) {
            // Only an active download is paused; then the queue moves on to the next pending
            // entry.
            cambiar(id) { if (it.estado == "bajando") it.copy(estado = "pausado") else it }
            seguirLoPendiente()
        }
    }

    suspend fun seguir(id: String) {
        withContext(Dispatchers.IO) {
            // Anything not finished goes back to the queue with its failure reason cleared.
            cambiar(id) { if (it.estado != "listo") it.copy(estado = "en cola", porQue = "") else it }
            seguirLoPendiente()
        }
    }

    suspend fun quitar(id: String) {
        withContext(Dispatchers.IO) {
            // runCatching keeps a failed delete from skipping the cleanup and the queue.
            runCatching { fichero(id).delete() }
            runCatching { LocalFichas.quitarLoQueSobra() }
            seguirLoPendiente()
        }
    }

    /** Baja uno tras otro lo que está «en cola», esperando hueco cuando no lo hay. */
    fun seguirLoPendiente() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                while (true) {
                    // The list is read again each round, so entries queued or paused meanwhile are
                    // seen.
                    val siguiente = lista.firstOrNull { it.estado == "en cola" } ?: break
                    // Polls every 2 s until there is room.
                    while (!hayHolgura()) delay(2000L)
                    bajar(siguiente)
                }
            } finally {
                // Al vaciarse la cola, o si algo falla, se detiene el servicio.
                contexto?.let { ServicioLocal.parar(it) }
            }
        }
    }
}
