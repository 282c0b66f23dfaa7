package com.zaldetec.nativa.datos

/**
 * Lo decisivo de un traslado (qué entra si la cuenta ya trae datos, qué viaja
 * por partes y cuándo), sin Android por medio.
 */

/**
 * Reglas de un traslado: qué partes viajan y a qué parte va cada clave. Las
 * claves se reparten por una regla según su nombre, no a mano.
 */
object ReglasTraslado {

    /** Qué supone entrar con una cuenta: una nueva, volver a la copia guardada o la misma. */
    enum class AlEntrar { NUEVA, VOLVER, MISMA }

    /** Claves comunes que van con los addons; las demás comunes van a ajustes, salvo tv_fuentes (tv). */
    val ADDONS_COMUNES = setOf(
        "bot", "otros_bots", "telegram_bots",
        "codigos_bot", "bots_especiales", "marcas_bot", "bots_fuera_de_la_comun",
        "dropbox_accesos"
    )

    /** Lo que va dentro de cada perfil y toca a los addons. */
    val ADDONS_DE_PERFIL = setOf(
        "addons_app", "addons_perfil",
        "bots_sin_filtros", "bots_sin_orden",
        "local_sin_filtros", "local_sin_orden", "local_activo",
        "app_sin_filtros", "app_sin_orden",
        "addons_orden"
    )

    /** Nombres de las partes de un traslado. */
    const val PERFILES = "perfiles"
    const val PROGRESO = "progreso"
    const val GUARDADO = "guardado"
    const val ADDONS = "addons"
    const val TV = "tv"
    const val AJUSTES = "ajustes"

    /** La marca "cuando" de una pieza; 0 si no la trae. */
    fun cuando(o: Any?): Long = (o as? Map<*, *>)?.get("cuando")?.let { (it as? Number)?.toLong() } ?: 0L

    /** Parte a la que va una clave de perfil; null si no es una de las claves conocidas. */
    fun parteDePerfil(clave: String, claves: Set<String>): String? = when {
        clave !in claves -> null
        // The "tv_" prefix is checked before the addons set.
        clave.startsWith("tv_") -> TV
        clave in ADDONS_DE_PERFIL -> ADDONS
        else -> AJUSTES
    }

    /** Parte a la que va una clave común; null si no es una de las claves conocidas. */
    fun parteDeComun(clave: String, claves: Set<String>): String? = when {
        clave !in claves -> null
        clave == "tv_fuentes" -> TV
        clave in ADDONS_COMUNES -> ADDONS
        else -> AJUSTES
    }

    /** Si el perfil se ha tocado: nombre fuera de los de serie, con avatar o protegido. */
    fun personalizado(perfil: Map<String, Any?>, nombres: Set<String>): Boolean {
        val nombre = perfil["nombre"]?.toString()?.trim().orEmpty()
        val intacto = nombre in nombres && perfil["avatar"] == null
            && perfil["avatar_propio"] == null && !conValor(perfil["avatares_creados"])
        // Only a Boolean true counts as protected.
        val protegido = perfil["infantil"] == true || perfil["pin_entrar"] == true
            || perfil["pin_ajustes"] == true
        return !intacto || protegido
    }

    /** Las partes en las que hay algo que llevarse, en el orden de ORDEN. */
    fun partesConAlgo(
        aqui: LoDeAqui,
        nombres: Set<String>,
        clavesComunes: Set<String>,
        clavesPerfil: Set<String>
    ): List<String> {
        val hay = HashSet<String>()
        // A single profile only counts if it has been customised.
        if (aqui.perfiles.size > 1) hay.add(PERFILES)
        else if (aqui.perfiles.any { personalizado(it, nombres) }) hay.add(PERFILES)
        if (aqui.progreso.values.any { it.isNotEmpty() }) hay.add(PROGRESO)
        if (aqui.guardados.values.any { it.isNotEmpty() }) hay.add(GUARDADO)
        if (aqui.addons.isNotEmpty()) hay.add(ADDONS)
        aqui.comunes.forEach { (k, v) -> if (conValor(v)) parteDeComun(k, clavesComunes)?.let(hay::add) }
        aqui.ajustes.values.forEach { perfil ->
            perfil.forEach { (k, v) -> if (conValor(v)) parteDePerfil(k, clavesPerfil)?.let(hay::add) }
        }
        // The result follows ORDEN, not the set's order.
        return ORDEN.filter { it in hay }
    }

