/*
 * Holds the fixed TMDb genre ids for movies and series, their display names in eight languages,
 * and a table that turns genre labels from other sources into those ids. A caller picks the kind
 * with a tipo string: only "pelicula" selects movies, and any other value selects series. The
 * caller also passes a free-form language tag, which idioma reduces to one of the supported codes
 * before the nested name maps are read. Raw labels go through normalizar, which strips accents,
 * case and punctuation, and the result keys EQUIVALENCIAS, so deFuente can map the labels to ids
 * for one kind. All tables are read-only and built once when the object initializes.
 */
package com.zaldetec.nativa.catalogo

import java.text.Normalizer

/**
 * Géneros oficiales de TMDb para pelis y series, con sus nombres en cada idioma soportado,
 * y la traducción de los géneros de otras fuentes a ids de TMDb.
 */
object GenerosTmdb {

    /**
     * Idiomas disponibles (código ISO 639-1) para los nombres de los géneros.
     */
    val IDIOMAS = listOf("es", "en", "fr", "pt", "de", "it", "hi", "ja")

    /**
     * Ids de los géneros oficiales de TMDb para películas.
     */
    val PELICULAS = listOf(
        28,    // Acción 
        12,    // Aventura 
        16,    // Animación 
        35,    // Comedia 
        80,    // Crimen 
        99,    // Documental 
        18,    // Drama 
        10751, // Familia 
        14,    // Fantasía 
        36,    // Historia 
        27,    // Terror 
        10402, // Música 
        9648,  // Misterio 
        10749, // Romance 
        878,   // Ciencia ficción 
        10770, // Película de TV 
        53,    // Suspense 
        10752, // Bélica 
        37,    // Western 
    )

    /**
     * Ids of the official TMDb series genres. The order is a contract: de pairs each name in the
     * "serie" maps of NOMBRES with the id at the same index. Adding, removing or moving an id
     * therefore needs the same edit in all eight name lists, or names shift onto the wrong ids,
     * and zip drops whatever is left over when the lengths differ. NOMBRES reads this list while
     * the object initializes, so it must stay declared above it. Eight ids (16, 35, 80, 99, 18,
     * 10751, 9648, 37) also appear in PELICULAS, and their names are looked up separately for each
     * kind.
     */
    val SERIES = listOf(
        10759, // Acción y aventura
        16,    // Animación 
        35,    // Comedia 
        80,    // Crimen 
        99,    // Documental 
        18,    // Drama 
        10751, // Familia 
        10762, // Infantil
        9648,  // Misterio 
        10763, // Noticias 
        10764, // Reality 
        10765, // Ciencia ficción y fantasía
        10766, // Telenovela
        10767, // Entrevistas
        10768, // Bélica y política
        37,    // Western 
    )

