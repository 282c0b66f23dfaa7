package com.zaldetec.nativa.tv

import java.io.IOException
import java.io.StringReader
import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONObject
import com.zaldetec.nativa.addons.Addons

/**
 * Canales de tele de los addons: sus catálogos de tipo tv/channel dan los canales y, al abrir uno,
 * sus streams dan la fuente.
 */
object AddonsTv {

    private const val TOPE = 5000
    private val TIPOS = setOf("tv", "channel")

    /**
     * URLEncoder turns spaces into "+", which a URL path does not read as a space, so they are
     * rewritten as %20.
     */
    private fun codificar(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    /**
     * The first 6 bytes of the SHA-1 give a 12-hex-character id, always the same for the same URL,
     * so alDia can find an addon's earlier source by id.
     */
    private fun idAddon(base: String): String =
        "addon_" + MessageDigest.getInstance("SHA-1")
            .digest(base.toByteArray(Charsets.UTF_8))
            .take(6).joinToString("") { "%02x".format(it) }

    /** Pide la url y la lee como JSON; null si falla o no es un objeto. */
    private fun json(url: String): Map<*, *>? = try {
        Bajar.lector(Bajar.abrir(url)).use { LectorJson(it).valor() as? Map<*, *> }
    } catch (_: Exception) { null }

    /** Lee cada catálogo del addon, página a página, hasta TOPE canales. */
    private fun leerEscritura(
        catalogos: List<Triple<String, String, String>>, base: String,
        alIncorporar: (Int) -> Unit, escritura: BaseTv.Escritura,
    ) {
        for ((tipo, catId, etiqueta) in catalogos) {
            var salto = 0
            // The cap is checked only before each page, so a full page can carry n a little past
            // TOPE.
            while (escritura.n < TOPE) {
                val cat = codificar(tipo) + "/" + codificar(catId) +
                    if (salto > 0) "/skip=$salto" else ""
                // A page that doesn't arrive or doesn't parse ends this catalog and moves on to
                // the next one, but a FalloRedTv from pagina stops the whole read.
                val metas = pagina("$base/catalog/$cat.json") ?: break
                if (metas.isEmpty()) break
                for (m in metas) {
                    // Metas without an id or a non-blank name are skipped without counting.
                    val id = m["id"]?.toString()?.takeIf { it.isNotEmpty() } ?: continue
                    val nombre = m["name"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: continue
                    val ps = m["playerstream"] as? Map<*, *>
                    val genero = ((m["genres"] as? List<*>)?.firstOrNull()?.toString()
                        ?: (m["genre"] as? List<*>)?.firstOrNull()?.toString())
                        ?.takeIf { it.isNotEmpty() }
                        ?: etiqueta
                    val imagen = m["logo"]?.toString() ?: m["poster"]?.toString().orEmpty()
                    // El playerstream.archivo del canal, tal cual.
                    val arch = (ps?.get("archivo") as? Map<*, *>)?.let {
                        // Here dias stays JSON null when it isn't a number, and deStream reads a
                        // missing or non-positive value as 1.
                        JSONObject()
                            .put("tipo", it["tipo"]?.toString().orEmpty())
                            .put("dias", (it["dias"] as? Number)?.toInt() ?: JSONObject.NULL)
                            .put("fuente", it["fuente"]?.toString().orEmpty())
                    }
                    escritura.poner(
                        "a:$id",
                        nombre.take(200),
                        genero.take(200),
                        imagen.take(1000),
                        (ps?.get("numero") as? Number)?.toInt(),
                        ps?.get("tvg_id")?.toString().orEmpty(),
                        "",
                        // Lo que abrir() pide luego al addon: el tipo del catálogo y el id del canal.
                        "addon:$tipo:$id",
                        emptyMap(),
                        arch,
                        emptyMap(),
                    )
                    alIncorporar(escritura.n)
                }
                // Skip advances by what was received. With pages of 20, 20 and 7, it asks for skip
                // 0, 20 and 40, then stops.
                salto += metas.size
                // A page shorter than 20 is taken as the last one.
                if (metas.size < 20) break
            }
        }
        // n counts across every catalog, so this throws only when none of them gave a channel.
        if (escritura.n == 0) throw FalloTv("El addon no da ningún canal.")
    }

    /**
     * Pone al día las fuentes de tele de los addons activos. Un addon sin manifiesto aún conserva su
     * fuente anterior; uno con manifiesto entra solo si da canales.
     */
    fun alDia(despertar: Boolean = false) {
        if (!Tv.iniciada) return
        val elegidos = Addons.lista.filterNot { it.desactivado }.mapNotNull { puesto ->
            val est = Addons.estado(puesto.url)
            val m = est?.manifiesto
            when {
                // Manifiesto al día: entra si en realidad da canales.
                m != null && catalogos(m).isNotEmpty() ->
                    FuenteTv(
                        idAddon(puesto.url), "addon", Addons.nombre(puesto),
                        puesto.url, false,
                    )
                // Manifiesto aún por venir: queda la fuente anterior, si la hay.
                m == null -> Tv.lista.firstOrNull { it.id == idAddon(puesto.url) }
                else -> null
            }
        }
        val (quitar, poner) = Tv.ponerDeAddons(elegidos)
        // Con despertar, se avisa de todos los addons de la lista.
        val avisar = if (despertar) Addons.lista.map { idAddon(it.url) }.toSet() else null
        Tv.alDiaDeAddons(quitar, poner, avisar)
    }

    fun catalogos(manifiesto: JSONObject?): List<Triple<String, String, String>> {
        if (manifiesto == null) return emptyList()
        val mapa = try {
            // Converting through the text form lets catalogosDe work on the same Map form that
            // LectorJson gives for pages.
            LectorJson(StringReader(manifiesto.toString())).valor() as? Map<*, *>
        } catch (_: Exception) {
            null
        }
        return catalogosDe(mapa)
    }

    /** Un mapa → sus catálogos tele (tipo, id, nombre). */
    fun catalogosDe(mapa: Map<*, *>?): List<Triple<String, String, String>> {
        val cats = mapa?.get("catalogs") as? List<*> ?: return emptyList()
        return cats.mapNotNull { cat ->
            val c = cat as? Map<*, *> ?: return@mapNotNull null
            val tipo = c["type"]?.toString().orEmpty()
            val catId = c["id"]?.toString().orEmpty()
            if (tipo !in TIPOS || catId.isEmpty()) return@mapNotNull null
            // Fuera los que exigen algún extra que no sea genre ni skip.
            val extras = c["extra"] as? List<*>
            val extra = extras.orEmpty().all { e ->
                val x = e as? Map<*, *>
                // Entries that are not maps, or are not required, never exclude a catalog.
                x == null || x["isRequired"] != true || x["name"]?.toString() in setOf("genre", "skip")
            }
            if (!extra) return@mapNotNull null
            // Without a name, the catalog id becomes its label.
            Triple(tipo, catId, (c["name"]?.toString()?.takeIf { it.isNotEmpty() } ?: catId))
        }
    }

    /**
     * Qué abrir de un stream de addon: su url (solo http), sus cabeceras (behaviorHints.proxyHeaders.request
     * más playerstream.cabeceras), su DRM (playerstream.drm) y su archivo (playerstream.archivo).
     */
    fun deStream(stream: Map<*, *>): AbrirCanal? {
        val url = stream["url"]?.toString()?.takeIf { it.startsWith("http", true) } ?: return null
        val cabeceras = LinkedHashMap<String, String>()
        (((stream["behaviorHints"] as? Map<*, *>)?.get("proxyHeaders") as? Map<*, *>)?.get("request") as? Map<*, *>)?.forEach {
            // The playerstream.cabeceras come later, so they overwrite a proxyHeaders entry with
            // the same normalized name.
            cabeceras[LeerM3u.nombreCabecera(it.key.toString())] = it.value.toString()
        }
        val ps = stream["playerstream"] as? Map<*, *>
        (ps?.get("cabeceras") as? Map<*, *>)?.forEach {
            cabeceras[LeerM3u.nombreCabecera(it.key.toString())] = it.value.toString()
        }
        val drm = ProteccionDrm.deAddon(ps?.get("drm") as? Map<*, *>)
        val archivo = (ps?.get("archivo") as? Map<*, *>)?.let {
            ArchivoCanal(
                it["tipo"]?.toString().orEmpty(),
                (it["dias"] as? Number)?.toInt()?.takeIf { d -> d > 0 } ?: 1,
                it["fuente"]?.toString().orEmpty(),
            )
        }
        return AbrirCanal(url, cabeceras, drm, archivo)
    }

    fun abrir(fuente: FuenteTv, id: String): AbrirCanal? {
        // El id es "addon:<tipo>:<id del canal>".
        val partes = id.removePrefix("addon:").split(':', limit = 2)
        if (partes.size < 2) return null
        val tipo = partes[0]
        val itemId = partes[1]
        val base = Addons.base(fuente.url)
        val streams = (json("$base/stream/${codificar(tipo)}/${codificar(itemId)}.json")
            ?.get("streams") as? List<*>)?.filterIsInstance<Map<*, *>>().orEmpty()
        // Sin ningún stream con url: se prueban los del primer vídeo del meta o, si no los trae,
        // los que den los streams con el id de ese vídeo.
        val colgado = if (streams.any { it["url"] != null }) streams else {
            val segundo = (json("$base/meta/${codificar(tipo)}/${codificar(itemId)}.json")
                ?.get("meta") as? Map<*, *>)
                ?.get("videos") as? List<*>
            val el = segundo?.firstOrNull() as? Map<*, *>
            (el?.get("streams") as? List<*>)?.filterIsInstance<Map<*, *>>()
                ?: el?.get("id")?.toString()?.let { otroId ->
                    (json("$base/stream/${codificar(tipo)}/${codificar(otroId)}.json")
                        ?.get("streams") as? List<*>)
                        ?.filterIsInstance<Map<*, *>>()
                }
                ?: emptyList()
        }
        // Gana el primer stream que acepte deStream.
        for (stream in colgado) deStream(stream)?.let { return it }
        return null
    }

    /** Lee los canales de un addon a la base; devuelve cuántos y la guía XMLTV, si la publica. */
    fun leer(
        fuente: FuenteTv, escritura: BaseTv,
        alIncorporar: (Int) -> Unit,
    ): Pair<Int?, String?> {
        val est = Addons.estado(fuente.url)
            ?: throw FalloTv("El addon aún no ha contestado.")
        val m = est.manifiesto ?: throw FalloTv("El addon aún no ha contestado.")
        val base = Addons.base(fuente.url)
        val catalogos = catalogos(m).ifEmpty {
            throw FalloTv("El addon ya no da canales en directo.")
        }
        val leidos = escritura.reponerCanales(fuente.id) { esc ->
            leerEscritura(catalogos, base, alIncorporar, esc)
        }
        // Guía XMLTV que publique el addon en playerstream.xmltv.
        val epg = m.optJSONObject("playerstream")?.optString("xmltv")
            ?.takeIf { it.startsWith("http", true) }
        return leidos to epg
    }

    /**
     * Una página del catálogo de un addon: sus metas, o null si no llega o no se entiende.
     * Un FalloRedTv al abrirla sigue su camino, y un corte de red al leerla se vuelve FalloRedTv.
     */
    internal fun pagina(
        url: String,
        abrir: (String) -> java.io.InputStream = { Bajar.abrir(it) },
    ): List<Map<*, *>>? {
        val llegado = try {
            abrir(url)
        } catch (error: FalloRedTv) {
            throw error
        } catch (_: Exception) {
            null
        } ?: return null
        return try {
            (Bajar.lector(llegado).use { LectorJson(it).valor() as? Map<*, *> }
                ?.get("metas") as? List<*>)?.filterIsInstance<Map<*, *>>()
        } catch (e: IOException) {
            throw FalloRedTv("No responde (${e.javaClass.simpleName}).")
        } catch (_: Exception) { null }
    }
}
