package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Sabidos
import org.json.JSONArray
import org.json.JSONObject

/**
 * Debrid: resuelve los enlaces con las claves de las cuentas de debrid
 * configuradas.
 */
object Debrid {

    // Canal por el que se avisa de una cuenta vencida o por vencer.
    @Volatile
    private var avisar: (String) -> Unit = {}

    /** Debrids admitidos, en orden de preferencia. */
    private val ORDEN = listOf("alldebrid", "realdebrid", "premiumize", "debridlink", "torbox")
    private val NOMBRES = mapOf(
        "alldebrid" to "AllDebrid",
        "realdebrid" to "Real-Debrid",
        "premiumize" to "Premiumize",
        "debridlink" to "Debrid-Link",
        "torbox" to "TorBox",
    )

    /** Caché en memoria de las cuentas ya consultadas, por debrid, con el
     *  momento (en milisegundos) de la consulta. Guarda también las que
     *  no tienen cuenta (null). */
    private val cuentas = java.util.concurrent.ConcurrentHashMap<String, Pair<ReglasMalo.CuentaDebrid?, Long>>()

    /** Cuándo (en segundos) se avisó por última vez de cada aviso. */
    private val avisados = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /** Desbloquea un magnet en AllDebrid: lo sube, y si ya está en su
     *  caché busca la lista de archivos, elige uno y lo desbloquea. Si no
     *  está en caché lo borra de la cuenta y falla. */
    private suspend fun adTorrent(magnet: String, clave: String, fileIdx: Int?, buscado: String): Desbloqueado? {
        val subida = pedir(ad("magnet/upload", "magnets[]" to magnet), clave).second as JSONObject
        val m = subida.optJSONObject("data")?.optJSONArray("magnets")?.optJSONObject(0)
            ?: throw FalloDebrid(errorAd(subida) ?: "no dio el enlace")
        val error = m.optJSONObject("error")
        if (error != null) throw FalloDebrid(errorAd(m) ?: error.optString("message"))
        val id = m.opt("id")?.toString() ?: throw FalloDebrid("no dio el enlace")
        // A failed delete is ignored so the caller always gets the "not in cache" error.
        if (!m.optBoolean("ready")) {
            // No sirve dejarlo bajando en la cuenta.
            try {
                pedir(ad("magnet/delete", "id" to id), clave)
            } catch (e: Exception) {
            }
            throw FalloDebrid("no lo tiene en su cach\u00e9")
        }
        val archivos = ArrayList<Triple<String, String, Long>>()
        val estado = (pedir(ad("magnet/status", "id" to id), clave).second as JSONObject)
            .optJSONObject("data")?.opt("magnets")
        // "magnets" puede venir como objeto o como lista.
        val mag = (estado as? JSONObject) ?: (estado as? JSONArray)?.optJSONObject(0)
        val links = mag?.optJSONArray("links")
        if (links != null) {
            for (i in 0 until links.length()) {
                val l = links.optJSONObject(i) ?: continue
                archivos.add(Triple(l.optString("link"), l.optString("filename"), l.optLong("size")))
            }
        }
        // magnet/files is asked only when magnet/status returned no usable links.
        if (archivos.isEmpty()) {
            val data = (pedir(ad("magnet/files", "id[]" to id), clave).second as JSONObject).optJSONObject("data")
            aplanar(data?.optJSONArray("magnets")?.optJSONObject(0)?.optJSONArray("files"), "", archivos)
        }
        val elegido = elegir(archivos, fileIdx, buscado) ?: throw FalloDebrid("el torrent no tiene v\u00eddeo")
        val d = adDesbloquear(elegido.first, clave) ?: return null
        var nombre = d.nombre
        // If the unlock gave no name, the last segment of the listed path is used.
        if (nombre.isEmpty()) nombre = elegido.second.substringAfterLast('/')
        // The unlocked size is kept when positive; otherwise the size from the file listing is
        // used.
        return d.copy(nombre = nombre, tamano = if (d.tamano > 0L) d.tamano else elegido.third)
    }