    /**
     * Nombres de cada género oficial de TMDb, por tipo, idioma (las mismas claves que [IDIOMAS]) e id.
     */
    private val NOMBRES: Map<String, Map<String, Map<Int, String>>> = mapOf(
        "pelicula" to mapOf(
            "es" to de(PELICULAS,
                "Acción", "Aventura", "Animación", "Comedia", "Crimen", "Documental", "Drama",
                "Familia", "Fantasía", "Historia", "Terror", "Música", "Misterio", "Romance",
                "Ciencia ficción", "Película de TV", "Suspense", "Bélica", "Western"),
            "en" to de(PELICULAS,
                "Action", "Adventure", "Animation", "Comedy", "Crime", "Documentary", "Drama",
                "Family", "Fantasy", "History", "Horror", "Music", "Mystery", "Romance",
                "Science Fiction", "TV Movie", "Thriller", "War", "Western"),
            "fr" to de(PELICULAS,
                "Action", "Aventure", "Animation", "Comédie", "Crime", "Documentaire", "Drame",
                "Familial", "Fantastique", "Histoire", "Horreur", "Musique", "Mystère", "Romance",
                "Science-Fiction", "Téléfilm", "Thriller", "Guerre", "Western"),
            "pt" to de(PELICULAS,
                "Ação", "Aventura", "Animação", "Comédia", "Crime", "Documentário", "Drama",
                "Família", "Fantasia", "História", "Terror", "Música", "Mistério", "Romance",
                "Ficção científica", "Cinema TV", "Thriller", "Guerra", "Faroeste"),
            "de" to de(PELICULAS,
                "Action", "Abenteuer", "Animation", "Komödie", "Krimi", "Dokumentarfilm", "Drama",
                "Familie", "Fantasy", "Historie", "Horror", "Musik", "Mystery", "Liebesfilm",
                "Science Fiction", "TV-Film", "Thriller", "Kriegsfilm", "Western"),
            "it" to de(PELICULAS,
                "Azione", "Avventura", "Animazione", "Commedia", "Crime", "Documentario", "Dramma",
                "Famiglia", "Fantasy", "Storia", "Horror", "Musica", "Mistero", "Romance",
                "Fantascienza", "televisione film", "Thriller", "Guerra", "Western"),
            "hi" to de(PELICULAS,
                "एक्शन", "एडवेंचर", "एनिमेशन", "कॉमेडी", "क्राइम", "डॉक्यूमेंट्री",
                "ड्रामा", "फ़ैमिली", "फ़ैंटेसी", "इतिहास", "हॉरर", "संगीत",
                "मिस्ट्री", "रोमांस", "साइंस फ़िक्शन", "टीवी फ़िल्म", "थ्रिलर",
                "युद्ध", "वेस्टर्न"),
            "ja" to de(PELICULAS,
                "アクション", "アドベンチャー", "アニメーション", "コメディ", "犯罪",
                "ドキュメンタリー", "ドラマ", "ファミリー", "ファンタジー", "歴史",
                "ホラー", "音楽", "ミステリー", "ロマンス", "SF", "テレビ映画", "スリラー",
                "戦争", "西部劇"),
        ),
        "serie" to mapOf(
            "es" to de(SERIES,
                "Acción y aventura", "Animación", "Comedia", "Crimen", "Documental", "Drama",
                "Familia", "Infantil", "Misterio", "Noticias", "Reality", "Ciencia ficción y fantasía",
                "Telenovela", "Entrevistas", "Bélica y política", "Western"),
            "en" to de(SERIES,
                "Action & Adventure", "Animation", "Comedy", "Crime", "Documentary", "Drama",
                "Family", "Kids", "Mystery", "News", "Reality", "Sci-Fi & Fantasy", "Soap",
                "Talk", "War & Politics", "Western"),
            "fr" to de(SERIES,
                "Action et aventure", "Animation", "Comédie", "Crime", "Documentaire", "Drame",
                "Familial", "Enfants", "Mystère", "Actualités", "Téléréalité",
                "Science-Fiction & Fantastique", "Feuilleton", "Talk-show", "Guerre et politique",
                "Western"),
            "pt" to de(SERIES,
                "Ação e aventura", "Animação", "Comédia", "Crime", "Documentário", "Drama",
                "Família", "Infantil", "Mistério", "Notícias", "Reality",
                "Ficção científica e fantasia", "Novela", "Talk show", "Guerra e política", "Faroeste"),
            "de" to de(SERIES,
                "Action & Abenteuer", "Animation", "Komödie", "Krimi", "Dokumentarfilm", "Drama",
                "Familie", "Kinder", "Mystery", "Nachrichten", "Reality-TV",
                "Science-Fiction & Fantasy", "Seifenoper", "Talkshow", "Krieg & Politik", "Western"),
            "it" to de(SERIES,
                "Azione e avventura", "Animazione", "Commedia", "Crime", "Documentario", "Dramma",
                "Famiglia", "Bambini", "Mistero", "Notizie", "Reality", "Fantascienza e fantasy",
                "Soap opera", "Talk show", "Guerra e politica", "Western"),
            "hi" to de(SERIES,
                "एक्शन और एडवेंचर", "एनिमेशन", "कॉमेडी", "क्राइम", "डॉक्यूमेंट्री",
                "ड्रामा", "फ़ैमिली", "किड्स", "मिस्ट्री", "समाचार", "रियलिटी",
                "साइ-फ़ाई और फ़ैंटेसी", "सोप ओपेरा", "टॉक शो", "युद्ध और राजनीति",
                "वेस्टर्न"),
            "ja" to de(SERIES,
                "アクション・アドベンチャー", "アニメーション", "コメディ", "犯罪",
                "ドキュメンタリー", "ドラマ", "ファミリー", "キッズ", "ミステリー",
                "ニュース", "リアリティ番組", "SF・ファンタジー", "ソープオペラ",
                "トーク番組", "戦争・政治", "西部劇"),
        ),
    )

    /** Ids de géneros de películas si [tipo] es "pelicula"; si no, los de series. */
    fun lista(tipo: String): List<Int> = if (tipo == "pelicula") PELICULAS else SERIES

