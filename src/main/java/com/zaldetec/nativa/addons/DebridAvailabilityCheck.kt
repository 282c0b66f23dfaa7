package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Log
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** DEBRID: ¿YA LO TIENE? Chequeo de cache real.
 *  Se pregunta al debrid "¿lo tenéis?" según lo que permita la API de cada host.
 *  true = lo tiene, false = no lo tiene, null = desconocido. */
internal suspend fun debridAvailabilityCheck(host: String, magnet: String, clave: String): Boolean? {
  return try {
    when (host) {
      // REAL-DEBRID: addMagnet ⇒ selectFiles ⇒ info.status ("downloaded" = lo tiene).
      "realdebrid" -> {
        val add = Debrid.pedir(
          "https://api.real-debrid.com/rest/1.0/torrents/addMagnet",
          clave,
          Debrid.form("magnet" to magnet),
          deFondo = true
        )
        // No id means nothing was added, so the answer is unknown and there is nothing to clean
        // up.
        val id = add.second.optString("id").ifEmpty { null } ?: return null
        var cacheado: Boolean? = null
        try {
          Debrid.pedir(
            "https://api.real-debrid.com/rest/1.0/torrents/selectFiles/$id",
            clave,
            Debrid.form("files" to "all"),
            deFondo = true
          )
          // At most three polls, each pending status adding a 700 ms wait, so up to 2.1 s before
          // giving up.
          for (i in 0 until 3) {
            val info = Debrid.pedir(
              "https://api.real-debrid.com/rest/1.0/torrents/info/$id",
              clave,
              deFondo = true
            ).second
            when (info.optString("status")) {
              "downloaded" -> {
                cacheado = true; break
              }
              "queued", "waiting_files_selection", "magnet_conversion" -> delay(700)
              else -> {
                cacheado = false; break
              } // dead / error / …
            }
          }
          // A torrent still pending after the last poll leaves cacheado null, which counts as not
          // cached.
          cacheado == true
        } finally {
          // el torrent añadido se limpia siempre, también si falla o se cancela
          Debrid.noSeCancela { debridCleanup(id, clave) }
        }
      }

      // TORBOX: ¿hash cacheado? (checkcached).
      "torbox" -> {
        // The btih hash is lowercased before checkcached; a magnet without one gives unknown.
        val hash = Regex("btih:([0-9a-zA-Z]+)").find(magnet)?.groupValues?.get(1)?.lowercase()
          ?: return null
        val r = Debrid.pedir(
          "https://api.torbox.app/v1/api/torrents/checkcached?hash=$hash&format=list",
          clave,
          deFondo = true
        )
        // A successful reply with an empty or missing data list means not cached.
        if (r.second.optBoolean("success")) {
          val data = r.second.optJSONArray("data")
          (data?.length() ?: 0) > 0
        } else null
      }

      // ALLDEBRID: magnet/upload ⇒ magnets[0].ready.
            "alldebrid" -> {
              val url = Debrid.ad("magnet/upload", "magnets[]" to magnet)
              val r = Debrid.pedir(url, clave, deFondo = true)
              val arr = r.second.optJSONObject("data")?.optJSONArray("magnets")
              val m = arr?.optJSONObject(0) ?: return null
              // Cleanup runs only when the upload returned no error and an id.
              if (m.has("error")) null else {
                // el magnet subido para consultar se borra de la cuenta
                m.opt("id")?.let { magnetId -> Debrid.noSeCancela { debridCleanupId(magnetId, clave) } }
                m.optBoolean("ready")
              }
            }
      // PREMIUMIZE: ¿hash cacheado? (cache/check ⇒ response[0]).
      "premiumize" -> {
        val url = "https://www.premiumize.me/api/cache/check?apikey=${URLEncoder.encode(clave, "UTF-8")}&items[]=${URLEncoder.encode(magnet, "UTF-8")}"
        val r = Debrid.pedir(url, deFondo = true)
        // A successful status with no first response entry reads as false through optBoolean.
        if (r.second.optString("status") == "success") r.second.optJSONArray("response")?.optBoolean(0) else null
      }
      else -> null // host sin chequeo de cache
    }
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    // Any failure is logged by exception type only and reported as unknown.
    Log.w(
      "PlayerStream",
      "Debrid ${Debrid.NOMBRES[host]} ¿lo tiene?: ${e.javaClass.simpleName}"
    ); null
  } // ante un error, desconocido
}
