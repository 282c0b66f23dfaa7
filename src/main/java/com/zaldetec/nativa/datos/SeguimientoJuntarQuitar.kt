/*
 * Hands poner to Biblioteca.juntar, then quitar to Biblioteca.quitarSinAvisar, in that order.
 */
package com.zaldetec.nativa.datos

import org.json.JSONObject

internal suspend fun juntarYQuitarListas(poner: LinkedHashMap<String, JSONObject>, quitar: ArrayList<String>) {
                Biblioteca.juntar(poner)
                Biblioteca.quitarSinAvisar(quitar)
            }
