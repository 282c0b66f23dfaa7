package com.zaldetec.nativa.datos

import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONObject

/**
 * Hora por id de cada sección que la lleva, guardada en un fichero aparte
 * ("horas"). Cada sección guarda un mapa del id a su hora; las reglas de
 * qué hora toca a cada id están en ReglasHoras.
 */
object Horas {
    const val FICHERO = "horas"

    /** Campos de un perfil que entran en su clave de cotejo. */
    private val DEL_PERFIL = listOf(
        "nombre", "avatar", "orden", "infantil", "edad",
        "pin_entrar", "pin_ajustes", "avatar_propio", "avatares_creados",
    )

    fun leer(): JSONObject = Datos.leer(FICHERO)

    /** JSON canónico para comparar por contenido: las claves de un objeto
     * van ordenadas y un número entero se escribe sin decimales aunque
     * org.json lo dé como doble. */
    private fun canon(valor: Any?): String = when {
        valor == null || valor == JSONObject.NULL -> "null"
        // Sorted keys make {"b":1,"a":2} and {"a":2,"b":1} produce the same string.
        valor is JSONObject -> valor.keys().asSequence().sorted()
            .joinToString(",", "{", "}") { "$it:${canon(valor.opt(it))}" }
        valor is JSONArray ->
            (0 until valor.length()).joinToString(",", "[", "]") { canon(valor.opt(it)) }
        valor is Number -> {
            val d = valor.toDouble()
            // Only finite whole values lose their decimals: 3.0 gives "3", 2.5 stays "2.5", and
            // NaN fails the test and stays "NaN".
            if (d == Math.floor(d) && !d.isInfinite()) d.toLong().toString() else d.toString()
        }
        else -> valor.toString()
    }

    /** Esta sección guarda una hora por id. */
    fun conHoras(seccion: String): Boolean =
        seccion == "comunes" || seccion == "addons" || seccion == "perfiles"
            || seccion.startsWith("ajustes_")

    /** El mapa id→hora de esta sección en el fichero. Solo horas positivas. */
    private fun deFichero(json: JSONObject, seccion: String): Map<String, Long> {
        // optLong gives 0 for non-numeric values, which the positive filter then drops.
        val sub = json.optJSONObject(seccion) ?: return emptyMap()
        return sub.keys().asSequence()
            .associateWith { sub.optLong(it) }
            .filterValues { it > 0 }
    }

    /** Lee, deja tocar el mapa y guarda SOLO si de verdad cambia algo. Un
     * mapa vacío quita la sección del fichero. */
    @Synchronized
    private fun poner(seccion: String, tocar: (Map<String, Long>) -> Map<String, Long>) {
        val json = leer()
        val viejas = deFichero(json, seccion)
        val nuevas = tocar(viejas)
        // Map equality compares content, so an unchanged map causes no write.
        if (nuevas == viejas) return
        if (nuevas.isEmpty()) json.remove(seccion)
        else json.put(seccion, JSONObject().also { o -> nuevas.forEach { (id, hora) -> o.put(id, hora) } })
        Datos.guardarYa(FICHERO, json, true)
    }

    /** La hora guardada para ese id, o null si no hay ninguna positiva. */
    fun de(json: JSONObject, seccion: String, id: String): Long? =
        json.optJSONObject(seccion)?.optLong(id)?.takeIf { it > 0 }

    /** Al llegar datos: si la sección ya tiene horas, aplica las reglas de
     * llegada a los ids cuyo contenido cambió. */
    fun alLlegar(seccion: String, antes: JSONObject, despues: JSONObject) {
        if (!conHoras(seccion)) return
        // A section without saved hours has nothing to adjust on arrival.
        if (!leer().has(seccion)) return
        val nuevas = ReglasHoras.cambiadas(porClave(seccion, antes), porClave(seccion, despues))
        if (nuevas.isEmpty()) return
        poner(seccion) { ReglasHoras.alLlegar(it, nuevas) }
    }

    /** Asienta la hora de un id. */
    fun ponerHora(seccion: String, id: String, hora: Long) {
        // Non-positive hours are ignored, since deFichero would discard them anyway.
        if (!conHoras(seccion) || hora <= 0) return
        poner(seccion) { it + (id to hora) }
    }

    /**
     * Locks the same object as poner, so a removal never interleaves with another
     * read-modify-write of the file.
     */
    @Synchronized
    fun olvidar(seccion: String) {
        if (!conHoras(seccion)) return
        val json = leer()
        if (!json.has(seccion)) return
        json.remove(seccion)
        Datos.guardarYa(FICHERO, json, true)
    }

    /** El mapa del id a su CLAVE de cotejo. Para perfiles la clave junta los
     * campos de DEL_PERFIL ("-" si falta); el resto, el contenido canónico. */
    private fun porClave(seccion: String, json: JSONObject): Map<String, String> {
        if (seccion == "perfiles") {
            val arr = json.optJSONArray("perfiles") ?: JSONArray()
            return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .associate { o ->
                    val id = o.optString("id")
                    // A missing field becomes "-" and an explicit null becomes "null", so the two
                    // never compare equal.
                    val clave = DEL_PERFIL.joinToString("|") { k ->
                        if (o.has(k)) canon(o.opt(k)) else "-"
                    }
                    // If two profiles share an id, the later one replaces the earlier.
                    id to clave
                }
        }
        return json.keys().asSequence().associateWith { canon(json.opt(it)) }
    }

    /** Tras guardar: aplica las reglas de guardado a los ids cuyo contenido
     * cambió, con la hora actual en segundos. */
    fun alGuardar(seccion: String, antes: JSONObject, despues: JSONObject) {
        if (!conHoras(seccion)) return
        val vistas = ReglasHoras.cambiadas(porClave(seccion, antes), porClave(seccion, despues))
        // En perfiles se consumen los llegados pendientes.
        val vuelo: Set<String> =
            if (seccion == "perfiles" && llegados.isNotEmpty()) {
                // Only the snapshot is removed, so ids added between the copy and the removal stay
                // for the next save. They are consumed even when no id changed.
                llegados.toSet().also { llegados.removeAll(it) }
            } else {
                emptySet()
            }
        if (vistas.isEmpty()) return
        // Milliseconds become whole seconds: 1700000000123 gives 1700000000.
        poner(seccion) { ReglasHoras.alGuardar(it, vistas, vuelo, System.currentTimeMillis() / 1000) }
    }

    /** Ids pendientes que alGuardar consume al guardar perfiles. */
    val llegados: MutableSet<String> = ConcurrentHashMap.newKeySet()

}
