package com.zaldetec.nativa.addons.app.estrenos

import android.content.Context
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Pieza
import com.zaldetec.nativa.datos.Recorte
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * La caché del calendario: en memoria y en un fichero dentro de la caché de la app. Cada dato
 * lleva la hora en que se guardó; al guardar se tiran los vencidos y se recorta por tope y tamaño.
 */
internal object CacheEstrenos {
    /** Máximo de entradas que se guardan. */
    private const val TOPE = 1500
    /**
     * Budget of 10 × 1024 × 1024 = 10,485,760, each entry counted as key length plus value length.
     */
    private const val PRESUPUESTO = 10L * 1024 * 1024
    /**
     * Eight days, 8 × 24 × 3600 × 1000 = 691,200,000 ms.
     */
    private const val VENCE = 8L * 24 * 3600 * 1000
    private val datos = ConcurrentHashMap<String, Pair<Long, String>>()

    /** Lo que llega antes de `iniciar`: se pasa a la caché en cuanto hay fichero. */
    private val antesDeIniciar = ConcurrentHashMap<String, Pair<Long, String>>()

    private var archivo: File? = null
    @Volatile private var leida = false
    @Volatile private var sucia = false
    /**
     * Entries saved before this time are ignored by get; 0 means none.
     */
    @Volatile private var forzado = 0L

    fun iniciar(ctx: Context) {
        if (archivo != null) return
        archivo = File(ctx.cacheDir, "estrenos.json")
        antesDeIniciar.forEach { (url, dato) -> ponerSiMasNuevo(url, dato.second, dato.first) }
        antesDeIniciar.clear()
    }

    /** Carga el fichero en memoria una sola vez. */
    @Synchronized
    private fun leer() {
        if (leida) return
        // Not before iniciar sets the file; then set before reading, so a missing or broken file is never retried.
        val archivo = archivo ?: return
        leida = true
        if (!archivo.exists()) return
        try {
            val o = JSONObject(archivo.readText())
            val claves = o.keys()
            while (claves.hasNext()) {
                val clave = claves.next()
                val a = o.optJSONArray(clave) ?: continue
                // A missing time reads as 0, so that entry is dropped at the next save.
                datos[clave] = a.optLong(0) to a.optString(1)
            }
        } catch (e: Exception) {
            Log.w("PlayerStream", "ESTRENOS caché rota: " + e.javaClass.simpleName)
        }
    }

    /** Lo guardado antes de ahora deja de servir. */
    fun forzar() {
        forzado = System.currentTimeMillis()
    }

    /**
     * Guarda el dato solo si es más nuevo que el que ya hay. Sin fichero todavía, lo aparta
     * para que `iniciar` lo pase luego.
     */
    fun ponerSiMasNuevo(tmdbId: String, devuelto: String, desde: Long) {
        val viejo = archivo
        if (viejo == null) {
            // Only the newest per key is kept; an equal time does not replace it.
            if ((antesDeIniciar[tmdbId]?.first ?: 0L) < desde) antesDeIniciar[tmdbId] = desde to devuelto
            return
        }
        leer()
        val viejoDato = datos[tmdbId]
        // An equal time also keeps the existing entry.
        if ((viejoDato?.first ?: 0L) >= desde) return
        val final = devuelto
        datos[tmdbId] = desde to final
        sucia = true; guardar()
        Estrenos.llegoCalendario(tmdbId)
    }

    /**
     * Devuelve el dato si sigue vigente. Con una vigencia de un día o menos vale lo guardado
     * desde `Estrenos.ultimasSeis()`; si no, lo más nuevo que esa vigencia.
     */
    fun get(tmdbId: String, freshnessEscolar: Long): String? {
        leer()
        val (t, v) = datos[tmdbId] ?: return null
        if (t < forzado) return null
        // One day is 86,400,000 ms.
        if (freshnessEscolar <= 24L * 3600 * 1000) {
            return if (t >= Estrenos.ultimasSeis()) v else null
        }
        return if (System.currentTimeMillis() - t < freshnessEscolar) v else null
    }

    fun put(tmdbId: String, devuelto: String) {
        leer()
        val ahora = System.currentTimeMillis()
        // Overwrites whatever time is stored and leaves writing the file to guardar.
        datos[tmdbId] = ahora to devuelto
        sucia = true
        if (CompartidoEstrenos.vaConLaCuenta(tmdbId)) {
            CompartidoEstrenos.subir(tmdbId, devuelto, ahora)
        }
    }

    /** Tira lo vencido, recorta por tope y por tamaño y escribe el fichero. */
    @Synchronized
    fun guardar() {
        if (!sucia) return
        val archivo = archivo ?: return
        // Cleared before writing, so a failed write waits for the next change.
        sucia = false
        val limite = System.currentTimeMillis() - VENCE
        datos.entries.removeIf { it.value.first < limite }
        if (datos.size > TOPE) {
            // Oldest first: with 1,600 entries the 100 oldest go.
            datos.entries.sortedBy { it.value.first }.take(datos.size - TOPE).forEach { datos.remove(it.key) }
        }
        val piezas = datos.map { (clave, dato) ->
            Pieza(clave, dato.first, clave.length + dato.second.length.toLong())
        }
        Recorte.elegir(piezas, emptySet(), Int.MAX_VALUE, PRESUPUESTO).forEach { datos.remove(it) }
        try {
            val o = JSONObject()
            for ((clave, dato) in datos) {
                o.put(clave, JSONArray().put(dato.first).put(dato.second))
            }
            // Se escribe a un temporal y se renombra encima del fichero.
            val tmp = File(archivo.parentFile, "estrenos.json.tmp")
            tmp.writeText(o.toString())
            tmp.renameTo(archivo)
        } catch (e: Exception) {
            Log.w("PlayerStream", "ESTRENOS no se puede guardar la caché: " + e.javaClass.simpleName)
        }
    }

    fun vaciar() {
        // guardar then writes an empty object over the file.
        datos.clear()
        sucia = true
        guardar()
    }
}