    /**
     * Equivalencias de los géneros de otras fuentes (en varios idiomas) con ids de TMDb,
     * como par (ids de película, ids de serie). Una lista vacía significa que no hay equivalente.
     */
    private val EQUIVALENCIAS: Map<String, Pair<List<Int>, List<Int>>> = mapOf(
        // clave = título normalizado del catálogo (ver normalizar). Valor = ids de TMDb para pelicula y serie.
        "abenteuer" to (listOf(12) to listOf(10759)),
        "acao" to (listOf(28) to listOf(10759)),
        "acaoeaventura" to (listOf(28, 12) to listOf(10759)),
        "accion" to (listOf(28) to listOf(10759)),
        "accionyaventura" to (listOf(28, 12) to listOf(10759)),
        "action" to (listOf(28) to listOf(10759)),
        "actionabenteuer" to (listOf(28, 12) to listOf(10759)),
        "actionadventure" to (listOf(28, 12) to listOf(10759)),
        "actionetaventure" to (listOf(28, 12) to listOf(10759)),
        "actualites" to (listOf(99) to listOf(10763)),
        "adult" to (emptyList<Int>() to emptyList<Int>()),
        "adventure" to (listOf(12) to listOf(10759)),
        "animacao" to (listOf(16) to listOf(16)),
        "animacion" to (listOf(16) to listOf(16)),
        "animation" to (listOf(16) to listOf(16)),
        "animazione" to (listOf(16) to listOf(16)),
        "anime" to (listOf(16) to listOf(16)),
        "aventura" to (listOf(12) to listOf(10759)),
        "aventure" to (listOf(12) to listOf(10759)),
        "avventura" to (listOf(12) to listOf(10759)),
        "awards" to (emptyList<Int>() to listOf(10764)),
        "awardsshow" to (emptyList<Int>() to listOf(10764)),
        "azione" to (listOf(28) to listOf(10759)),
        "azioneeavventura" to (listOf(28, 12) to listOf(10759)),
        "bambini" to (listOf(10751) to listOf(10762)),
        "belica" to (listOf(10752) to listOf(10768)),
        "belicaypolitica" to (listOf(10752) to listOf(10768)),
        "biography" to (listOf(36) to listOf(18)),
        "children" to (listOf(10751) to listOf(10762)),
        "cienciaficcion" to (listOf(878) to listOf(10765)),
        "cienciaficcionyfantasia" to (listOf(878, 14) to listOf(10765)),
        "cinematv" to (listOf(10770) to emptyList()),
        "comedia" to (listOf(35) to listOf(35)),
        "comedie" to (listOf(35) to listOf(35)),
        "comedy" to (listOf(35) to listOf(35)),
        "commedia" to (listOf(35) to listOf(35)),
        "crime" to (listOf(80) to listOf(80)),
        "crimen" to (listOf(80) to listOf(80)),
        "disaster" to (listOf(28) to listOf(10759)),
        "diy" to (emptyList<Int>() to listOf(10764)),
        "documentaire" to (listOf(99) to listOf(99)),
        "documental" to (listOf(99) to listOf(99)),
        "documentario" to (listOf(99) to listOf(99)),
        "documentary" to (listOf(99) to listOf(99)),
        "dokumentarfilm" to (listOf(99) to listOf(99)),
        "drama" to (listOf(18) to listOf(18)),
        "drame" to (listOf(18) to listOf(18)),
        "dramma" to (listOf(18) to listOf(18)),
        "eastern" to (emptyList<Int>() to emptyList<Int>()),
        "enfants" to (listOf(10751) to listOf(10762)),
        "entrevistas" to (emptyList<Int>() to listOf(10767)),
        "erotica" to (emptyList<Int>() to emptyList<Int>()),
        "espionage" to (listOf(53) to listOf(9648)),
        "famiglia" to (listOf(10751) to listOf(10751)),
        "familia" to (listOf(10751) to listOf(10751)),
        "familial" to (listOf(10751) to listOf(10751)),
        "familie" to (listOf(10751) to listOf(10751)),
        "family" to (listOf(10751) to listOf(10751)),
        "fantascienza" to (listOf(878) to listOf(10765)),
        "fantascienzaefantasy" to (listOf(878, 14) to listOf(10765)),
        "fantasia" to (listOf(14) to listOf(10765)),
        "fantastique" to (listOf(14) to listOf(10765)),
        "fantasy" to (listOf(14) to listOf(10765)),
        "faroeste" to (listOf(37) to listOf(37)),
        "feuilleton" to (listOf(18) to listOf(10766)),
        "ficcaocientifica" to (listOf(878) to listOf(10765)),
        "ficcaocientificaefantasia" to (listOf(878, 14) to listOf(10765)),
        "food" to (listOf(99) to listOf(10764)),
        "gameshow" to (emptyList<Int>() to listOf(10764)),
        "guerra" to (listOf(10752) to listOf(10768)),
        "guerraepolitica" to (listOf(10752) to listOf(10768)),
        "guerre" to (listOf(10752) to listOf(10768)),
        "guerreetpolitique" to (listOf(10752) to listOf(10768)),
        "histoire" to (listOf(36) to listOf(10768)),
        "historia" to (listOf(36) to listOf(10768)),
        "historie" to (listOf(36) to listOf(10768)),
        "history" to (listOf(36) to listOf(10768)),
        "holiday" to (listOf(10751) to listOf(10751)),
        "homeandgarden" to (emptyList<Int>() to listOf(10764)),
        "horreur" to (listOf(27) to listOf(9648)),
        "horror" to (listOf(27) to listOf(9648)),
        "indie" to (emptyList<Int>() to emptyList<Int>()),
        "infantil" to (listOf(10751) to listOf(10762)),
        "kids" to (listOf(10751) to listOf(10762)),
        "kinder" to (listOf(10751) to listOf(10762)),
        "komodie" to (listOf(35) to listOf(35)),
        "kriegpolitik" to (listOf(10752) to listOf(10768)),
        "kriegsfilm" to (listOf(10752) to listOf(10768)),
        "krimi" to (listOf(80) to listOf(80)),
        "legal" to (listOf(18) to listOf(18)),
        "liebesfilm" to (listOf(10749) to listOf(18)),
        "martialarts" to (listOf(28) to listOf(10759)),
        "medical" to (listOf(18) to listOf(18)),
        "miniseries" to (emptyList<Int>() to emptyList<Int>()),
        "misterio" to (listOf(9648) to listOf(9648)),
        "mistero" to (listOf(9648) to listOf(9648)),
        "music" to (listOf(10402) to emptyList()),
        "musica" to (listOf(10402) to emptyList()),
        "musical" to (listOf(10402) to emptyList()),
        "musik" to (listOf(10402) to emptyList()),
        "musique" to (listOf(10402) to emptyList()),
        "mystere" to (listOf(9648) to listOf(9648)),
        "mystery" to (listOf(9648) to listOf(9648)),
        "nachrichten" to (listOf(99) to listOf(10763)),
        "nature" to (listOf(99) to listOf(99)),
        "news" to (listOf(99) to listOf(10763)),
        "noticias" to (listOf(99) to listOf(10763)),
        "notizie" to (listOf(99) to listOf(10763)),
        "novela" to (listOf(18) to listOf(10766)),
        "peliculadetv" to (listOf(10770) to emptyList()),
        "podcast" to (emptyList<Int>() to listOf(10767)),
        "reality" to (listOf(99) to listOf(10764)),
        "realitytv" to (listOf(99) to listOf(10764)),
        "road" to (listOf(12) to listOf(10759)),
        "romance" to (listOf(10749) to listOf(18)),
        "sciencefiction" to (listOf(878) to listOf(10765)),
        "sciencefictionfantastique" to (listOf(878, 14) to listOf(10765)),
        "sciencefictionfantasy" to (listOf(878, 14) to listOf(10765)),
        "scifi" to (listOf(878) to listOf(10765)),
        "scififantasy" to (listOf(878, 14) to listOf(10765)),
        "seifenoper" to (listOf(18) to listOf(10766)),
        "short" to (emptyList<Int>() to emptyList<Int>()),
        "soap" to (listOf(18) to listOf(10766)),
        "soapopera" to (listOf(18) to listOf(10766)),
        "specialinterest" to (listOf(99) to listOf(99)),
        "sport" to (emptyList<Int>() to emptyList<Int>()),
        "sports" to (emptyList<Int>() to emptyList<Int>()),
        "storia" to (listOf(36) to listOf(10768)),
        "superhero" to (listOf(28) to listOf(10759)),
        "supernatural" to (listOf(14) to listOf(10765)),
        "suspense" to (listOf(53) to listOf(9648)),
        "talk" to (emptyList<Int>() to listOf(10767)),
        "talkshow" to (emptyList<Int>() to listOf(10767)),
        "telefilm" to (listOf(10770) to emptyList()),
        "telenovela" to (listOf(18) to listOf(10766)),
        "telerealite" to (listOf(99) to listOf(10764)),
        "televisionefilm" to (listOf(10770) to emptyList()),
        "terror" to (listOf(27) to listOf(9648)),
        "thriller" to (listOf(53) to listOf(9648)),
        "travel" to (listOf(99) to listOf(99)),
        "tvfilm" to (listOf(10770) to emptyList()),
        "tvmovie" to (listOf(10770) to emptyList()),
        "war" to (listOf(10752) to listOf(10768)),
        "warpolitics" to (listOf(10752) to listOf(10768)),
        "western" to (listOf(37) to listOf(37)),
    )

