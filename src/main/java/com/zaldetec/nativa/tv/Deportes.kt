package com.zaldetec.nativa.tv

/**
 * Detección de "deportes" a partir del nombre y el grupo de un canal y del
 * texto de su programa.
 *
 * Un canal entra en Deportes si es un canal de deportes o si su texto menciona
 * un evento deportivo. La categoría "otros" recoge lo que ningún patrón
 * concreto sabe ubicar.
 */
object Deportes {

    /** Filtros que ofrece la barra, en orden de pantalla. */
    val FILTROS = listOf(
        "todos"      to "Todos",
        "futbol"     to "Fútbol",
        "baloncesto" to "Baloncesto",
        "motor"      to "Motor",
        "tenis"      to "Tenis",
        "ciclismo"   to "Ciclismo",
        "golf"       to "Golf",
        "combate"    to "Combate",
        "americano"  to "Fútbol americano",
        "rugby"      to "Rugby",
        "balonmano"  to "Balonmano",
        "padel"      to "Pádel",
        "otros"      to "Otros"
    )

    // Alternativa de términos que sólo casa con palabras completas, sin distinguir mayúsculas.
    private fun rx(vararg terminos: String): Regex =
        Regex("(?i)(?<![\\p{L}\\d])(" + terminos.joinToString("|") + ")(?![\\p{L}\\d])")

    /** El grupo ya ES de deportes. */
    private val CATEGORIA = rx(
        "deportes?","sports?","esportes?","desportos?","sportif","sportive","sportiva",
        "calcio","f[uú]tbol","football","soccer","fu(ß|ss)ball","baloncesto","basketball?",
        "tenis","tennis","motor ?sports?","automovilismo","motociclismo","ciclismo","cycling","radsport"
    )

    // ── Patrones por deporte. ────────────────────────────────────────────────
    private val patronesPorDeporte: List<Pair<String, Regex>> = listOf(
        "futbol" to rx(
            "f[uú]tbol","futebol","football","soccer","fu(ß|ss)ball","calcio",
            "laliga","la liga","liga ea sports","liga hypermotion","champions league","europa league",
            "conference league","premier league","serie a","bundesliga","ligue 1","copa del rey",
            "supercopa","mundial de clubes","eurocopa","uefa","fifa","libertadores","mls","liga bbva",
            "liga santander","primera divisi[oó]n","segunda divisi[oó]n","real madrid","bar[cç]a","barcelona",
            "atl[eé]tico de madrid","betis","sevilla fc","athletic","partido","porter[ií]a","once inicial",
            "goles?","liga de campeones","champions","liga","gol","s[uü]per ?lig","eredivisie",
            "primeira liga","liga portugal","fenerbah[cç]e","galatasaray","be[sş]ikta[sş]"
        ),
        "baloncesto" to rx(
            "baloncesto","basquet","b[aàá]squet","basketball?","basket","nba","wnba","acb","liga endesa",
            "euroliga","euroleague","eurocup","copa del rey de baloncesto"
        ),
        "motor" to rx(
            "f[oó]rmula ?1","formula one","f1","gran premio","grand prix","motogp","moto2","moto3",
            "superbike","wsbk","rally","wrc","dakar","nascar","indycar","le mans","motor",
            "automovilismo","motociclismo","motorsport"
        ),
        "tenis" to rx(
            "tenis","t[eê]nis","tennis","atp","wta","roland garros","wimbledon","us open",
            "open de australia","australian open","copa davis","davis cup","masters 1000"
        ),
        "ciclismo" to rx(
            "ciclismo","cycling","radsport","cyclisme","tour de france","vuelta a espa[nñ]a",
            "la vuelta","giro d'italia"
        ),
        "golf" to rx(
            "golf","pga","lpga","ryder cup","dp world tour","masters de augusta"
        ),
        "combate" to rx(
            "boxeo","boxing","ufc","mma","lucha","wrestling","wwe","aew","fight","fightbox",
            "kombat","kickboxing","artes marciales","bellator"
        ),
        "americano" to rx(
            "nfl","f[uú]tbol americano","american football","super ?bowl","ncaa football"
        ),
        "rugby" to rx(
            "rugby","six nations","seis naciones"
        ),
        "balonmano" to rx(
            "balonmano","handball","asobal"
        ),
        "padel" to rx(
            "p[aá]del","premier padel","world padel tour"
        ),
        "otros" to rx(
            "golf","balonmano","handball","rugby","boxeo","boxing","ufc","mma","atletismo","athletics",
            "nataci[oó]n","swimming","voleibol","volleyball","padel","p[aá]del","hockey","nfl","mlb",
            "nhl","juegos ol[ií]mpicos","olympics","esqu[ií]","skiing","triatl[oó]n","waterpolo",
            "f[uú]tbol sala","futsal","billar","dardos","snooker"
        )
    )

