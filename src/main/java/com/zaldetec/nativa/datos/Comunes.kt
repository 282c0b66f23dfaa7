package com.zaldetec.nativa.datos

import androidx.compose.runtime.snapshots.SnapshotStateMap

import org.json.JSONObject

/**
 * Ajustes compartidos entre perfiles, en el cuaderno "comunes".
 */
object Comunes {
    val CLAVES_API = listOf(
        "tmdb_clave",
        "mdblist_clave",
        "tvdb_clave",
    )

    val valores = SnapshotStateMap<String, Any?>()

    /** Cambios que aún no se han escrito en disco. */
    private val sinEscribir = LinkedHashMap<String, Any?>()

    fun cargar() {
        // Pending changes from before the reload are dropped so they aren't written over the fresh
        // data.
        synchronized(sinEscribir) { sinEscribir.clear() }
        valores.clear()
        val json = Datos.cargar("comunes") ?: Sincro.deLaCopia("comunes")
        json.keys().forEach { k ->
            valores[k] = aKotlin(json.get(k))
        }
    }

    fun get(clave: String): Any? = valores[clave]

    /** La clave, o null si falta o está en blanco. */
    fun clave(clave: String): String? = valores[clave]?.toString()?.trim()?.takeIf { it.isNotEmpty() }

    /** Un mapa guardado, ya con sus valores hechos texto y sin los vacíos. */
    fun mapa(clave: String): Map<String, String> =
        (valores[clave] as? Map<*, *>)
            ?.mapNotNull { (k, v) -> v?.toString()?.takeIf { it.isNotEmpty() }?.let { k.toString() to it } }
            ?.toMap()
            ?: emptyMap()

    fun poner(clave: String, valor: Any?) {
        if (valor == null) valores.remove(clave) else valores[clave] = valor
        // A null is recorded too, so the removal overrides the value on disk when merging.
        synchronized(sinEscribir) { sinEscribir[clave] = valor }
        LlaveDeLaCuenta.apuntar(clave, valor)
        var sacado: Map<String, Any?> = emptyMap()
        Datos.guardar("comunes", { guardado ->
            if (!guardado) synchronized(sinEscribir) {
                // Solo devuelve lo que nadie puso mientras se intentaba.
                for ((k, v) in sacado) if (k !in sinEscribir) sinEscribir[k] = v
            }
        }) {
            // Lo que haya en disco, con lo pendiente encima; sin disco, lo de aquí.
            val nube = Datos.leerSiSePuede("comunes")
            val copia: LinkedHashMap<String, Any?>
            // Copy and clear under the lock: a poner arriving meanwhile stays pending for the next
            // write instead of being lost.
            synchronized(sinEscribir) { copia = LinkedHashMap(sinEscribir); sinEscribir.clear() }
            sacado = copia
            // With no readable disk copy, the full in-memory map is written instead of merging.
            val que = if (nube == null) valores.toMap() else {
                ReglasComunes.encima(nube.keys().asSequence().associateWith { nube.opt(it) }, copia)
            }
            JSONObject().apply { que.forEach { (k, v) -> put(k, aJson(v)) } }
        }
    }

    /** Guarda o quita un valor de un mapa guardado. */
    fun ponerEnMapa(mapa: String, sub: String, valor: String?) {
        val actual = mapa(mapa).toMutableMap()
        if (valor.isNullOrBlank()) actual.remove(sub) else actual[sub] = valor.trim()
        // An empty map is stored as null, which removes the key.
        poner(mapa, actual.ifEmpty { null })
    }
}