    /** Empareja cada id con el nombre en la misma posición. */
    private fun de(ids: List<Int>, vararg names: String): Map<Int, String> =
        ids.zip(names).toMap()

    /** Nombre del género `generoId` en `idioma`, o null si no está mapeado. */
    fun nombre(tipo: String, generoId: Int, idioma: String?): String? =
        NOMBRES[if (tipo == "pelicula") "pelicula" else "serie"]?.get(idioma(idioma))?.get(generoId)

    /** Nombres legibles de una lista de ids de género (sin duplicados, en orden fiel). */
    fun nombres(tipo: String, ids: List<Int>, idioma: String?): List<String> =
        ids.distinct().mapNotNull { nombre(tipo, it, idioma) }.distinct()

    /** Normaliza un género: minúsculas, sin acentos y solo letras y dígitos, para compararlo con las claves de las equivalencias. */
    fun normalizar(s: String?): String = Normalizer.normalize(s ?: "", Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "").lowercase()
        .replace(Regex("[^a-z0-9]"), "")

    /** True si [s] corresponde a un género que la app conoce. */
    fun conocido(s: String?): Boolean = EQUIVALENCIAS.containsKey(normalizar(s))

    /** Convierte los géneros crudos de una fuente a ids de TMDb para [tipo]. Sin duplicados. */
    fun deFuente(tipo: String, genres: List<String>): List<Int> {
        // Each raw label is normalized and looked up; the pair's first list is taken for
        // "pelicula" and the second for any other tipo. Some labels add no ids instead of failing:
        // unknown labels, labels written only in non-Latin scripts (which normalize to an empty
        // string, not a key), and known labels whose list is empty, such as "adult". distinct then
        // keeps the first occurrence of each id in input order. For example, with "pelicula" the
        // labels ["Acción y Aventura", "Action", "Horror"] normalize to accionyaventura, action
        // and horror. That gives [28, 12] + [28] + [27], and distinct yields [28, 12, 27]; for a
        // series the same input gives [10759, 9648].
        return genres.flatMap { g ->
            EQUIVALENCIAS[normalizar(g)]?.let { if (tipo == "pelicula") it.first else it.second } ?: emptyList()
        }.distinct()
    }

