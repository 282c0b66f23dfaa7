package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.usenet.UsenetEnlaces
import java.net.URL
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Pide los enlaces de un addon para lo que se está viendo y los va pasando a la pantalla. */
internal class PedirAlAddon(
    private val puesto: AddonPuesto, private val vivo: Enlaces.EnVivo, private val imdb: String?,
    private val tT: Int?, private val eT: Int?,
    private val pruebas: ArrayList<Job>, private val aProbar: Ref.IntRef, private val clave: String?,
) {
    /** Describe para el registro un enlace sin idioma: de dónde sale y si es hoster o se lee su cabecera. */
    private fun describir(e: Enlace): String = buildString {
        // A URL that fails to parse shows as "?" rather than throwing.
        append(" · sin idioma: ${if (e.torrent) "torrent" else e.url?.let { runCatching { URL(it).host }.getOrNull() } ?: "?"}")
        if (e.hoster) append(" (hoster)")
        if (Enlaces.leible(e)) append(" (se lee su cabecera)")
    }

    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        val t = Addons.nombre(puesto)
        try {
            val porImdb = Addons.capacidades(Addons.estado(puesto.url)?.manifiesto)[vivo.tipo] == "tt"
            // Un addon que solo entiende ids de IMDb no tiene nada que dar sin uno.
            if (porImdb && imdb == null) return
            // Un servidor propio o un addon dedicado recibe la temporada y el episodio traducidos.
            val propio = Servidor.es(puesto.url) || Addons.esDedicado(puesto.url)
            val idResuelta = if (porImdb) imdb else null
            val st = Addons.streams(
                puesto.url, vivo.tipo, vivo.tmdb, idResuelta,
                if (propio) tT else vivo.temporada,
                if (propio) eT else vivo.episodio,
                true, vivo.sinPedir.contains(puesto.url),
            )
            // Los vídeos que son un aviso de error de la cuenta del debrid se apartan del resto.
            val aviso = st.filter { ReglasMalo.videoDeError(it.optString("url")) == ReglasMalo.VideoDeError.CUENTA }
            if (aviso.isNotEmpty()) {
                Debrid.addonSinDebrid(puesto.url)
                val e = Enlaces.deStream(aviso[0], puesto.url, t)
                Log.i("PlayerStream", "Enlaces de $t: el addon dice que su debrid no deja (v\u00eddeo de error de la cuenta)")
                // This is launched in Enlaces.alcance rather than awaited, so the warning doesn't
                // delay listing the remaining links.
                Enlaces.alcance.launch { Enlaces.avisarDeCuenta(e) }
            }
            val validos = if (aviso.isEmpty()) st else st.filter { it !in aviso }
            val idResueltaX = if (porImdb) imdb else null
            val extras = Addons.extras(puesto.url, vivo.tipo, vivo.tmdb, idResueltaX, if (propio) tT else vivo.temporada, if (propio) eT else vivo.episodio)
                .mapNotNull { Enlaces.extraDe(it, t) }
            if (extras.isNotEmpty()) {
                withContext(Dispatchers.Main) { vivo.agregarExtras(extras) }
            }
            val debridActivo = Debrid.hayAlguno()
            val viaTorrent = Enlaces.viaTorrent()
            val directos = validos
                .mapIndexed { i, ob ->
                    Enlaces.deStream(ob, puesto.url, t).copy(
                        claveArchivo = Enlaces.claveDeArchivo(puesto.url, clave, vivo.temporada, vivo.episodio, ob, i),
                        indice = i,
                    )
                }
                .filter { Enlaces.sePuedeAbrir(it, debridActivo, viaTorrent) }
                // Un nzb sin proveedor de usenet para sus servidores solo se puede abrir por la nube.
                .map { e -> if (e.nzb == null || UsenetEnlaces.proveedoresDe(e.servidores).isNotEmpty()) e else Enlaces.porLaNube(e, null) }
                .filter { e ->
                    val malo = Enlaces.esMalo(e)
                    if (malo) vivo.apartados[e.clave] = e
                    !malo
                }
            val leidos: suspend (Enlace) -> Unit = { vivo.leido(it) }
            val conDatos = Enlaces.conDatosDelArchivo(Enlaces.conPesoDelDebrid(directos), leidos)
                .onEach { e -> if (Enlaces.esMalo(e)) vivo.apartados[e.clave] = e }
            val todos = conDatos.filter { !Enlaces.esMalo(it) && Enlaces.vale(it) }
            if (validos.isNotEmpty()) {
                val con = conDatos.count { Enlaces.idiomasDe(it).isNotEmpty() }
                val defectos = conDatos.filter { Enlaces.idiomasDe(it).isEmpty() }.take(3).joinToString("", transform = ::describir)
                Log.i("PlayerStream", "Enlaces de $t: ${validos.size} del addon, ${directos.size} que se pueden abrir, $con con idioma, ${todos.size} pasan los filtros$defectos")
            }
            val seguro = Enlaces.ordenar(todos)
            var torrentAbiertos = 0
            for (e in seguro) {
                // Con debrid se prueban como mucho los cinco primeros.
                if (Enlaces.sinSemillas(e)) {
                    // The counter only advances when debrid is active, so the sixth seedless
                    // torrent onward is skipped. Without debrid, seedless torrents are never shown
                    // or tested.
                    if (debridActivo && torrentAbiertos++ < 5) {
                        // Started jobs go into pruebas so the caller can track them.
                        pruebas.add(Enlaces.alcance.launch { Enlaces.probarTorrent(e, vivo) })
                    }
                    continue
                }
                if (!Enlaces.hayQueProbar(e)) {
                    withContext(Dispatchers.Main) { vivo.agregar(e) }
                    continue
                }
                // No se prueban más de 25 enlaces en total.
                if (aProbar.element < 25) {
                    aProbar.element++
                    withContext(Dispatchers.Main) { vivo.probando(t) }
                    pruebas.add(Enlaces.alcance.launch { Enlaces.probar(e, vivo, t) })
                    continue
                }
                // Past the test limit, torrents and nzbs are dropped, while other links needing a
                // test are shown untested.
                if (e.torrent || e.nzb != null) continue
                withContext(Dispatchers.Main) { vivo.agregar(e) }
            }
        } catch (e: Exception) {
            Log.w("PlayerStream", "Enlaces de ${Addons.sitio(puesto.url)}: ${e.message}")
            withContext(Dispatchers.Main) { vivo.fallo(t, e) }
        } finally {
            // This also runs after the early return for a missing IMDb id and after a failure, so
            // the screen is always told this addon finished.
            withContext(Dispatchers.Main) { vivo.terminado(t) }
        }
    }
}
