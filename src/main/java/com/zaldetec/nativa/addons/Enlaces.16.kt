package com.zaldetec.nativa.addons

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job

/** Reúne los enlaces de los addons de vídeo activos. */
object Enlaces {

    /** Estado de carga de una búsqueda de enlaces concreta, por título. */
    class EnVivo(val tipo: String, val tmdb: String, val temporada: Int?, val episodio: Int?) {
        internal var trabajo: Job? = null

        /** Enlaces que han ido llegando. */
        val enlaces = mutableStateListOf<Enlace>()
        /** Enlaces que ya fallaron al comprobarse. */
        val fallos = mutableStateListOf<Enlace>()
        /** Addons que siguen cargando. */
        val cargando = mutableStateListOf<String>()

        /** Candidatos que se comprueban en el debrid. */
        var probando by mutableStateOf(0)

        /** Cuántos se han resuelto ya de los [probando]. */
        var probados by mutableStateOf(0)

        /** Devoluciones pendientes por cada addon. */
        val enPrueba = mutableStateMapOf<String, Int>()
        /** El nombre del addon sigue pendiente de alguna devolución? */
        fun buscando(addon: String): Boolean = addon in cargando || (enPrueba[addon] ?: 0) > 0

        /** ¿Han respondido ya todos los addons? */
        var completa by mutableStateOf(false)

        /** Texto de progreso, o null si la búsqueda ya ha terminado. */
        val carga: String?
            get() {
                // Once completa is set, no text is shown even if probing counters are still
                // nonzero.
                if (completa) return null
                // With probados 3 and probando 5 this reads "… 3 de 5".
                if (probando > 0) return "Comprobando en el debrid\u2026 $probados de $probando"
                return "Mirando los addons..."
            }

        /** Cuándo arrancó esta búsqueda. */
        val cuando = System.currentTimeMillis()

        /** Orden de llegada de los addons. */
        val orden = ArrayList<String>()

        /** Enlaces que el filtro descarta. */
        val extras = mutableStateListOf<Enlace>()

        /** Enlaces que quedan en reserva. */
        internal val apartados = ConcurrentHashMap<String, Enlace>()

        internal var sinPedir: Set<String> = emptySet()

        /**
         * Replaces the entry with the same clave, or appends a new one, then rebuilds the whole
         * list through Enlaces.colocar. Locked on this instance so concurrent deliveries can't
         * lose each other's writes.
         */
        internal fun poner(e: Enlace) {
            synchronized(this) {
                val lista = enlaces
                val i = lista.indexOfFirst { it.clave == e.clave }
                val siguiente = if (i >= 0) lista.toMutableList().also { it[i] = e } else lista + e
                val ordenada = Enlaces.colocar(siguiente)
                // Refills the same state list instead of assigning a new one, so anything
                // observing enlaces keeps its reference.
                lista.clear(); lista.addAll(ordenada)
                // orden records each addon only the first time one of its links arrives.
                if (e.nombreAddon !in orden) orden.add(e.nombreAddon)
            }
        }

        /**
         * True if at least one link with that clave was removed.
         */
        internal fun quitar(clave: String): Boolean = synchronized(this) {
            enlaces.removeAll { it.clave == clave }
        }
    }

    class PocosMb(s: String) : IllegalStateException(s)
}
