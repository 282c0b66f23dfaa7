package com.zaldetec.nativa.addons

import com.zaldetec.nativa.addons.app.PedidoDeEnlaces
import com.zaldetec.nativa.catalogo.Proveedores
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Sabidos
import com.zaldetec.nativa.reproductor.Pista
import com.zaldetec.nativa.ui.Traducir
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import org.json.JSONObject

object Enlaces {
    private val probadas = ConcurrentHashMap<String, Pair<Boolean, Int>>()

    private val vivos = ConcurrentHashMap<String, EnVivo>()

    fun moverCriterio(id: String, paso: Int): Boolean {
        val orden = Proveedores.movida(criterios(), id, paso) ?: return false
        Ajustes.poner("orden_enlaces", orden)
        return true
    }

    fun nombreIdioma(id: String): String {
        // Un nombre ya escrito (p. ej. "Inglés") se devuelve tal cual.
        if (id.length > 3 && id.first().isUpperCase() && !id.contains('-')) return id.trim()
        // Only "es-419" keeps its region, so it can map to Latino; any other tag is cut at '-',
        // e.g. "pt-BR" becomes "pt".
        val clave = id.lowercase(Locale.ROOT).trim().let { if (it == "es-419") it else it.substringBefore('-').trim() }
        return when (clave) {
            "es-419", "lat" -> "Latino"
            "es", "esp", "spa", "cas" -> "Español"
            else -> Pista.IDIOMAS[clave] ?: clave.uppercase(Locale.ROOT)
        }
    }

    fun olvidarMalos(addonId: String): Int {
        val huella = Sabidos.huella(addonId)
        // The size check guards v[1].
        val claves = Sabidos.enlaces.claves { v -> v.size >= 2 && v[1] == huella }
        for (clave in claves) Sabidos.enlaces.poner(clave, arrayOf<Any>(2, huella), true)
        // Only failed probes are forgotten; successful ones stay cached.
        val muertos = probadas.filterValues { !it.first }.keys.toList()
        for (clave in muertos) probadas.remove(clave)
        vivos.clear()
        val sitio = Addons.sitio(addonId)
        Log.i("PlayerStream", "Enlaces erróneos olvidados de $sitio: ${claves.size} de la cuenta, ${muertos.size} de aquí")
        // This is the larger of the two counts, not their sum.
        return maxOf(claves.size, muertos.size)
    }

    fun ordenar(lista: List<Enlace>): List<Enlace> = ordenarCon(lista, criterios(), ::puestoDeAddon)

    fun ordenarCon(lista: List<Enlace>, criterios: List<String>, pesoDe: (String) -> Int): List<Enlace> {
        // Each addon's weight is looked up once, not on every comparison.
        val puestos = lista.map { it.addon }.toSet().associateWith { pesoDe(it) }
        return lista.sortedWith { a, b ->
            for (cr in criterios) {
                // Only "puesto" orders anything; other criteria give 0, and sortedWith is stable,
                // so ties keep the input order.
                val d = if (cr == "puesto") puestos.getValue(a.addon) - puestos.getValue(b.addon) else 0
                if (d != 0) return@sortedWith d
            }
            0
        }
    }

    fun puestoDeAddon(addonId: String): Int = ListaEntera.puesto(addonId)

    fun origenDe(bingeGroup: Any?, addonId: String): String {
        val bruto = (bingeGroup as? JSONObject)?.opt("addon") as? String ?: return ""
        val dentro = origenDeLimpio(bruto)
        if (dentro.isEmpty() || dentro.equals(origenDeLimpio(addonId), true)) return ""
        // Cutting by code points keeps surrogate pairs whole: 39 code points plus "…" make 40.
        return if (dentro.codePointCount(0, dentro.length) <= 40) dentro
            else dentro.substring(0, dentro.offsetByCodePoints(0, 39)).trimEnd() + "…"
    }

