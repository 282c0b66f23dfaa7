/*
 * Mutable record fixed by tipo and tmdb, with defaulted fields and a set of distinct nombres.
 */
package com.zaldetec.nativa.telegram

class TitleRecord(val tipo: String, val tmdb: String) {
    var titulo = ""
    var fecha = ""
    var hay4k = false
    var principal = false
    var orden = 0.0
    var idiomas = ""
    var sabido = false
    val nombres = HashSet<String>()
}
