package com.zaldetec.nativa.addons

import com.zaldetec.nativa.addons.app.AddonsApp
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Sabidos
import com.zaldetec.nativa.motor.ReglasTorrent
import com.zaldetec.nativa.motor.ViaTorrent
import com.zaldetec.nativa.pantallas.NumeracionDeEnlaces
import com.zaldetec.nativa.telegram.Bots
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object Enlaces {
    private val NO_ES_IDIOMA: Set<String>
    internal val probadas: ConcurrentHashMap<String, Pair<*, *>>
    private val vivos: ConcurrentHashMap<String, EnVivo>
    private val ultimoDe: ConcurrentHashMap<String, EnVivo>
    internal val sinCopiaEnElDebrid: ConcurrentHashMap.KeySetView<String, Boolean>

    @Volatile
    private var viendo: () -> Any?

    /** Olvida los enlaces erróneos de una obra (aquí, en la cuenta y en los
     *  addons) y la vuelve a pedir. Devuelve la nueva lista en vivo y las
     *  claves olvidadas. */
    fun resetearDe(vivo: EnVivo): Pair<EnVivo, Set<String>> {
        val sabidos = Sabidos
        // With the same key in apartados and enlaces, associateBy keeps the last one, so the entry
        // from enlaces wins.
        val porClave = (vivo.apartados.values + vivo.enlaces).associateBy { it.clave }
        val titulo = ReglasReseteo.titulo(vivo.tipo, vivo.tmdb, vivo.temporada, vivo.episodio)
        val marcadosApartados = vivo.apartados.values.map { marcado(sabidos, it) }
        val marcadosEnlaces = vivo.enlaces.map { marcado(sabidos, it) }
        val urlsAddons = Addons.conEnlaces(vivo.tipo)
            .filter { !Servidor.es(it.url) }
            .map { it.url }
        val plan = ReglasReseteo.plan(
            titulo,
            marcadosApartados,
            marcadosEnlaces,
            { clave: String -> porClave[clave] },
            sabidos::huella,
            vivos.keys.toList(),
            urlsAddons,
            { clave: String -> probadas.containsKey(clave) },
            { url: String -> sinCopiaEnElDebrid.contains(url) }
        )
        for (clave in plan.olvidarAqui) {
            probadas.remove(clave)
        }
        for ((clave, url) in plan.olvidarEnCuenta) {
            sabidos.enlaces.poner(clave, arrayOf<Any?>(2, url), true)
        }
        // porClave was built before anything was removed, so it still finds the URLs of the
        // forgotten keys.
        for (url in plan.olvidarAqui.mapNotNull { porClave[it]?.url }) {
            sinCopiaEnElDebrid.remove(url)
        }
        for (clave in plan.vivosFuera) {
            vivos.remove(clave)
        }
        // Without this, the next request for the title could get the previous list back.
        ultimoDe.remove(titulo)
        val guardado = Tmdb.guardado(
            "imdb:" + (if (vivo.tipo == "pelicula") "movie" else "tv") + "/" + vivo.tmdb
        )
        // An empty id counts as having no IMDb id.
        val imdb = guardado?.optString("id")?.let { if (it.isEmpty()) null else it }
        // Las series pueden ir con otra numeración que la de TMDB.
        val (temporada, episodio) =
            if (vivo.tipo == "serie" && vivo.temporada != null && vivo.episodio != null) {
                NumeracionDeEnlaces.aTmdb(vivo.tmdb, vivo.temporada, vivo.episodio)
            } else {
                Pair(vivo.temporada, vivo.episodio)
            }
        for (url in plan.pedirSinCache) {
            Addons.olvidarStreams(url, vivo.tipo, vivo.tmdb, imdb, vivo.temporada, vivo.episodio)
            // When the addon numbering differs from TMDB's, streams are cached under both, so both
            // pairs are forgotten.
            if (temporada != vivo.temporada || episodio != vivo.episodio) {
                Addons.olvidarStreams(url, vivo.tipo, vivo.tmdb, imdb, temporada, episodio)
            }
        }
        // Only an obra already known to have links keeps its state; null and false are both
        // forgotten.
        if (Disponibles.estado(vivo.tipo, vivo.tmdb) != true) {
            Disponibles.olvidar(vivo.tipo, vivo.tmdb)
        }
        // The old fetch is stopped before the new list starts, so two fetches never run for the
        // same obra.
        vivo.trabajo?.cancel(null)
        // Addons in plan.sinPedir are not asked this time.
        val nuevo = enVivo(vivo.tipo, vivo.tmdb, vivo.temporada, vivo.episodio, plan.sinPedir)
        Log.i(
            "PlayerStream",
            "Resetear enlaces err\u00f3neos de $titulo: ${plan.olvidarAqui.size} olvidados (" +
                "${plan.olvidarEnCuenta.size} de la cuenta), ${plan.vivosFuera.size} listas guardadas fuera, " +
                "${plan.pedirSinCache.size} addons otra vez, ${plan.sinPedir.size} sin pedir (frenados o ca\u00eddos)"
        )
        return Pair(nuevo, plan.olvidarAqui)
    }

    /** Si nuestro addon cambió de versión, se olvidan una vez sus enlaces
     *  erróneos y las obras marcadas sin enlaces. */
    fun resetearSiCambioNuestroAddon(url: String, manifiesto: JSONObject?, version: String) {
        if (manifiesto?.optString("id") == "org.appdedicada.enlaces" && version.isNotEmpty()) {
            val huella = Sabidos.huella(url)
            val reseteados = Datos.leer("enlaces_reseteados")
            // The mark joins the addon version and the app version, so the reset runs once per
            // pair, and a change in either runs it again.
            val marca = version + "|0.5.10"
            // optString gives an empty string when this huella has no mark yet, so the first time
            // always resets.
            if (reseteados.optString(huella) != marca) {
                val olvidados = olvidarMalos(url)
                Disponibles.olvidarLosNo()
                reseteados.put(huella, marca)
                Datos.guardar("enlaces_reseteados") { reseteados }
                Log.i(
                    "PlayerStream",
                    "Addon Enlaces $version (app 0.5.10): enlaces err\u00f3neos reseteados ($olvidados" +
                        ") y las obras sin enlaces, a mirar otra vez"
                )
            }
        }
    }

    /** Resolución · peso · idiomas; sin nada de eso, el fichero o "?". */
    fun rotulo(enlace: Enlace): String {
        val resolucion = enlace.resolucion.takeIf { it.isNotEmpty() }
        val peso = enlace.peso.takeIf { it.isNotEmpty() }?.let { pesoBonito(it) }
        val idiomas = idiomasDe(enlace).take(3).joinToString(", ")
        val texto = listOfNotNull(resolucion, peso, idiomas.takeIf { it.isNotEmpty() })
            .joinToString(" \u00b7 ")
        if (texto.isEmpty()) {
            val fichero = enlace.fichero
            return if (fichero.isEmpty()) "?" else fichero
        }
        return texto
    }

    fun setViendo(viendo: () -> Any?) {
        Enlaces.viendo = viendo
    }

    fun sinVideosDeError(enlace: Enlace): Boolean =
        Bots.es(enlace) || Local.es(enlace.url) || AddonsApp.deEnlace(enlace.url) != null

    fun subsPropios(enlace: Enlace) =
        enlace.subs.map { (url, idioma) -> Triple(url, idioma, addonAPintar(enlace)) }

    /** Nombre del idioma (si lo es), título y extra de una pista, separados por espacios. */
    fun textoDePista(idioma: String?, titulo: String?, extra: String?): String {
        val codigo = idioma?.trim() ?: ""
        // Codes in NO_ES_IDIOMA are matched in lower case and get no name.
        val nombre = if (codigo.lowercase(Locale.ROOT) in NO_ES_IDIOMA) "" else nombreIdioma(codigo)
        return listOf(nombre, (titulo ?: "").trim(), (extra ?: "").trim())
            .filter { it.isNotEmpty() }
            .joinToString(" ")
    }

    /** Hasta 12 líneas y 600 caracteres: la primera con el nombre, luego la descripción. */
    fun textoDelAddon(nombre: Any?, descripcion: Any?): String {
        // All lines of the name become one first line, and empty lines are dropped before the
        // limit of 12.
        val todas = (listOf(lineas(nombre).joinToString(" ")) + lineas(descripcion))
            .filter { it.isNotEmpty() }
        val texto = todas.take(12).joinToString("\n")
        // Counting code points keeps surrogate pairs whole; 599 code points plus the ellipsis make
        // 600.
        return if (texto.codePointCount(0, texto.length) > 600) {
            texto.substring(0, texto.offsetByCodePoints(0, 599)).trimEnd() + "\u2026"
        } else {
            texto
        }
    }

    /** Si el enlace pasa los filtros de idioma, calidad y peso elegidos. */
    fun vale(enlace: Enlace): Boolean {
        // Addons without filters skip every check below.
        if (Addons.sinFiltros(enlace.addon)) {
            return true
        }
        val elegidos = idiomasElegidos()
        if (elegidos.isNotEmpty()) {
            val idiomas = idiomasDe(enlace)
            // A link with no language passes only when "Sin idioma" is among the choices.
            if (idiomas.none { it in elegidos } && !(idiomas.isEmpty() && "Sin idioma" in elegidos)) {
                return false
            }
        }
        val calidad = calidad(enlace)
        // A value of 0 for any limit means no limit.
        val calidadMin = Ajustes.numero("calidad_min", 0.0).toInt()
        val calidadMax = Ajustes.numero("calidad_max", 0.0).toInt()
        // A quality of 0 means unknown; such links are hidden as soon as any quality limit is set
        // or the option asks for it.
        if (calidad == 0 && (calidadMin > 0 || calidadMax > 0 || Ajustes.si("ocultar_sin_resolucion"))) {
            return false
        }
        if (calidadMin > 0 && calidad < calidadMin) {
            return false
        }
        if (calidadMax > 0 && calidad > calidadMax) {
            return false
        }
        val gb = pesoEnGb(enlace.peso)
        val pesoMin = Ajustes.numero("peso_min", 0.0)
        val pesoMax = Ajustes.numero("peso_max", 0.0)
        if (gb == null && (pesoMin > 0.0 || pesoMax > 0.0 || Ajustes.si("ocultar_sin_peso"))) {
            return false
        }
        if (gb != null && pesoMin > 0.0 && gb < pesoMin) {
            return false
        }
        // Null only gets here when no weight limit is set; with peso_max 4.0, a 5.2 GB link fails.
        return gb == null || !(pesoMax > 0.0) || !(gb > pesoMax)
    }

    fun viaTorrent(): ViaTorrent =
        ReglasTorrent.via(Debrid.hayAlguno(), Ajustes.si("torrents_sin_debrid", true))
}
