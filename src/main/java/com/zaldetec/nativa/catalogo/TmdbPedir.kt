package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Red
import kotlinx.coroutines.delay
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import kotlin.coroutines.coroutineContext

/** Una consulta a TMDB. Con clave, fuera de PlayerStream y en rutas que no son de TVDB,
 *  usa la API de TMDB con el idioma pedido; si no, cae al espejo libre (Libre).
 *  Texto ya limpio. null si Red.ya o si falla. */
internal suspend fun pedirTmdb(
    ruta: String, idiomaDe: String?, extra: Array<out Pair<String, Any?>>,
): JSONObject? {
    if (Red.ya) return null
    val clave = Tmdb.clave
    // La clave va como query `api_key`.
    if (clave != null) {
        // The context element blocks the direct API only when its si flag is true.
        val aviso = coroutineContext[Tmdb.DePlayerStream]?.takeIf { it.si }
        if (aviso == null && !Tmdb.esDeTvdb(ruta)) {
        val u = (Tmdb.API + ruta).toHttpUrl().newBuilder()
        u.addQueryParameter("api_key", clave)
        if (!idiomaDe.isNullOrEmpty()) u.addQueryParameter("language", idiomaDe)
        // Null extras are skipped; a repeated key becomes a repeated query parameter.
        for ((k, v) in extra) if (v != null) u.addQueryParameter(k, v.toString())
        return pedirDirecto(u.build(), ruta, 4)
        }
    }
    // Sin clave: el espejo libre (Libre), con los extra no nulos pasados como texto.
    val idioma = if (idiomaDe.isNullOrEmpty()) "en-US" else idiomaDe
    // When a key repeats, toMap keeps its last value.
    val q = extra.mapNotNull { (k, v) -> v?.let { k to v.toString() } }.toMap()
    val crudo = Libre.pedir(ruta, idioma, q) ?: return null
    return SinopsisLimpia.enJson(crudo, Tmdb.fichas.titulosDeSerie(ruta))
}

/** Petición GET con la URL ya armada. Con 429 espera lo que indique Retry-After
 *  (ReglasRed.esperaRetryMs) y reintenta; con un error espera cada vez más y reintenta,
 *  hasta maxAttempts veces. */
private suspend fun pedirDirecto(
    url: HttpUrl, ruta: String, maxAttempts: Int,
): JSONObject? {
    repeat(maxAttempts) { intento ->
        try {
            val pet = Request.Builder().url(url).build()
            val resp = Tmdb.red.newCall(pet).execute()
            val codigo = resp.code
            resp.use { r ->
                when (codigo) {
                    200 -> return SinopsisLimpia.enJson(JSONObject(r.body!!.string()), Tmdb.fichas.titulosDeSerie(ruta))
                    // 404 returns an empty object rather than null, keeping "not found" apart from
                    // failure.
                    404 -> return JSONObject()
                    // A 429 uses up an attempt, and the loop then retries.
                    429 -> delay(ReglasRed.esperaRetryMs(r.header("Retry-After")))
                    else -> {
                        Log.w("PlayerStream", "TMDB $ruta: HTTP $codigo")
                        return null
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("PlayerStream", "TMDB $ruta: ${e.javaClass.simpleName}")
            // Waits 1 s, 2 s, 3 s, 4 s for attempts 0–3, even after the last one.
            delay(1000L + intento * 1000L)
        }
    }
    return null
}
