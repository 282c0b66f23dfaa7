package com.zaldetec.nativa.datos

import androidx.compose.runtime.snapshots.SnapshotStateMap

import org.json.JSONObject

/**
 * Ajustes propios de este aparato, en su propio cuaderno ("aparato").
 */
object Aparato {
    val valores = SnapshotStateMap<String, Any?>()

    fun cargar() {
        // Cleared first so keys no longer in the notebook don't survive a reload.
        valores.clear()
        Datos.leer("aparato").let { json ->
            json.keys().forEach { clave ->
                val v = json.get(clave)
                valores[clave] = aKotlin(v)
            }
        }
    }

    /**
     * A missing key gives the default; a non-Boolean counts as true only when its text is exactly
     * "true".
     */
    fun si(clave: String, defecto: Boolean): Boolean = when (val v = valores[clave]) {
        is Boolean -> v
        null -> defecto
        else -> v.toString() == "true"
    }

    fun texto(clave: String, defecto: String): String = (valores[clave] ?: defecto).toString()

    /**
     * Guarda un valor tal cual (no convierte a texto); con null lo quita.
     */
    fun poner(clave: String, valor: Any?) {
        if (valor == null) valores.remove(clave) else valores[clave] = valor
        // Writes the whole map each time.
        Datos.guardar("aparato") {
            JSONObject().also { g -> valores.forEach { (k, v) -> g.put(k, aJson(v)) } }
        }
    }
}