    /** Si un valor cuenta como dato: no nulo, no vacío, no en blanco y no false. */
    fun conValor(v: Any?): Boolean = when (v) {
        // Any other value counts as data, including the number 0.
        null -> false
        is String -> v.isNotBlank()
        is Boolean -> v
        is Collection<*> -> v.isNotEmpty()
        is Map<*, *> -> v.isNotEmpty()
        else -> true
    }

    /** Orden en que se presentan las partes. */
    val ORDEN = listOf(PERFILES, PROGRESO, GUARDADO, ADDONS, TV, AJUSTES)

    val ROTULOS = mapOf(
        PERFILES to "Perfiles (nombres y avatares)",
        PROGRESO to "Seguir viendo y lo visto",
        GUARDADO to "Lo guardado en la biblioteca",
        ADDONS to "Addons y bots de Telegram",
        TV to "TV en directo (listas y favoritos)",
        AJUSTES to "Ajustes y claves (debrid, TMDB…)"
    )

    /** Qué supone entrar con la cuenta srv/usr según la copia guardada. */
    fun queEs(copia: Map<String, Any?>?, srv: String, usr: String): AlEntrar = when {
        // Without a saved copy there is nothing to go back to, so it counts as the same account.
        copia == null -> AlEntrar.MISMA
        // A copy with no user recorded is treated as a new account.
        copia["usuario"]?.toString().isNullOrEmpty() -> AlEntrar.NUEVA
        // The server must match exactly, while the user name is compared ignoring case; either
        // mismatch means a different account.
        copia["servidor"]?.toString() != srv || !copia["usuario"].toString().equals(usr, true) -> AlEntrar.NUEVA
        // Only the same account with a stored "copia" map can be restored.
        copia["copia"] is Map<*, *> -> AlEntrar.VOLVER
        else -> AlEntrar.MISMA
    }