    /**
     * Código de idioma soportado (ISO 639-1). Toma el primer subtag en formatos compuestos;
     * ca, gl y eu pasan a español, y cualquier otro idioma no soportado o nulo cae al inglés.
     */
    fun idioma(idioma: String?): String {
        // Reduces a tag to its primary language subtag: trim, locale-independent lowercase, then
        // split on '-' or '_' and keep the first piece. So "pt-BR" gives "pt", " EN_us " gives
        // "en", and "zh-Hant" gives "zh". split always returns at least one element, so the chain
        // yields null only when idioma itself is null. orEmpty then turns that null into an empty
        // code, which matches neither listed branch below and ends in English. An empty or blank
        // tag takes the same path.
        val code = idioma?.trim()?.lowercase()?.split('-', '_')?.firstOrNull().orEmpty()
        // when tests its branches top to bottom, so a supported code is returned unchanged before
        // the regional fallback is tried, and anything left over becomes "en". Every branch
        // returns a key present under both kinds in NOMBRES, so nombre never misses on the
        // language. It returns null only when the id is not listed for that kind, as with
        // nombre("serie", 28, "es"), because 28 is a movie-only id. nombres relies on this and
        // drops such ids through mapNotNull.
        return when {
            // Exact match against IDIOMAS after the reduction above, so "ja-JP" returns "ja" and
            // "HI" returns "hi". Because IDIOMAS is a list, this is a linear scan over its eight
            // entries. A code such as "zh" or "ru" passes neither this branch nor the next one, so
            // it falls through to English.
            code in IDIOMAS -> code
            // Catalan, Galician and Basque codes get Spanish names instead of the English default,
            // so "ca-ES" is first reduced to "ca" and then returns "es", and "gl" or "eu" return
            // "es" the same way. None of these three codes is in IDIOMAS, so placing this branch
            // after the previous one does not change any result. A new language added here must be
            // a key in every NOMBRES map it is redirected to; otherwise nombre would return null
            // for every id in that language.
            code in setOf("ca", "gl", "eu") -> "es"
            else -> "en"
        }
    }
}