    /** Recorre el árbol de archivos de AllDebrid ("n" nombre, "e" hijos,
     *  "l" enlace, "s" tamaño) y junta los archivos con su ruta. */
    private fun aplanar(array: JSONArray?, ruta: String, lista: MutableList<Triple<String, String, Long>>) {
        if (array == null) return
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            // Top-level entries get no leading slash, so paths look like "Folder/sub/a.mkv".
            val nombre = if (ruta.isEmpty()) o.optString("n") else "$ruta/${o.optString("n")}"
            // A node with "e" is a folder and is walked recursively. A node with neither "e" nor
            // "l" is skipped.
            if (o.has("e")) aplanar(o.optJSONArray("e"), nombre, lista)
            else if (o.has("l")) lista.add(Triple(o.optString("l"), nombre, o.optLong("s")))
        }
    }

    /** Avisa si LA cuenta de ESTE debrid está vencida o por vencer. El
     *  aviso de por vencer se recuerda en disco para no repetirlo antes
     *  de que toque. */
    private fun avisarSiToca(s: String, debrid: ReglasMalo.CuentaDebrid) {
        val ahora = System.currentTimeMillis() / 1000L
        val msg = ReglasMalo.avisoDeCuenta(NOMBRES[s] ?: s, debrid, ahora) ?: return
        // Expired accounts are throttled only by the in-memory key "caducado|<debrid>", not by the
        // saved file.
        if (ReglasMalo.caducada(debrid)) {
            avisarUnaVez("caducado|$s", msg); return
        }
        // If reading fails, it starts from an empty object, so the notice can still go out.
        val av = try { Datos.leer("avisos_debrid") } catch (e: Exception) { org.json.JSONObject() }
        // A stored 0 or a missing entry becomes null, which tocaAvisar receives as never notified.
        val ultimo = av.optLong(s, 0L).takeIf { it > 0L }
        if (!ReglasMalo.tocaAvisar(ultimo, ahora)) return
        try { Datos.guardar("avisos_debrid") {
            av.put(s, ahora)
        } } catch (e: Exception) { /* si no se puede guardar, se avisa igual */ }
        Log.i("PlayerStream", "Debrid ${NOMBRES[s]}: aviso de que caduca pronto")
        avisar(msg)
    }

    /** Avisa de `s` sólo si tocaAvisar dice que toca desde el último
     *  aviso con esa misma clave (guardado en memoria). */
    private fun avisarUnaVez(s: String, s1: String) {
        val ahora = System.currentTimeMillis() / 1000L
        if (!ReglasMalo.tocaAvisar(avisados[s], ahora)) return
        avisados[s] = ahora
        Log.i("PlayerStream", "Aviso del debrid: ${s.substringBefore('|')}")
        avisar(s1)
    }

    /** Las claves que probar, en orden, para ESTE enlace: la del debrid
     *  pedido o las de todo el orden. Si no hay ninguna configurada, las
     *  que traen la dirección del enlace o la de su addon. */
    private fun clavesPara(s: String?, enlace: Enlace?): List<Pair<String, String>> {
        val todas = claves()
        // An empty debrid name is treated like null, so every debrid in ORDEN is tried in order.
        val claves = if (!s.isNullOrEmpty()) listOf(s) else ORDEN
        val prueba = ArrayList<Pair<String, String>>()
        for (k in claves) todas[k]?.let { prueba.add(Pair(k, it)) }
        // Keys are taken from the link or addon address only when no configured key matched. They
        // are filtered to the requested debrid if one was given, and duplicates are dropped.
        if (prueba.isEmpty() && enlace != null) {
            val urls = (ReglasMalo.clavesDeLaDireccion(enlace.url) +
                ReglasMalo.clavesDeLaDireccion(enlace.addon))
                .filter { s.isNullOrEmpty() || it.first == s }.distinct()
            return urls
        }
        return prueba
    }

    /** Las claves configuradas, en el orden de preferencia. */
    private fun conClave(): List<Pair<String, String>> =
        ORDEN.mapNotNull { k -> claves()[k]?.let { k to it } }

    /** Estado guardado de la cuenta de esta clave, si todavía está
     *  fresco: una hora si tiene cuenta, diez minutos si no. */
    private fun cuentaConGuardada(k: String): Pair<ReglasMalo.CuentaDebrid?, Long>? {
        val guardada = cuentas[k] ?: return null
        val (hit, cuando) = guardada
        // A cached lookup stays fresh for one hour if it found an account and ten minutes if it
        // found none. An entry saved at 0 ms with an account is reused until 3,600,000 ms.
        val vida = if (hit != null) 3600_000L else 600_000L
        return if (System.currentTimeMillis() - cuando < vida) guardada else null
    }

    /** Apunta en Sabidos.debrid, bajo `hash|nombre`, cómo resultó el
     *  desbloqueo del torrent. */
    private fun desbloquearTorrentApuntar(eraCacheado: Boolean, nombre: String?, hash: String, cayóUna: Boolean) {
        // Only recorded when the torrent was cached and a name is known.
        if (eraCacheado && nombre != null) Sabidos.debrid.poner("$hash|$nombre", cayóUna)
    }

    /** Pide a Debrid-Link el enlace directo de un archivo. */
    private suspend fun dlDesbloquear(url: String, clave: String): Desbloqueado? {
        val r = pedir(
            "https://debrid-link.com/api/v2/downloader/add", clave, json(JSONObject().put("url", url))
        ).second as JSONObject
        // An unsuccessful reply throws. A success without "value" or without "downloadUrl" returns
        // null instead.
        if (!r.optBoolean("success")) throw FalloDebrid(r.optString("error").ifEmpty { "no dio el enlace" })
        val v = r.optJSONObject("value") ?: return null
        val directo = v.optString("downloadUrl")
        if (directo.isEmpty()) return null
        return Desbloqueado(directo, v.optString("name"), v.optLong("size"), "Debrid-Link")
    }
}
