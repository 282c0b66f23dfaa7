package com.zaldetec.nativa.datos

object Decidir {
    /** Tablas cuyas claves empiezan por el pid del perfil. */
    val POR_PERFIL = setOf("progreso", "guardados", "preferencias")

    /**
     * Per-profile keys look like "p1|abc", so "p1|abc" gives "p1". A key with no '|' is returned
     * whole. An empty result means the key belongs to the whole account, so the pid checks below
     * do not apply.
     */
    fun pidDe(tabla: String, clave: String): String = when (tabla) {
        "perfiles" -> clave // la clave del mapa ES el pid
        in POR_PERFIL -> clave.substringBefore('|') // <pid>|...
        else -> "" // de toda la cuenta
    }

    /** Resultado de [faltan]. */
    class Faltan(
        val borrar: List<Pair<String, Long>>, // (clave, cuándo) de la nube a dar por borradas
        val recuperar: List<String>,          // claves de la nube a recuperar
        val deLapida: Map<String, Long>,      // lápidas aplicadas ("tabla|clave" -> cuándo)
    )

    /**
     * Reparte las claves vivas en la nube de una tabla entre las que hay que borrar y las
     * que hay que recuperar.
     */
    fun faltan(
        tabla: String,
        vivosNube: Collection<String>,
        cambiadosNube: Set<String>,
        lapidas: Map<String, Long>,
        guardados: Set<String>,
        activos: Set<String>,
        progresoLocal: Set<String>,
        caducado: (String, String) -> Boolean, // tabla, clave
        vela: Long, // cuándo, para lo que se borra por pid guardado
    ): Faltan {
        val borrar = mutableListOf<Pair<String, Long>>()
        val recuperar = mutableListOf<String>()
        val tumbas = HashMap<String, Long>()
        for (k in vivosNube) {
            // Check order matters. Local edits win first, then local progress, then saved pids.
            // Saved pids are deleted at vela, not at a tombstone time.
            if (k in cambiadosNube) continue // con cambios propios: no se toca
            val pid = pidDe(tabla, k)
            if (pid.isNotEmpty() && pid in progresoLocal) continue
            if (pid.isNotEmpty() && pid in guardados) {
                borrar += k to vela
                continue
            }
            // Only keys of active profiles are considered. The "perfiles" table is not filtered
            // here.
            if (tabla in POR_PERFIL && pid !in activos) continue
            if (caducado(tabla, k)) continue
            val ts = lapidas["$tabla|$k"]
            // A tombstone both deletes the key and is reported in deLapida. Without one, the key
            // is recovered.
            if (ts != null) { borrar += k to ts; tumbas["$tabla|$k"] = ts } else recuperar += k
        }
        return Faltan(borrar, recuperar, tumbas)
    }

    /**
     * Lo pendiente ("tabla|clave") de las tablas que la nube informa, que no está en
     * [guardados], no ha caducado y no aparece ni en [presentes] ni en [porches].
     */
    fun sinCopia(
        pendientes: Map<String, Long>,
        presentes: Map<String, Set<String>>,
        porches: Map<String, Set<String>>,
        guardados: Set<String>,
        caducado: (String, String) -> Boolean, // tabla, clave
    ): Map<String, Long> = pendientes.filter { (anillo, _) ->
        val tabla = anillo.substringBefore('|'); val k = anillo.substringAfter('|', anillo)
        // Only tables that the cloud reports are considered. A missing porches entry counts as
        // empty. "x" with no '|' splits into table "x" and key "x".
        tabla in presentes && anillo !in guardados && !caducado(tabla, k) &&
            k !in presentes.getValue(tabla) && k !in (porches[tabla] ?: emptySet())
    }

    /** Claves enviadas ("tabla|clave") que la nube sí tiene en su tabla y no han caducado. */
    fun vuelven(enviados: Map<String, Long>, guardados: Map<String, Set<String>>, caducado: (String, String) -> Boolean): List<String> =
        enviados.keys.filter {
            // Same split as sinCopia. Tables missing from guardados never come back.
            val tabla = it.substringBefore('|'); val k = it.substringAfter('|', it)
            tabla in guardados && !caducado(tabla, k) && k in guardados.getValue(tabla)
        }
}
