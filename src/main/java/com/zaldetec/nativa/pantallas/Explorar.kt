package com.zaldetec.nativa.pantallas

// Ordenación disponible.
private val ORDENES_TODOS = listOf(
    "popularidad" to "Popularidad", "nota" to "Nota", "fecha" to "Fecha de estreno",
    "votos" to "Nº de votos", "titulo" to "Título", "recaudacion" to "Recaudación",
)

// Notas mínimas, votos mínimos y duraciones que ofrece «Explorar».
private val NOTAS = listOf(0.0 to "Cualquiera", 5.0 to "★ 5", 6.0 to "★ 6", 6.5 to "★ 6.5",
    7.0 to "★ 7", 7.5 to "★ 7.5", 8.0 to "★ 8", 8.5 to "★ 8.5", 9.0 to "★ 9")
/**
 * Minimum vote counts, ascending, with their labels. The first entry, 0, is labelled "Cualquiera"
 * and sets no minimum. Labels write thousands with a dot, so 1000 shows as "1.000"; only the Int
 * is the value.
 */
private val VOTOS = listOf(0 to "Cualquiera", 10 to "10", 50 to "50", 100 to "100",
    500 to "500", 1000 to "1.000", 5000 to "5.000")
// Idiomas originales ofrecidos en el filtro de «Explorar» (código → nombre legible).
private val IDIOMAS_EXPLORAR = listOf(
    "" to "Cualquiera", "es" to "Español", "en" to "Inglés", "ja" to "Japonés",
    "ko" to "Coreano", "fr" to "Francés", "it" to "Italiano", "de" to "Alemán",
    "pt" to "Portugués", "zh" to "Chino", "hi" to "Hindi",
    "da" to "Danés", "sv" to "Sueco", "no" to "Noruego", "tr" to "Turco",
    "ru" to "Ruso", "ca" to "Catalán",
)
// Rangos de duración en minutos (desde, hasta; 0 = sin límite) con su etiqueta.
val DURACIONES = listOf(
    Triple(0, 0, "Cualquiera"), Triple(0, 90, "Menos de 1 h 30"),
    Triple(90, 120, "1 h 30 – 2 h"), Triple(120, 150, "2 h – 2 h 30"),
    Triple(150, 0, "Más de 2 h 30"),
)
