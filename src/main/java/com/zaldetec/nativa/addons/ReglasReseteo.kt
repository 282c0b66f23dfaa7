package com.zaldetec.nativa.addons

/**
 * Reglas de "Resetear enlaces" (puras: sin Android ni red).
 *
 * Decide qué olvidar en el código local y en la cuenta al resetear la
 * resolución de un item, y arma el título y el mensaje de aviso.
 */
object ReglasReseteo {

    /** Campo marcado, con su clave y sus huellas. */
    data class Marcado(val clave: String, val huella: String, val huellaAddon: String, val torrent: Boolean)

    /**
     * Plan de reseteo calculado contra un servicio. [olvidarAqui] = claves a
     * quitar del código; [olvidarEnCuenta] = pares (huella, huellaAddon) a
     * borrar de la cuenta; [vivosFuera] = enlaces del servicio (`servicio|...`);
     * [pedirSinCache] = claves que hay que volver a pedir sin caché;
     * [sinPedir] = claves directas o ya servidas, que no se piden.
     */
    data class Plan(
        val olvidarAqui: Set<String>,
        val olvidarEnCuenta: List<Pair<String, String>>,
        val vivosFuera: List<String>,
        val pedirSinCache: List<String>,
        val sinPedir: Set<String>,
    )

    /** Título del item con sus índices (para el aviso); un índice nulo queda vacío. */
    fun titulo(
        tmdbId: String,
        service: String,
        ihatchIdx: Int?,
        resIdx: Int?,
    ): String =
        "$tmdbId/$service/${ihatchIdx ?: ""}/${resIdx ?: ""}"

    /**
     * Mensaje del aviso. Solo menciona los recuperados si hubo alguno; si no,
     * el mensaje estándar.
     */
    fun aviso(recuperados: Int): String {
        // Zero or a negative count gets the standard message.
        if (recuperados > 0) return "Enlaces reseteados: $recuperados recuperados."
        return "Enlaces reseteados."
    }

    /**
     * Cuántas de las [pedidas] (sin repetir) están entre las
     * [borradasEnCuenta].
     */
    fun recuperados(
        borradasEnCuenta: Set<String>,
        pedidas: Collection<String>,
    ): Int {
        // A repeated request counts once: ["a","a","b"] against {"a"} gives 1, not 2.
        val huellas = pedidas.distinct()
        if (huellas.isEmpty()) return 0
        return huellas.count { it in borradasEnCuenta }
    }

    /** Calcula el plan contra un servicio. */
    fun plan(
        service: String,
        /** Marcados del código. */
        base: Collection<Marcado>,
        /** Marcados redescubiertos; solo cuentan los que acepta [yaRedescubiertas]. */
        redescubrimiento: Collection<Marcado>,
        yaRedescubiertas: (Marcado) -> Boolean,
        /** Conteo de código de una huella. */
        huellaCode: (String) -> Int?,
        /** Todos los enlaces de la réplica. */
        enlacesMem: Collection<String>,
        /** Claves del item. */
        claves: Collection<String>,
        keyEsDirecto: (String) -> Boolean,
        claveServida: (String) -> Boolean,
    ): Plan {
        // Base goes first, so when a key appears both in base and among the accepted
        // rediscoveries, distinctBy keeps the base entry and its fingerprints.
        val dedup = (base + redescubrimiento.filter(yaRedescubiertas))
            .distinctBy { it.clave }
        // Las claves directas o ya servidas no se vuelven a pedir.
        val sinPedir = claves.filter { keyEsDirecto(it) || claveServida(it) }.toSet()

        // Aquí (código local) se olvida todo lo marcado.
        val olvidarAqui = dedup.map { it.clave }.toSet()
        // En la cuenta solo se olvidan los marcados que no son torrent y cuya
        // huella tiene conteo 0.
        val olvidarEnCuenta = dedup
            .filter { !it.torrent && huellaCode(it.huella) == 0 }
            .map { it.huella to it.huellaAddon }
            .distinct()
        // Enlaces de la réplica que pertenecen a este servicio.
        val prefixCompartido = "$service|"
        // The prefix includes the "|", so service "hd" matches "hd|x" but not "hdr|x".
        val vivosFuera = enlacesMem.filter { it.startsWith(prefixCompartido) }

        // El resto de claves se pide de nuevo sin caché.
        val pedirSinCache = claves.filter { it !in sinPedir }.distinct()

        // Every key ends up in exactly one of sinPedir or pedirSinCache. A fingerprint whose count
        // is null is not deleted from the account, since only 0 qualifies.
        return Plan(
            olvidarAqui = olvidarAqui,
            olvidarEnCuenta = olvidarEnCuenta,
            vivosFuera = vivosFuera,
            pedirSinCache = pedirSinCache,
            sinPedir = sinPedir,
        )
    }
}
