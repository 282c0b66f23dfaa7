package com.zaldetec.nativa.tv

import java.util.Locale

/**
 * Reglas puras sobre las fuentes de la tele de cada perfil: la huella de una
 * fuente, la migración de listas y el respaldo de un perfil.
 *
 * Todo puro: listas y mapas entran, banderas y mapas salen.
 */
internal object TvDePerfil {

    /** Las claves de ajustes de la tele que van con el perfil. */
    val CLAVES = listOf("tv_fuentes", "tv_orden", "tv_apagadas", "tv_guia_de")

    /** Respaldo de un perfil: sus fuentes y el resto de sus ajustes. */
    data class Respaldo(val perfil: String, val fuentes: List<Map<*, *>>,
                        val otros: Map<String, Any?> = emptyMap())

    /** El id de una fuente; "" si no tiene. */
    private fun id(fuente: Map<*, *>): String = fuente["id"]?.toString() ?: ""

    /** Sin perfil, `ida` tal cual. Con perfil, `ida` si `estaEnPerfil` la
     *  acepta; si no, lo que devuelva `fuentes`. */
    fun aSubir(azar: Any?, ida: String?, perfil: String?,
               fuentes: (String, Any?) -> String?,
               yDe: (String, String) -> Any?,
               estaEnPerfil: (Any?, Any?) -> Boolean): String? = when {
        // Without a profile the incoming id is returned unchecked.
        perfil == null -> ida
        // A null id skips the profile check and falls through to `fuentes`.
        ida != null && estaEnPerfil(yDe(perfil, ida), azar) -> ida
        else -> fuentes(perfil, azar)
    }

    /** Aplica `leer` solo si el valor recibido es texto y hay perfil. */
    fun alLlegar(valor: Any?, perfil: String?, leer: (String, String) -> Any?): Any? =
        if (valor is String && perfil != null) leer(perfil, valor) else null

    /** La huella de una fuente: tipo + dirección + usuario. Nula para los
     *  ficheros y para las fuentes sin dirección. */
    fun huella(fuente: Map<*, *>): String? {
        val t = fuente["tipo"]?.toString() ?: return null
        // The file flag counts whether stored as a Boolean or as the text "true".
        if (fuente["fichero"] == true || fuente["fichero"]?.toString() == "true") return null
        // sin "url" se mira "servidor"
        val url = fuente["url"]?.toString() ?: ""
        val dir = url.ifEmpty { fuente["servidor"]?.toString() ?: "" }
            .trim().trimEnd('/').lowercase(Locale.ROOT)
        if (dir.isEmpty()) return null
        return "$t|$dir|${(fuente["usuario"]?.toString() ?: "").trim()}"
    }

    /** El id de la primera de `ajenas` con la misma huella que `suya`. Nulo si
     *  no hay huella, no hay coincidencia o la coincidente no tiene id. */
    fun idCompartido(suya: Map<*, *>, ajenas: List<Map<*, *>>): String? =
        huella(suya)?.let { h ->
            val id = ajenas.firstOrNull { huella(it) == h }?.let(::id).orEmpty()
            // A match whose id is empty counts as no match.
            if (id.isEmpty()) null else id
        }

    /** `true` si todas las fuentes de `ajenas` que no son addons ya están, por
     *  id, en `mias` (o si no hay ninguna). */
    fun migracionHecha(ajenas: List<Map<*, *>>, mias: List<Map<*, *>>): Boolean {
        val ids = mias.map(::id).toSet()
        // Addons never block migration. A non-addon without an id counts as present only if some
        // source in `mias` also lacks one.
        val tds = ajenas.filter { it["tipo"]?.toString() != "addon" }
        return tds.isEmpty() || tds.all { id(it) in ids }
    }

    /** `migradas` más las de `ajenas` con id, que no son addons y cuyo id aún
     *  no está. */
    fun migrar(migradas: List<Map<*, *>>, ajenas: List<Map<*, *>>): List<Map<*, *>> {
        val yaIds = migradas.mapTo(mutableSetOf(), ::id)
        // `add` is false for an id already seen, so duplicates inside `ajenas` enter once, first
        // one wins. Order is kept and new ones go last.
        return migradas + ajenas.filter { id(it).isNotEmpty() && it["tipo"]?.toString() != "addon" && yaIds.add(id(it)) }
    }

    /** Las fuentes de `fuentes` completadas con las del respaldo, si el
     *  respaldo es de `perfil` y aporta alguna. Nulo si no hay nada que añadir. */
    fun recuperar(respaldo: Respaldo?, perfil: String, fuentes: List<Map<*, *>>): List<Map<*, *>>? {
        if (respaldo != null && respaldo.perfil == perfil) {
            val juntas = migrar(fuentes, respaldo.fuentes)
            // An unchanged size means the backup added nothing.
            if (juntas.size != fuentes.size) return juntas
        }
        return null
    }

    /** El respaldo al día: conserva el perfil del previo si sigue en
     *  `perfiles`, añade las fuentes nuevas y junta los ajustes no nulos con
     *  los del previo (que mandan). Nulo si no hay previo ni fuentes. */
    fun respaldar(previo: Respaldo?, fuentes: List<Map<*, *>>, ajustes: Map<String, Any?>,
                  perfil: String, perfiles: Set<String>): Respaldo? {
        if (previo == null && fuentes.isEmpty()) return null
        // If the previous owner is no longer a profile, the backup passes to `perfil`.
        val dueno = previo?.perfil?.takeIf { it in perfiles } ?: perfil
        val todas = migrar(previo?.fuentes.orEmpty(), fuentes)
        // On the right of `+`, the previous values override. Example: {a=1, b=null} plus previous
        // {a=2} gives {a=2}.
        val otros = ajustes.filterValues { it != null } + (previo?.otros ?: emptyMap())
        return Respaldo(dueno, todas, otros)
    }

    /** Los ids que no son de ninguna de `fuentes` ni empiezan por "addon_". */
    fun sinDueno(ids: Collection<String>, fuentes: List<Map<*, *>>): Set<String> {
        val suyos = fuentes.map(::id).toSet()
        return ids.filter { it !in suyos && !it.startsWith("addon_") }.toSet()
    }

    /** El respaldo sin la fuente `fuente` ni las que vienen de su lista. */
    fun sinFuente(r: Respaldo, fuente: String): Respaldo =
        r.copy(fuentes = r.fuentes.filter {
            // Sources whose "de_lista" equals the removed id go with it.
            id(it) != fuente && it["de_lista"]?.toString() != fuente })
}
