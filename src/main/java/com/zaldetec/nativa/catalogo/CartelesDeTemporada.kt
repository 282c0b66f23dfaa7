package com.zaldetec.nativa.catalogo

import android.util.Log

import java.util.HashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

/**
 * Los CARTELES de las temporadas de una serie: los de la ficha de TMDB o, si [Tmdb.esLibre],
 * los oficiales de TheTVDB. Lo hallado en TheTVDB se guarda por serie; si falla, se registra
 * y la serie queda sin carteles.
 */
object CartelesDeTemporada {
    // A qué serie corresponde cada conjunto: también los vacíos, para no rebuscar.
    private val sabido = ConcurrentHashMap<String, Map<Int, String>>()

    // Los carteles de temporada que ya trae la ficha de TMDB.
    private fun deTmdb(data: JSONObject): Map<Int, String> {
        val temps = data.optJSONArray("seasons") ?: return emptyMap()
        val out = HashMap<Int, String>()
        for (i in 0 until temps.length()) {
            val temp = temps.optJSONObject(i) ?: continue
            // The isNull check is needed because org.json's optString turns a JSON null into the
            // text "null".
            val cartel = if (temp.isNull("poster_path")) "" else temp.optString("poster_path")
            if (cartel.isNotEmpty() && temp.has("season_number"))
                out[temp.optInt("season_number")] = cartel
        }
        return out
    }

    // null si TheTVDB no responde; vacío si no hay nada que buscar.
    private suspend fun deTvdb(type: String): Map<Int, String>? {
        if (!ImagenesTvdb.activoPara(type)) return emptyMap()
        val id = ImagenesTvdb.de(type)
        // NADA is compared by identity and means TheTVDB did not answer, so the result is null and
        // is not cached.
        if (id === DeTvdb.NADA) return null
        if (id.id <= 0) return emptyMap()
        val data = Tvdb.deLaApp.pedir("/series/${id.id}/extended", "short" to "true")
            ?.optJSONObject("data") ?: return null
        val temps = data.optJSONArray("seasons") ?: return emptyMap()
        val out = HashMap<Int, String>()
        for (i in 0 until temps.length()) {
            val temp = temps.optJSONObject(i) ?: continue
            if (temp.optJSONObject("type")?.optString("type") != "official" || !temp.has("number")) continue
            val imagen = if (temp.isNull("image")) "" else temp.optString("image")
            // The first official image seen for a season number wins.
            if (imagen.startsWith("http")) out.putIfAbsent(temp.optInt("number"), imagen)
        }
        Log.i("PlayerStream", "Carteles de temporada de $type (TheTVDB ${id.id}): ${out.size}")
        return out
    }

    /** Los carteles de las temporadas y sus números, de donde toque según la fuente de imágenes. */
    suspend fun de(type: String, data: JSONObject): Map<Int, String> {
        val clave = "tv/$type"
        // The TMDB data is re-read on each call and is never cached.
        if (!Tmdb.esLibre) return deTmdb(data)
        sabido[clave]?.let { return it }
        val out = try {
            deTvdb(clave)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("PlayerStream", "Carteles de temporada de $clave: ${e.javaClass.simpleName}")
            null
        }
        // Only non-null results are stored, empty ones included, so a series whose lookup failed
        // is searched again on the next call.
        out?.let { sabido[clave] = it }
        return out ?: emptyMap()
    }
}