    /**
     * Lo que hay aquí sin las partes que no se eligieron. Con perfiles, cada cosa
     * sigue en su perfil; sin ellos, lo de todos los perfiles se junta en uno solo:
     * en progreso y guardados gana lo más reciente, en ajustes el primer perfil.
     */
    fun quedarse(
        aqui: LoDeAqui, partes: Set<String>, destino: String?, perfilNuevo: String,
        clavesComunes: Set<String>, clavesPerfil: Set<String>
    ): LoDeAqui {
        // Common keys that belong to no part are always kept.
        val comunes = aqui.comunes.filterKeys { val p = parteDeComun(it, clavesComunes); p == null || p in partes }
        val addonsSolos = if (ADDONS in partes) aqui.addons else emptyList()
        // Profiles without an id take nothing with them.
        val locales = aqui.perfiles.mapNotNull { it["id"]?.toString()?.takeIf(String::isNotEmpty) }
        // Keeping profiles, unknown profile keys stay; merging into one, they are dropped.
        if (PERFILES in partes) return LoDeAqui(
            aqui.perfiles,
            if (PROGRESO in partes) aqui.progreso.filterKeys(locales::contains) else emptyMap(),
            if (GUARDADO in partes) aqui.guardados.filterKeys(locales::contains) else emptyMap(),
            aqui.ajustes.filterKeys(locales::contains).mapValues { ajustesDe(it.value, partes, clavesPerfil, true) },
            comunes, addonsSolos, aqui.actual
        )
        // sin perfiles, todo va a uno: el destino o, si no lo hay, el actual o el primero
        val orden = listOfNotNull(aqui.actual?.takeIf(locales::contains)) + locales.filter { it != aqui.actual }
        val progreso = LinkedHashMap<String, Any?>()
        // Only a strictly newer mark replaces an entry, so on a tie the earlier profile in orden
        // wins; an entry without "cuando" counts as 0.
        if (PROGRESO in partes) for (o in orden) aqui.progreso[o].orEmpty().forEach { (k, v) ->
            if (k !in progreso || cuando(v) > cuando(progreso[k])) progreso[k] = v
        }
        var guardadosFusion = emptyMap<String, Map<String, Any?>>()
        if (GUARDADO in partes) for (o in orden) for (item in aqui.guardados[o].orEmpty()) {
            val clave = item["clave"]?.toString().orEmpty()
            // Saved items without a key are dropped.
            if (clave.isEmpty()) continue
            if (clave !in guardadosFusion || cuando(item) > cuando(guardadosFusion[clave])) {
                guardadosFusion = guardadosFusion + (clave to item)
            }
        }
        // Newest first.
        val guardadosNuevos = guardadosFusion.values.sortedByDescending { cuando(it) }
        val ajustes = LinkedHashMap<String, Any?>()
        // The first profile in orden that has a key keeps it.
        for (o in orden) for ((k, v) in ajustesDe(aqui.ajustes[o].orEmpty(), partes, clavesPerfil, false)) if (k !in ajustes) ajustes[k] = v
        val elegido = destino ?: orden.firstOrNull()
        // With nothing to merge, no profile is created, but common keys and addons still travel.
        if (elegido == null || (progreso.isEmpty() && guardadosNuevos.isEmpty() && ajustes.isEmpty()))
            return LoDeAqui(emptyList(), emptyMap(), emptyMap(), emptyMap(), comunes, addonsSolos, null)
        // With a destination, the data goes into that existing profile; otherwise a new profile
        // reuses the first id in orden.
        return LoDeAqui(
            if (destino != null) emptyList() else listOf(mapOf("id" to elegido, "nombre" to perfilNuevo, "avatar" to null, "orden" to 0)),
            if (progreso.isEmpty()) emptyMap() else mapOf(elegido to progreso),
            if (guardadosNuevos.isEmpty()) emptyMap() else mapOf(elegido to guardadosNuevos),
            if (ajustes.isEmpty()) emptyMap() else mapOf(elegido to ajustes),
            comunes, addonsSolos, elegido
        )
    }

    /** Los ajustes de un perfil de las partes elegidas; las claves sin parte se quedan solo si sin. */
    private fun ajustesDe(ajustes: Map<String, Any?>, partes: Set<String>, clavesPerfil: Set<String>, sin: Boolean): Map<String, Any?> =
        ajustes.filterKeys { val p = parteDePerfil(it, clavesPerfil); if (p == null) sin else p in partes }

    /** Si la cuenta no tiene nada de lo que un traslado se lleva. */
    fun cuentaVacia(nodos: Map<String, Map<String, Any?>>, clavesAjustes: Set<String>, clavesPreferencias: Set<String>): Boolean {
        // A single profile does not count as data; more than one does.
        if ((nodos["perfiles"]?.values?.count { it != null } ?: 0) > 1) return false
        if (listOf("progreso", "guardados").any { nodos[it]?.values?.any { v -> v != null } == true }) return false
        // "addons" counts even when it is not among the settings keys.
        if (nodos["ajustes"]?.any { (it.key in clavesAjustes || it.key == "addons") && conValor(it.value) } == true) return false
        // A key may carry a prefix before '|': "p1|tema" is checked as "tema", a key without '|'
        // as itself. Missing preferences also count as empty.
        return nodos["preferencias"]?.none { it.key.substringAfter('|', it.key) in clavesPreferencias && conValor(it.value) } != false
    }
}
