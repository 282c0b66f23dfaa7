package com.zaldetec.nativa.datos

import org.json.JSONArray
import org.json.JSONObject

/**
 * Registro local de las "cosas" que se quitan de los ficheros sincronizables. Con [alGuardar]
 * cada fichero sincronizable deja registro de qué cosas quitó con cada cambio, con su epoch.
 *
 * Las cosas se nombran por su CLAVE: "progreso|{skin}|{item}" (progreso de un contenido),
 * "guardados|{skin}|{clave}" (un guardado), "ajustes|{clave}" (un ajuste de la cuenta) y
 * "preferencias|{skin}|{clave}" (un ajuste de un perfil).
 */
object Lapidas {

    /** El fichero suelto donde vive el registro: {cosa→epoch}. */
    const val FICHERO = "lapidas"

    /** Un fichero sincronizable acaba de guardarse: registrar qué cosas BORRÓ antes. */
    fun alGuardar(nombre: String, antes: JSONObject, despues: JSONObject) {
        if (nombre == "cuenta" || nombre == "traidos" || nombre == "sincro" || nombre == FICHERO) return // no cuentan
        val clavesAntes = clavesDe(nombre, antes) ?: return // no es un fichero sincronizable
        val clavesDespues = clavesDe(nombre, despues) ?: return
        val borradas = clavesAntes - clavesDespues
        val puestas   = clavesDespues - clavesAntes
        if (borradas.isEmpty() && puestas.isEmpty()) return // ni añadió ni quitó
        // Sin cuenta no se registra nada.
        if (Cuenta.guardada() == null) return
        if (borradas.isNotEmpty()) Log.i("PlayerStream", "Lápidas: ${borradas.size} de $nombre")
        // Keys that disappeared get a mark stamped now, and keys that appeared lose theirs. For
        // example, before {a,b} and after {b,c} marks a and clears c, so anything added back no
        // longer counts as deleted.
        cambiar(unican = borradas, borrar = puestas)
    }

    /** Apunta (unican) o quita (borrar) marcas en el registro. Con hasta, solo quita las
     *  marcas cuyo epoch coincide con el indicado. */
    @Synchronized
    fun cambiar(unican: Collection<String> = emptyList(), borrar: Collection<String> = emptyList(),
                hasta: Map<String, Long>? = null) {
        if (unican.isEmpty() && borrar.isEmpty()) return
        val lap = Datos.leer(FICHERO)
        val antes = lap.toString()
        // Epoch in seconds.
        val ahora = System.currentTimeMillis() / 1000
        unican.forEach { lap.put(it, ahora) }
        borrar.forEach { clave ->
            if (lap.has(clave)) {
                // With hasta, a key it lacks is kept, and a key is only removed while its stored
                // epoch still equals the given one, so a mark stamped again since then survives.
                if (hasta == null || (hasta[clave] ?: return@forEach) == lap.optLong(clave)) lap.remove(clave)
            }
        }
        // Only writes when the register's text actually changed.
        if (lap.toString() != antes) Datos.guardarYa(FICHERO, lap, true)
    }

    /** Las claves de los progresos/guardados/ajustes/preferencias de un fichero, o
     *  null si no es sincronizable. */
    fun clavesDe(nombre: String, con: JSONObject): Set<String>? = when {
        nombre.startsWith("progreso_") -> {
            val skin = nombre.removePrefix("progreso_")
            con.keys().asSequence().map { "progreso|$skin|$it" }.toSet()
        }
        nombre.startsWith("biblioteca_") -> {
            val skin = nombre.removePrefix("biblioteca_")
            val guardados = con.optJSONArray("guardados") ?: JSONArray()
            (0 until guardados.length()).mapNotNull { guardados.optJSONObject(it)?.optString("clave")?.takeIf { c -> c.isNotEmpty() } }
                .map { "guardados|$skin|$it" }.toSet()
        }
        nombre.startsWith("ajustes_") -> {
            val skin = nombre.removePrefix("ajustes_")
            con.keys().asSequence()
                .filter { it in Sincro.DE_PERFIL }.map { "preferencias|$skin|$it" }.toSet()
        }
        // Los ajustes de la cuenta, salvo addons_cifrados, que no se registra.
        nombre == "comunes" -> con.keys().asSequence()
            .filter { it in Sincro.DE_LA_CUENTA && it != "addons_cifrados" }.map { "ajustes|$it" }.toSet()
        else -> null
    }

    /** Las marcas (cosa → epoch) con epoch positivo. */
    fun leer(): Map<String, Long> {
        val lap = Datos.leer(FICHERO)
        return lap.keys().asSequence()
            .associateWith { lap.optLong(it) }.filter { it.value > 0 }
    }
}
