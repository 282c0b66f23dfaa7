package com.zaldetec.nativa.addons

import org.json.JSONObject

/**
 * Reconoce los addons que son gestores de otros addons y los marca para que
 * se usen sus filtros y su orden.
 */
object Gestores {

    /** Ids exactos de gestores conocidos. */
    val IDS = listOf("com.aiostreams.viren070")

    /** Prefijos de id que marcan un gestor si les sigue algo más. */
    val PREFIJOS = listOf("com.aiostreams.viren070.", "st:wrap::")

    /** Si el id del manifiesto es el de un gestor. */
    fun esPorManifiesto(manifiesto: org.json.JSONObject?): Boolean =
        manifiesto != null && esPorId(manifiesto.optString("id"))

    /**
     * Null or blank ids are never a manager. Matching ignores case and surrounding spaces. A
     * prefix alone is not enough: "st:wrap::" is false, "st:wrap::x" is true.
     */
    fun esPorId(id: String?): Boolean {
        val limpio = id?.trim()?.lowercase() ?: ""
        if (limpio.isEmpty()) return false
        if (limpio in IDS) return true
        return PREFIJOS.any { limpio.startsWith(it) && limpio.length > it.length }
    }

    /**
     * Aplica el marcado de gestor guardado en la cuenta, si lo hay; si no,
     * devuelve el puesto tal cual.
     */
    fun deLaCuenta(puesto: AddonPuesto, manifiesto: org.json.JSONObject?): AddonPuesto {
        // Without a manifest, or without gestor_auto set to true, the entry comes back unchanged.
        val dicho = manifiesto != null && deLaCuentaSi(manifiesto, "gestor_auto")
        if (!dicho) return puesto
        return puesto.copy(
            gestorAuto = true,
            sinFiltros = deLaCuentaSi(manifiesto!!, "sin_filtros"),
            sinOrden = deLaCuentaSi(manifiesto, "sin_orden")
        )
    }

    /**
     * A missing key gives false. Only Boolean true or the exact text "true" counts, so "True" and
     * 1 give false.
     */
    private fun deLaCuentaSi(manifiesto: org.json.JSONObject, llave: String): Boolean {
        val valor = manifiesto.opt(llave)
        return valor == true || valor?.toString() == "true"
    }

    /** Si algún stream trae en sus datos un origen para este addon. */
    fun esPorEnlaces(streams: List<JSONObject>, idAddon: String): Boolean =
        streams.isNotEmpty()
            && streams.any { Enlaces.origenDe(it.opt("streamData"), idAddon).isNotEmpty() }

    fun aviso(sitio: String): String {
        // A blank site name falls back to "Addon".
        val quien = sitio.ifBlank { "Addon" }
        return "$quien: es un gestor de addons, se usan sus filtros y su orden."
    }

    /**
     * Marca el puesto como gestor. El Boolean dice si cambian sus filtros o su
     * orden; null si ya estaba marcado.
     */
    fun alDetectar(puesto: AddonPuesto): Pair<AddonPuesto, Boolean>? {
        // An entry already marked gives null, so callers neither save nor warn again.
        if (puesto.gestorAuto) return null
        // False only when both flags were already set.
        val cambia = !puesto.sinFiltros || !puesto.sinOrden
        return puesto.copy(sinFiltros = true, sinOrden = true, gestorAuto = true) to cambia
    }

    /**
     * Only the first entry with this url is changed, in a copy. Null if the url is absent or
     * already marked.
     */
    fun enLista(lista: List<AddonPuesto>, url: String): Pair<List<AddonPuesto>, Boolean>? {
        val i = lista.indexOfFirst { it.url == url }
        if (i < 0) return null
        val nuevo = alDetectar(lista[i]) ?: return null
        val copia = ArrayList(lista)
        copia[i] = nuevo.first
        return copia to nuevo.second
    }
}