    // Los deportes concretos primero, luego "futbol" y "otros" el último para que
    // sólo caiga ahí lo que ningún otro patrón reconoce.
    private val EN_ORDEN = patronesPorDeporte.sortedBy {
        // sortedBy is stable, so the specific sports keep their list order (0), then "futbol" (1),
        // then "otros" (2). "Liga Endesa" therefore resolves to "baloncesto" before futbol's bare
        // "liga" can claim it, and "copa del rey de baloncesto" likewise avoids futbol's "copa del
        // rey".
        when (it.first) { "futbol" -> 1; "otros" -> 2; else -> 0 }
    }

    // ── ¿Hablamos de un canal o de un título vod/serie? ──────────────────────
    private val NO_ES_CANAL = rx(
        "movies?","series?","cine","cinema","pel[ií]culas?","family","kids","infantil","gurme",
        "gourme","comedy","documental(es)?","documentary"
    )
    /**
     * Numbered variants such as "Sport 3", "DAZN 1" or "ESPN2" match because the optional digits
     * sit inside the term. Loose words like "liga", "gol" and "motor" make this list broad, so
     * esCanal relies on NO_ES_CANAL to drop film and series entries.
     */
    private val CANAL = rx(
        "deportes?","sports? ?\\d*","sport ?\\d+","esportes?","desportos?","sportif","sportiva?",
        "teledeporte","eurosport ?\\d*","dazn ?\\d*","espn ?\\d*","bein ?sports?","laliga",
        "la liga","liga de campeones","champions","f[uú]tbol","futebol","football","soccer","calcio",
        "baloncesto","basket(ball)?","nba","tenis","tennis","golf","f1","f[oó]rmula ?1","motogp",
        "motor","gol","ufc","nfl","liga"
    )

    /** ¿El canal parece un canal de deportes (y no una película o una serie)? */
    fun esCanal(nombre: String, grupo: String): Boolean =
        (CANAL.containsMatchIn(nombre) || CANAL.containsMatchIn(grupo)) &&
            !NO_ES_CANAL.containsMatchIn(nombre)

    /** Palabras de relleno en la parrilla, que no son un evento. */
    private val RELLENO = rx(
        "teletienda","televenta","fin de (la )?emisi[oó]n","cierre de emisi[oó]n","sin emisi[oó]n",
        "carta de ajuste","programaci[oó]n","no disponible","pr[oó]ximamente","off ?air","to be announced",
        "close ?down"
    )

    /** Texto que, por sí solo, ya asegura deporte. */
    private val FUERTE = rx(
        "laliga","la liga","liga ea sports","champions league","europa league","premier league",
        "bundesliga","serie a","nba","acb","liga endesa","euroliga","euroleague","motogp","f[oó]rmula ?1",
        "gran premio","grand prix","roland garros","wimbledon","tour de france","vuelta a espa[nñ]a",
        "ufc","nfl","copa del rey","f[uú]tbol","baloncesto"
    )

    /** El texto menciona un evento deportivo concreto. */
    private fun fuerte(texto: String) = FUERTE.containsMatchIn(texto)

    // ── Clasificación ────────────────────────────────────────────────────────

    /**
     * Deporte del CANAL, para los filtros fijos de la barra. Null = no es un
     * canal de deportes.
     */
    fun deCanal(nombre: String, grupo: String): String? {
        // Anything not recognised as a sports channel returns null, so "otros" is only ever given
        // to channels that passed esCanal.
        if (!esCanal(nombre, grupo)) return null
        // The name wins over the group. "Eurosport 1" in group "Deportes" still gives "otros",
        // because neither text matches any per-sport pattern.
        return EN_ORDEN.firstOrNull { it.second.containsMatchIn(nombre) }?.first
            ?: EN_ORDEN.firstOrNull { it.second.containsMatchIn(grupo) }?.first
            ?: "otros"
    }

    /**
     * ¿Merece estar en Deportes? Devuelve la clave del deporte o null.
     * @param programa texto adicional del programa; vacío si no lo hay.
     */
    fun deporte(nombre: String, grupo: String, programa: String = ""): String? {
        // This checks only the group against CATEGORIA, unlike esCanal(), which also checks the
        // name and rejects film and series names.
        val esCanal = CATEGORIA.containsMatchIn(grupo)
        // Guide text only counts when it is non-empty and the channel name has no filler such as
        // "teletienda". The filler test runs on the name, not on the programme text.
        val conGuia = programa.isNotEmpty() && !RELLENO.containsMatchIn(nombre)

        // Sin categoría, sin guía ni mención fuerte no hay nada en lo que apoyarse.
        if (!esCanal && !conGuia && !fuerte(nombre)) return null

        // ¿De qué deporte es? Primero grupo y nombre, luego el programa.
        return EN_ORDEN.firstOrNull { it.second.containsMatchIn("$grupo $nombre") }?.first ?: (
            programa.takeIf { it.isNotEmpty() }?.let { p ->
                EN_ORDEN.firstOrNull { it.second.containsMatchIn(p) }?.first
            }
        ) ?: "otros"
    }

    /** Nombre legible de un filtro, para el rótulo de la barra. */
    fun nombreDeGrupo(clave: String): String =
        if (clave == "todos") "Deportes"
        else FILTROS.firstOrNull { it.first == clave }?.second ?: "Deportes"
}
