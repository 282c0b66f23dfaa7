package com.zaldetec.nativa.datos

import org.json.JSONObject

/**
 * Reglas para unir lo que se trae de la nube con lo de este dispositivo:
 * quitados, pausas y vistos.
 */
object ReglasTraer {

    /**
     * Si se guarda esta pausa: más nueva que la anterior, con la barra
     * entre 1 y 95, y sin nada subido ni saltado después.
     */
    fun ponerPausa(prev: JSONObject?, barra: Double, now: Long, sube: Long, salta: Long = 0): Boolean =
        (prev?.optLong("cuando") ?: 0L) < now &&
            !(barra < 1.0) && !(barra >= 95.0) && sube < now && salta < now

    /**
     * Vuelve a poner en obj lo quitado aquí dentro de la ventana, si es más
     * nuevo que lo que ya tiene. Devuelve si escribió algo.
     */
    fun juntarQuitados(obj: JSONObject, quitados: Map<String, Long>, now: Long, ventana: Long): Boolean {
        var escrito = false
        // An age of exactly ventana is out of the window. Zero or negative times are ignored.
        for ((k, cuando) in quitados) if (cuando > 0 && now - cuando < ventana) {
            if (obj.optLong(k) < cuando) {
                obj.put(k, cuando)
                escrito = true
            }
        }
        return escrito
    }

    /**
     * Olvida los quitados fuera de la ventana, salvo que falte lo de alguno
     * o alguno aún tenga la clave con un cuando no posterior al quitado.
     * Devuelve si quitó algo.
     */
    fun limpiarQuitados(
        obj: JSONObject,
        now: Long,
        ventana: Long,
        tienen: Map<String, Map<String, Long>?>,
    ): Boolean {
        // One unknown holder (null) keeps every old entry.
        val todosSabidos = tienen.values.all { it != null }
        var quitado = false
        // The keys are copied first, because removing entries while iterating keys() is not
        // allowed.
        for (k in obj.keys().asSequence().toList()) {
            val cuando = obj.optLong(k)
            if (now - cuando < ventana) continue
            // With no holders, age alone decides.
            if (tienen.isNotEmpty()) {
                if (!todosSabidos) continue
                // A holder missing the key counts as Long.MAX_VALUE, so it never blocks removal.
                if (tienen.values.any { (it?.get(k) ?: Long.MAX_VALUE) <= cuando }) continue
            }
            obj.remove(k)
            quitado = true
        }
        return quitado
    }

    /** Lo que se tiene de cada clave: el menor entre lo propio y lo remoto. */
    fun loQueTiene(propio: Map<String, Long>, remoto: Map<String, Pair<*, Long>>): Map<String, Long> {
        val out = HashMap(propio)
        for ((key, value) in remoto) {
            // Keeps the smaller time, for example own 50 and remote 30 gives 30.
            out[key] = minOf(out[key] ?: Long.MAX_VALUE, value.second)
        }
        return out
    }

    /**
     * Si se marca visto: cap anterior a now y sin un visto previo ni un
     * cuando igual o posterior.
     */
    fun ponerVisto(prev: JSONObject?, now: Long, cap: Long): Boolean =
        cap < now && (prev == null || (!prev.optBoolean("visto") && prev.optLong("cuando") < now))
}
