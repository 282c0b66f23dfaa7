/*
 * Keeps one profile's saved titles in an observable list, filled from that profile's local
 * notebook or, when there is none, from the sync copy. Each change rewrites the whole list to
 * disk. cargar must run first because it sets the profile that escribir needs; before that,
 * changes stay in memory only. cambiar toggles one entry and tells Seguimiento about it, while
 * juntar merges remote entries, keeping the newest per key.
 */
package com.zaldetec.nativa.datos

import androidx.compose.runtime.snapshots.SnapshotStateList

import org.json.JSONArray
import org.json.JSONObject

/**
 * Biblioteca de cada perfil: los títulos guardados.
 */
object Biblioteca {
    private var perfil: String? = null
    val guardados = SnapshotStateList<Guardado>()

    fun cargar(perfil: String) {
        this.perfil = perfil
        // Clearing first keeps a reload for another profile from mixing the two lists.
        guardados.clear()
        // Sin copia local, la de la sincro.
        val raiz = Datos.cargar("biblioteca_$perfil") ?: Sincro.deLaCopia("biblioteca_$perfil")
        raiz.optJSONArray("guardados")?.let { arr ->
            for (i in 0 until arr.length()) {
                arr.getJSONObject(i).let {
                    guardados.add(
                        Guardado(
                            clave = it.optString("clave"),
                            tipo = it.optString("tipo"),
                            tmdb = it.optString("tmdb"),
                            titulo = it.optString("titulo"),
                            cartel = it.textoONulo("cartel"),
                            cuando = it.optLong("cuando"),
                        ),
                    )
                }
            }
        }
    }

    /** Guarda o quita. Devuelve si queda guardado. */
    fun cambiar(g: Guardado): Boolean {
        val estaba = esta(g.clave)
        // New saves go to the front, so the list stays newest-first, the same order juntar
        // restores by sorting.
        if (estaba) guardados.removeAll { it.clave == g.clave } else guardados.add(0, g)
        escribir()
        Seguimiento.alGuardar(g.clave, !estaba)
        return !estaba
    }

    fun esta(clave: String): Boolean = guardados.any { it.clave == clave }

    /** Quita guardados sin más. */
    fun quitarSinAvisar(claves: Collection<String>) {
        // Writes only when something was actually removed, and unlike cambiar it sends no notice
        // to Seguimiento.
        if (claves.isNotEmpty() && guardados.removeAll { it.clave in claves }) escribir()
    }

    /**
     * Mezcla guardados remotos en los de aquí: por cada clave gana el más
     * reciente. Devuelve cuántos cambiaron.
     */
    fun juntar(remoto: Map<String, JSONObject>): Int {
        var cambios = 0
        for ((clave, j) in remoto) {
            val nuevo = Guardado(
                clave = clave,
                tipo = j.optString("tipo"),
                tmdb = j.optString("tmdb"),
                titulo = j.optString("titulo"),
                cartel = j.textoONulo("cartel"),
                cuando = j.optLong("cuando"),
            )
            // Remote entries with no tipo or tmdb are skipped and not counted as changes.
            if (nuevo.tipo.isEmpty() || nuevo.tmdb.isEmpty()) continue
            val idx = guardados.indexOfFirst { it.clave == clave }
            if (idx >= 0) {
                // Only a strictly newer remote entry replaces the local one. For example, with
                // local cuando 100, a remote entry with 100 or 90 is ignored and one with 120
                // wins.
                if (guardados[idx].cuando >= nuevo.cuando || guardados[idx] == nuevo) continue
                guardados[idx] = nuevo
            } else {
                guardados.add(nuevo)
            }
            cambios++
        }
        if (cambios > 0) {
            // Más reciente primero.
            guardados.sortByDescending { it.cuando }
            escribir()
        }
        return cambios
    }

    private fun escribir() {
        // With no profile loaded, nothing is written.
        val p = perfil ?: return
        Datos.guardar("biblioteca_$p") {
            val json = JSONObject()
            val array = JSONArray()
            guardados.forEach { g ->
                array.put(
                    JSONObject()
                        .put("clave", g.clave)
                        .put("tipo", g.tipo)
                        .put("tmdb", g.tmdb)
                        .put("titulo", g.titulo)
                        .put("cartel", g.cartel ?: "")
                        .put("cuando", g.cuando),
                )
            }
            json.put("guardados", array)
        }
    }
}
