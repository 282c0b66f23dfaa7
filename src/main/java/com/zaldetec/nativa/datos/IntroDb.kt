package com.zaldetec.nativa.datos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Los saltos de resumen, intro y créditos que da IntroDB. */
object IntroDb {
    private const val API = "https://api.introdb.app/segments"

    /** Cuánto vale lo ya pedido: seis horas. */
    private const val DURA = 6 * 60 * 60 * 1000L

    /** Lo que la base llama a cada salto, y con qué nos quedamos. */
    private val TIPOS =
        mapOf(
            "recap" to "resumen",
            "intro" to "intro",
            "outro" to "creditos",
        )

    /** Lo ya pedido, con la hora en que llegó; también lo que vino sin saltos. */
    private val sabido = HashMap<String, Pair<Long, Map<String, Pair<Double, Double>>>>()

    /**
     * Los saltos de un episodio o de una película (sin temporada). Cualquier
     * fallo da un mapa vacío: es un botón que no sale, no algo por lo que
     * valga insistir.
     */
    suspend fun segmentos(
        imdb: String?,
        temporada: Int?,
        episodio: Int?,
    ): Map<String, Pair<Double, Double>> {
        if (imdb.isNullOrEmpty()) return emptyMap()
        // Null values appear as "null" in the key, so a movie key ends in "|null|null".
        val clave = "$imdb|$temporada|$episodio"
        // The lock is not held during the request. Two calls for the same key may both fetch, and
        // the later write wins.
        synchronized(sabido) {
            // Entries stay fresh for six hours, including empty ones, so a title without segments
            // is not requested again in that time.
            sabido[clave]?.let { (cuando, datos) ->
                if (System.currentTimeMillis() - cuando < DURA) return datos
            }
        }
        // No season means a movie. A season without an episode asks for episode 1.
        val consulta =
            if (temporada == null) {
                "imdb_id=${URLEncoder.encode(imdb, "UTF-8")}&is_movie=true"
            } else {
                "imdb_id=${URLEncoder.encode(imdb, "UTF-8")}&season=$temporada&episode=${episodio ?: 1}"
            }
        val cuerpo =
            withContext(Dispatchers.IO) {
                try {
                    val conn = (URL("$API?$consulta").openConnection() as HttpURLConnection)
                    conn.connectTimeout = 5000
                    conn.readTimeout = 8000
                    conn.setRequestProperty("User-Agent", "PlayerStream")
                    try {
                        val codigo = conn.responseCode
                        // A 404 counts as a valid empty answer and is cached below. Other errors
                        // return before caching, so the next call retries.
                        if (codigo == 404) return@withContext JSONObject() // sin datos: también vale
                        if (codigo !in 200..299) return@withContext null
                        JSONObject(conn.inputStream.bufferedReader().readText())
                    } finally {
                        conn.disconnect()
                    }
                } catch (e: Exception) {
                    Log.i("PlayerStream", "IntroDB no contesta (${e.javaClass.simpleName}): sin saltos para $imdb")
                    null
                }
            } ?: return emptyMap()
        val datos = HashMap<String, Pair<Double, Double>>()
        for ((tipo, nombre) in TIPOS) {
            val salto = cuerpo.optJSONObject(tipo) ?: continue
            val desde = salto.optDouble("start_sec", Double.NaN)
            val hasta = salto.optDouble("end_sec", Double.NaN)
            // Missing bounds or spans under 3 seconds are dropped. For example, 10.0 to 12.5 is
            // skipped and 10.0 to 13.0 is kept.
            if (!desde.isNaN() && !hasta.isNaN() && hasta - desde >= 3.0) {
                datos[nombre] = desde to hasta
            }
        }
        synchronized(sabido) { sabido[clave] = System.currentTimeMillis() to datos }
        if (datos.isNotEmpty()) {
            val resumen = datos.entries.joinToString(", ") { "${it.key} ${it.value.first.toInt()}-${it.value.second.toInt()}" }
            Log.i("PlayerStream", "IntroDB $imdb ${temporada}x$episodio: $resumen")
        }
        return datos
    }
}
