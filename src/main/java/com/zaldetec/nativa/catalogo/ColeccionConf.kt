/*
 * Holds the mutable settings of one collection, serializes them to a map with `aMapa` and rebuilds
 * them with `de`. There are three kinds: favourites (`app` set and id `FAVORITAS`), own
 * collections (not `app`, no `saga`), and the rest. `aMapa` writes only the keys each kind uses.
 * Since `copia` is a round trip through the map, a copy keeps only what `aMapa` writes for that
 * kind. The derived flags decide whether a collection can be edited and whether it only takes
 * items by hand.
 */
package com.zaldetec.nativa.catalogo

class ColeccionConf(
    var id: String,
    var nombre: String,
    var app: Boolean = false,
    var oculta: Boolean = false,
    var orden: String = "popularidad",
    var asc: Boolean = false,
    var saga: Int? = null,
    var tipo: String = "ambas",
    var filtros: Filtros = Filtros(),
) {
    var que: String = "reglas"
    var personas: List<Etiqueta> = ArrayList()
    var sinPersonas: List<Etiqueta> = ArrayList()
    var modoPersonas: String = "cualquiera"
    var temas: List<Etiqueta> = ArrayList()
    var productoras: List<Etiqueta> = ArrayList()
    var pais: String = ""
    var manual: List<String> = ArrayList()
    var quitados: List<String> = ArrayList()
    var portada: String = ""
    var compartida: Compartida? = null
    var maximo: Int = 0
    var ocultarVistos: Boolean = false
    var progreso: Boolean = false
    var seguida: Seguida? = null

    /**
     * Both conditions are needed: an `app` collection with another id is not a favourite.
     */
    val fav: Boolean get() = app && id == FAVORITAS

    val propia: Boolean get() = !app && saga == null
    /**
     * Favourites are always editable. An own collection is editable only while `seguida` is null,
     * and app or saga collections never are.
     */
    val editable: Boolean get() = fav || (propia && seguida == null)
    val soloAMano: Boolean get() = fav || que == "mano"

    /**
     * Counts active rules, e.g. 2 set filters, 1 person and `pais` "ES" give 4. `modoPersonas`,
     * `manual` and `quitados` do not count.
     */
    val reglas: Int
        get() = filtros.puestos + personas.size + sinPersonas.size + temas.size + productoras.size +
            (if (pais.isNotEmpty()) 1 else 0)

    fun aMapa(): Map<String, Any?> {
        val m = linkedMapOf<String, Any?>(
            "id" to id, "nombre" to nombre, "oculta" to oculta,
            "orden" to orden, "asc" to asc
        )
        if (app) m["app"] = true
        saga?.let { m["saga"] = it }
        // For favourites, `que` is always written as "mano", whatever the field holds.
        if (fav) { m["fav"] = true; m["que"] = "mano" }
        // Filters, people, topics, producers, country and removed items are written only for own
        // collections.
        if (propia) {
            m["filtros"] = filtros.aMapa()
            m["que"] = que
            if (personas.isNotEmpty()) m["personas"] = personas.map { it.aMapa() }
            if (sinPersonas.isNotEmpty()) m["sin_personas"] = sinPersonas.map { it.aMapa() }
            if (modoPersonas != "cualquiera") m["modo_personas"] = modoPersonas
            if (temas.isNotEmpty()) m["temas"] = temas.map { it.aMapa() }
            if (productoras.isNotEmpty()) m["productoras"] = productoras.map { it.aMapa() }
            if (pais.isNotEmpty()) m["pais"] = pais
            if (quitados.isNotEmpty()) m["quitados"] = quitados.toList()
        }
        // `tipo`, `manual`, `maximo`, `portada` and the viewing flags are written only for own
        // collections and favourites, so a saga collection drops them.
        if (propia || fav) {
            m["tipo"] = tipo
            if (manual.isNotEmpty()) m["manual"] = manual.toList()
            // A `maximo` of 0 writes no key, and reading it back gives 0 again.
            if (maximo > 0) m["maximo"] = maximo
            if (portada.isNotEmpty()) m["portada"] = portada
            if (ocultarVistos) m["ocultar_vistos"] = true
            if (progreso) m["progreso"] = true
        }
        if (propia) {
            compartida?.let { m["compartida"] = it.aMapa() }
            seguida?.let { m["seguida"] = it.aMapa() }
        }
        return m
    }

    /**
     * Fields that `aMapa` skips come back as defaults, e.g. a saga collection's `manual` list
     * returns empty.
     */
    fun copia(): ColeccionConf = de(aMapa())

    companion object {
        const val FAVORITAS = "favoritas"

        // Solo claves con forma "tipo/id", sin repetir
        private fun claves(v: Any?): List<String> =
            ArrayList(
                ((v as? List<*>) ?: emptyList<Any?>()).map { it.toString() }.filter { it.contains('/') }.distinct()
            )
        // `saga` may be a number or a numeric string. When `orden` or `asc` is missing, a saga
        // collection defaults to "fecha" ascending, and any other collection to "popularidad"
        // descending.
        fun de(m: Map<*, *>): ColeccionConf {
            val saga = (m["saga"] as? Number)?.toInt()
                ?: m["saga"]?.toString()?.toIntOrNull()
            return ColeccionConf(
                id = m["id"].toString(),
                nombre = m["nombre"]?.toString() ?: "",
                app = m["app"] as? Boolean ?: false,
                oculta = m["oculta"] as? Boolean ?: false,
                orden = m["orden"]?.toString() ?: (if (saga != null) "fecha" else "popularidad"),
                asc = m["asc"] as? Boolean ?: (saga != null),
                saga = saga,
                tipo = m["tipo"]?.toString() ?: "ambas",
                filtros = Filtros.de(m["filtros"] as? Map<*, *>)
            ).also {
                // Only "mano" and "todas" are kept; any other value falls back to the default.
                it.que = if (m["que"]?.toString() == "mano") "mano" else "reglas"
                it.personas = Etiqueta.lista(m["personas"])
                it.sinPersonas = Etiqueta.lista(m["sin_personas"])
                it.modoPersonas = if (m["modo_personas"]?.toString() == "todas") "todas" else "cualquiera"
                it.temas = Etiqueta.lista(m["temas"])
                it.productoras = Etiqueta.lista(m["productoras"])
                // The country code is upper-cased, e.g. "es" becomes "ES".
                it.pais = (m["pais"]?.toString() ?: "").uppercase()
                it.manual = claves(m["manual"])
                it.quitados = claves(m["quitados"])
                // Accepts a number or a numeric string, and anything unreadable becomes 0.
                // Negatives are raised to 0, e.g. "-3" gives 0.
                it.maximo = ((m["maximo"] as? Number)?.toInt()
                    ?: m["maximo"]?.toString()?.toIntOrNull() ?: 0).coerceAtLeast(0)
                it.portada = m["portada"]?.toString() ?: ""
                // Only a real boolean true turns these on; the string "true" leaves them false.
                it.ocultarVistos = m["ocultar_vistos"] == true
                it.progreso = m["progreso"] == true
                it.compartida = Compartida.de(m["compartida"])
                it.seguida = Seguida.de(m["seguida"])
            }
        }
    }
}
