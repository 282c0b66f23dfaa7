/*
 * Stores a call for later as a zero-argument function: the constructor used sets tipo, and invoke
 * passes the stored object, text and time to Debrid.valorDeJson or Reproductor.tareaDeReproductor.
 */
package com.zaldetec.nativa.addons

import com.zaldetec.nativa.reproductor.Reproductor

import org.json.JSONObject

// Shared holder for two deferred actions: one on Debrid (JSON) and one on Reproductor
internal class LambdaDiferida private constructor(
    private val tipo: Int,
    private val objeto: Any,
    private val texto: String,
    private val tiempo: Long
) : () -> Any? {

    constructor(tiempo: Long, json: JSONObject, texto: String) : this(0, json, texto, tiempo)

    constructor(texto: String, reproductor: Reproductor, tiempo: Long) : this(1, reproductor, texto, tiempo)

    /**
     * tipo is always 0 or 1; any value but 0 casts objeto to Reproductor.
     */
    override fun invoke(): Any? = when (tipo) {
        0 -> Debrid.valorDeJson(tiempo, objeto as JSONObject, texto)
        else -> Reproductor.tareaDeReproductor(texto, objeto as Reproductor, tiempo)
    }
}