    fun nombreDelEnlace(nombreMarcado: Any?, addonId: String): String {
        val dentro = nombreDelEnlaceLimpio(nombreMarcado as? String ?: "")
        if (dentro.isEmpty() || dentro.equals(nombreDelEnlaceLimpio(addonId), true)) return ""
        // Same cut as origenDe: 59 code points plus "…" make 60.
        return if (dentro.codePointCount(0, dentro.length) <= 60) dentro
            else dentro.substring(0, dentro.offsetByCodePoints(0, 59)).trimEnd() + "…"
    }

    internal suspend fun pedidoPara(tipo: String, id: String, temporada: Int?, capitulo: Int?): PedidoDeEnlaces {
        val ruta = (if (tipo == "pelicula") "movie" else "tv") + "/$id"
        // Cancellation is rethrown so the coroutine still stops; any other failure falls back to
        // Tmdb.ficha.
        val ficha = (try { Tmdb.traer(ruta) } catch (ce: CancellationException) { throw ce } catch (e: Exception) { null }) ?: Tmdb.ficha(ruta)
        val titulos = listOf("title", "name", "original_title", "original_name").mapNotNull { ficha?.optString(it)?.trim()?.takeIf(String::isNotEmpty) }
        val originales = (titulos + listOfNotNull(tituloEnIngles(ruta, ficha)))
            .distinctBy { it.lowercase() }
        val hermano = if (tipo == "pelicula" || temporada == null || capitulo == null) null else try { Tmdb.nombreDeCapitulo(id, temporada, capitulo) } catch (ce: CancellationException) { throw ce } catch (e: Exception) { null }
        val t2 = ficha?.optInt("number_of_seasons")?.takeIf { it > 0 }
        return PedidoDeEnlaces(tipo, id, temporada, capitulo, originales, hermano, t2) { null }
    }

    private val RE_TRIP_CRITERIO = Pattern.compile("""(\d)\.(\d)""")
    private val RE_TRIP_PESO = Pattern.compile("""(\d)([KMGT]B)""")
    private val RE_ESTILO_PESO = Pattern.compile("""([\d.,]+)\s*([KMGT]?)B""", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)

    fun pesoBonito(s: String): String {
        // "1.5" becomes "1,5"; then "4GB" becomes "4 GB".
        val a = RE_TRIP_CRITERIO.matcher(s).replaceAll("$1,$2")
        return RE_TRIP_PESO.matcher(a).replaceAll("$1 $2")
    }

    /**
     * Units are decimal: "1,5 GB" gives 1.5 and "700 MB" gives 0.7. "1.234,5" becomes "1.234.5",
     * which doesn't parse, so the result is null.
     */
    fun pesoEnGb(s: String): Double? {
        val matcher = RE_ESTILO_PESO
        val m = matcher.matcher(s)
        if (!m.find()) return null
        val cantidad = m.group(1).replace(',', '.').toDoubleOrNull() ?: return null
        // Sin prefijo de unidad la cantidad está en bytes.
        return when (m.group(2).uppercase(Locale.ROOT)) {
            "T" -> cantidad * 1000.0
            "G" -> cantidad
            "M" -> cantidad / 1000.0
            "K" -> cantidad / 1E06
            else -> cantidad / 1E09
        }
    }

    fun porLaNube(enlace: Enlace, listo: String?): Enlace {
        // With no ready id and no keyed cloud, the link is only flagged viaNube and its text is
        // left alone.
        val id = listo ?: (NubeNzb.conClave().firstOrNull()?.first?.id ?: return enlace.copy(viaNube = true))
        val nombre = NubeNzb.nombre(id)
        val marca = if (listo != null) "⚡ $nombre" else "⏳ $nombre · ${Traducir.t("hay que esperar")}"
        // Empty parts are dropped so no stray separator appears.
        val txt = if (enlace.soloSuTexto) enlace.texto else listOf(marca, enlace.texto).filter { it.isNotEmpty() }.joinToString("  ·  ")
        return enlace.copy(
            hayQueEsperar = listo == null,
            alInstante = listo != null,
            nube = id,
            texto = txt,
            viaNube = true,
        )
    }
}
