package com.zaldetec.nativa.datos

import org.json.JSONObject

/**
 * Reglas de la llave de la cuenta: qué claves se traen al entrar, cuáles
 * esperan en PENDIENTES hasta que haya llave con que cifrarlas y de qué
 * usuario es cada una.
 */
object ReglasLlave {
    /**
     * Clave del almacén de las claves guardadas solo en este dispositivo,
     * a la espera de una llave con que cifrarlas.
     */
    const val PENDIENTES: String = "llave_pendientes"

    /** Texto que puede llegar en lugar de una llave; vale como sin llave. */
    const val LLAVE_NULA: String = "null"

    const val NO_APRUEBA_SIN_LLAVE: String =
        "Este dispositivo no tiene la llave de tu cuenta: entra con tu contraseña en él, " +
            "o aprueba el código desde otro."

    const val NO_SE_ABRE_CLAVE: String =
        "Una clave de tu cuenta no se puede abrir en este dispositivo. " +
            "No se ha borrado nada; si falta, vuelve a ponerla."

    /** Claves con camino propio: no se traen del servidor al entrar. */
    val CON_CAMINO_PROPIO: Set<String> = setOf("addons_cifrados", "tv_fuentes", "dropbox_accesos")

    /**
     * Aviso para una cuenta sin llave en este dispositivo. null si hay
     * llave o no hay cuenta.
     */
    fun aviso(conCuenta: Boolean, llave: String?): String? =
        if (conCuenta && llave.isNullOrEmpty()) AVISO_SIN_LLAVE else null

    const val AVISO_SIN_LLAVE: String =
        "Este dispositivo no tiene la llave de tu cuenta: tus claves " +
            "(TMDB, debrid…) no viajan entre dispositivos."

    /**
     * Línea bajo el campo de una clave cuando se va a guardar solo aquí;
     * null si no.
     */
    fun lineaBajoClave(conCuenta: Boolean, llave: String?): String? =
        if (conCuenta && llave.isNullOrEmpty()) SOLO_AQUI_HASTA_ENTRAR else null

    const val SOLO_AQUI_HASTA_ENTRAR: String =
        "Se guarda solo en este dispositivo hasta que entres con tu contraseña."

    /** Solo un dispositivo con la llave puede aprobar un código. */
    fun puedeAprobar(llave: String?): Boolean = !llave.isNullOrEmpty()

    /** La llave que trae un JSON; null si falta, está vacía o es LLAVE_NULA. */
    fun llaveDe(json: JSONObject?): String? {
        // isNull covers both a missing key and a JSON null, so optString never turns a JSON null
        // into text here.
        val llave = json?.takeIf { !it.isNull("llave") }?.optString("llave") ?: return null
        // A literal "null" string is also treated as no key.
        return if (llave.isEmpty() || llave == LLAVE_NULA) null else llave
    }

    /** Guardar sin llave (o sin cuenta) va a PENDIENTES, no al servidor. */
    fun pendienteAlGuardar(conCuenta: Boolean, llave: String?): Boolean =
        !conCuenta || llave.isNullOrEmpty()

    /** Un pendiente sin usuario, o mirado sin usuario, vale para
     *  cualquiera; si no, solo para el suyo. */
    fun esDe(pendiente: Pendiente, usuario: String?): Boolean =
        pendiente.usuario == null || usuario == null || pendiente.usuario == usuario

