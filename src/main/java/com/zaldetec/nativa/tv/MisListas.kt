package com.zaldetec.nativa.tv

import com.zaldetec.nativa.datos.Ajustes
import java.util.UUID

/** Persistencia de las listas propias del usuario, junto a sus ajustes
 *  (clave "tv_listas"). */
object MisListas {
    fun todas(): List<MiLista> =
        (Ajustes.get("tv_listas") as? List<*>)?.mapNotNull { MiLista.de(it) } ?: emptyList()

    private fun guardar(v: List<MiLista>) {
        // With no lists left, null is stored instead of an empty list.
        Ajustes.poner("tv_listas", v.map { it.aMapa() }.ifEmpty { null })
        Canales.olvidar()
    }

    private fun cambiar(id: String, f: (MiLista) -> MiLista?): Boolean {
        val v = todas().toMutableList()
        val i = v.indexOfFirst { it.id == id }
        if (i < 0) return false
        val n = f(v[i]) ?: return false
        // An unchanged result skips the save and returns false, so anadir reports an existing
        // channel and mover a move past either end as false.
        if (n == v[i]) return false
        v[i] = n
        guardar(v); return true
    }

    /** Crea una lista vacía y la devuelve. */
    fun crear(nombre: String): MiLista {
        // The id is the first 8 characters of a random UUID; names are trimmed and cut to 60
        // characters, as in renombrar.
        val l = MiLista(UUID.randomUUID().toString().take(8), nombre.trim().take(60))
        guardar(todas() + l)
        return l
    }

    fun borrar(id: String) = guardar(todas().filterNot { it.id == id })

    fun renombrar(id: String, nombre: String) = cambiar(id) { it.copy(nombre = nombre.trim().take(60)) }

    /** false si ya estaba. */
    fun anadir(id: String, canal: FilaCanal): Boolean =
        cambiar(id) { it.con(Canales.claveDe(canal), canal.nombre) { k -> Canales.canonica(k) } }

    fun quitar(id: String, clave: String): Boolean =
        cambiar(id) { it.sin(clave) { k -> Canales.canonica(k) } }

    fun mover(id: String, clave: String, dir: Int): Boolean =
        cambiar(id) { it.movido(clave, dir) { k -> Canales.canonica(k) } }

    fun de(id: String): MiLista? = todas().firstOrNull { it.id == id }

    /** Resuelve una clave "l:…" a su lista (null si ya no existe). */
    fun deClave(clave: String): MiLista? = if (clave.startsWith("l:")) de(clave.removePrefix("l:")) else null

    /** Grupos sintéticos (lista.clave), uno por lista. */
    fun grupos(): List<GrupoTv> = todas().map { GrupoTv(it.clave, it.nombre.ifEmpty { "?" }, grupo = it.nombre, cuantos = it.canales.size) }
}
