package com.zaldetec.nativa.addons

import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap

object Addons {

    // ---------------------------------------------------------------------
    // Cliente "viendo" para addons que declaran "dedicada.viendo" en su
    // manifest. Solo estos reciben este aviso.
    //
    // GET <base>/<ruta>?tipo=movie|series&id=tmdb:<tmdbId>[:S:E]&titulo=...,
    // con throttle global propio (60 s).
    // ---------------------------------------------------------------------

    private val estados = ConcurrentHashMap<String, EstadoAddon>()

    /** Último addon avisado y cuándo; el mismo addon no se vuelve a avisar antes de 60 s. */
    @Volatile private var viendoEn: Pair<String, Long>? = null

    /** Duración de cada escalón del [Freno]; se inicializa junto al resto del objeto. */
    private val BAJA: LongArray

    /**
     * Avisa a UN addon (por su id en la tabla) de que el usuario está viendo
     * algo — solo si su manifest declara `dedicada.viendo`; para cualquier
     * otro addon no hace nada.
     *
     * tipo: "pelicula" se envía como movie; cualquier otro valor como series.
     * tmdbId: id TMDB sin prefijo (se antepone "tmdb:"); si empieza por "-",
     * no avisa.
     */
    fun viendo(
        addonId: String,
        tipo: String,
        tmdbId: String,
        temporada: Int?,
        episodio: Int?,
        titulo: String
    ) {
        val ruta = estados[addonId]?.manifiesto?.optJSONObject("dedicada")?.optString("viendo")
        if (ruta.isNullOrEmpty()) return
        // Throttle propio (60 s).
        val guardado = viendoEn
        // Only the last notified addon is remembered: notifying a different addon goes through at
        // once and replaces it.
        if (guardado != null && guardado.first == addonId &&
            System.currentTimeMillis() - guardado.second < 60_000L
        ) return
        // The timestamp is stored before the "-" check, so a skipped id still holds off this addon
        // for 60 s.
        viendoEn = addonId to System.currentTimeMillis()
        if (tmdbId.startsWith("-")) return // id que empieza por "-": no se avisa
        // Season and episode are added only when both are present, e.g. "tmdb:123:1:4", which is
        // sent encoded as "tmdb%3A123%3A1%3A4".
        val id = if (temporada != null && episodio != null) "tmdb:$tmdbId:$temporada:$episodio" else "tmdb:$tmdbId"
        val tipoStremio = if (tipo == "pelicula") "movie" else "series"
        val url = base(addonId) + "/" + ruta.trimStart('/') +
            "?tipo=" + tipoStremio +
            "&id=" + URLEncoder.encode(id, "UTF-8") +
            "&titulo=" + URLEncoder.encode(titulo.take(120), "UTF-8")
        avisarAlAddon(url)
    }

    /**
     * Catálogo ofrecido por un addon.
     */
    data class CatDeAddon(
        val url: String,
        val nombreAddon: String,
        val id: String,
        val nombre: String,
        val generos: List<String>,
        val tipoStremio: String
    )

    /**
     * Freno por addon: cuántas peticiones acepta en vuelo según su escalón.
     */
    class Freno {
        var nivel = -1 // índice en [BAJA]
        var tramoDesde = 0L
        var tranquiloDesde = 0L
        var enCurso = 0
        var probando = false
        var paradoHasta = 0L
        fun bajar(ahora: Long) {
            // Baja un escalón por cada tramo de BAJA ya cumplido desde tramoDesde.
            while (nivel >= 0 && tramoDesde > 0 && ahora - tramoDesde >= BAJA[nivel]) {
                tramoDesde += BAJA[nivel]
                nivel -= 1
            }
        }
        /** En vuelo que acepta ahora (tope de la marcha del escalón activo). */
        fun limite(ahora: Long): Int {
            // A stop wins over an ongoing probe.
            if (ahora < paradoHasta) return 0 // parado
            if (probando) return 1 // el de la prueba
            if (tranquiloDesde == 0L) return 10
            val t = ahora - tranquiloDesde
            // The limit grows with calm time: 12 min gives 5, 30 min gives 10.
            return when { t >= 30*60_000L -> 10; t >= 10*60_000L -> 5; else -> 1 }
        }
    }
}