    /** Rellena con lo remoto lo que lo local tiene vacío.
     *  null si no hay nada que escribir; si no, lo remoto o el mapa unido. */
    fun rescatar(local: Any?, remoto: Any?): Any? {
        // "Having a value" is whatever ReglasTraslado.conValor accepts. With no remote value there
        // is nothing to write.
        if (!ReglasTraslado.conValor(remoto)) return null
        if (!ReglasTraslado.conValor(local)) return remoto
        // Only two maps are merged key by key. Any other pairing where local already has a value
        // returns null, and local stays as it is.
        if (local is Map<*, *> && remoto is Map<*, *>) {
            val merged = LinkedHashMap<String, Any?>()
            // Keys are stringified so that remote keys match local ones whatever their runtime
            // type.
            local.forEach { (k, v) -> merged[k.toString()] = v }
            var anadido = 0
            remoto.forEach { (k, v) ->
                if (!ReglasTraslado.conValor(merged[k.toString()]) && ReglasTraslado.conValor(v)) {
                    merged[k.toString()] = v
                    anadido++
                }
            }
            // A merge that added nothing returns null, so callers never rewrite an identical map.
            if (anadido > 0) return merged
        }
        return null
    }

    /** Reparte los pendientes de este usuario: los que suben y los que ya
     *  no son más nuevos que lo subido. */
    fun pendientesQueSuben(
        pendientes: Map<String, Pendiente>,
        subidos: Map<String, Long>,
        usuario: String? = null,
    ): Pair<List<String>, List<String>> {
        val suben = ArrayList<String>()
        val stale = ArrayList<String>()
        pendientes.forEach { (k, p) ->
            if (!esDe(p, usuario)) return@forEach
            val s = subidos[k]
            // An upload with the same timestamp counts as already done, so the entry is stale. A
            // key never uploaded always goes up.
            if (s != null && p.cuando <= s) stale.add(k) else suben.add(k)
        }
        return suben to stale
    }

    /** Claves que se pueden rescatar: todas menos add-ons cifrados,
     *  fuentes de TV y el PIN parental. */
    fun seRescata(key: String): Boolean =
        key != "addons_cifrados" && key != "tv_fuentes" && key != "pin_parental"

    /** Qué claves se traen del servidor al entrar. */
    fun seTraeAlEntrar(key: String): Boolean = key !in CON_CAMINO_PROPIO

    /** PENDIENTES en JSON, tal como los lee pendientesDe. */
    fun aJsonPendientes(map: Map<String, Pendiente>): JSONObject =
        JSONObject().apply {
            // A missing user is written as JSON null, so pendientesDe reads it back as null (any
            // user).
            map.forEach { (k, p) ->
                put(k, JSONObject().put("valor", aJson(p.valor)).put("cuando", p.cuando)
                    .put("usuario", p.usuario ?: JSONObject.NULL))
            }
        }

    /** Un valor cifrado ("c1:") que, habiendo llave, no se pudo abrir. */
    fun noSeAbre(llave: String?, valor: Any?, extra: Any?): Boolean =
        !llave.isNullOrEmpty() && valor is String && valor.startsWith("c1:") &&
            (extra == null || extra == JSONObject.NULL)

    /** Clave guardada sin llave: su valor, cuándo se guardó y de qué usuario es. */
    data class Pendiente(val valor: Any?, val cuando: Long, val usuario: String?)

    /** Lee PENDIENTES: solo claves permitidas y con un cuando válido (> 0).
     *  El usuario solo cuenta si es una cadena no vacía. */
    fun pendientesDe(json: JSONObject?, permitidos: Set<String>): Map<String, Pendiente> {
        val out = LinkedHashMap<String, Pendiente>()
        if (json == null) return out
        for (key in json.keys()) {
            // Entries that are not JSON objects are skipped before the allow-list check.
            val p = json.optJSONObject(key) ?: continue
            if (key !in permitidos) continue
            val cuando = p.optDouble("cuando", 0.0)
            // NaN, zero and negative times are dropped. toLong truncates any fraction, for example
            // 1500.9 becomes 1500.
            if (cuando.isNaN() || cuando <= 0) continue
            out[key] = Pendiente(
                aKotlin(p.opt("valor")), cuando.toLong(),
                p.optString("usuario").takeIf { it.isNotEmpty() }
                    .takeIf { p.opt("usuario") is String },
            )
        }
        return out
    }
}
