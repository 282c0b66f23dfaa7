package com.zaldetec.nativa.addons

import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Red
import com.zaldetec.nativa.pantallas.NumeracionDeEnlaces
import com.zaldetec.nativa.telegram.Bots
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Enlaces {

    // Ámbito de las búsquedas que siguen en segundo plano mientras se piden las demás.
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Pide enlaces de todas las fuentes: los locales, la Red, los bots y los addons.
     * Espera a las tareas que lanza antes de dar el aviso final en el hilo principal.
     */
    private suspend fun pedir(vivo: EnVivo) {
        // Primero, los que ya están en el teléfono.
        if (Addons.localActivo()) {
            val locales = Local.enlaces(vivo.tipo, vivo.tmdb, vivo.temporada, vivo.episodio)
                .filter { vale(it) }
            if (locales.isNotEmpty()) withContext(Dispatchers.Main) { pedirLocales(locales, vivo) }
        }
        // Si la Red es la activa, no hay más que pedir.
        if (Red.ya) {
            // Returning here skips bots, addons, the background searches and pedirFinal.
            withContext(Dispatchers.Main) { pedirYa(vivo) }
            return
        }
        // Los bots de Telegram hablan en la numeración de TMDB, no en la propia del
        // episodio abierto.
        val (temp, epi) = if (vivo.tipo == "serie" && vivo.temporada != null && vivo.episodio != null)
            // Only a serie with both season and episode is converted; otherwise the values pass
            // through unchanged.
            NumeracionDeEnlaces.aTmdb(vivo.tmdb, vivo.temporada, vivo.episodio)
        else vivo.temporada to vivo.episodio
        val botes = Bots.enlaces(vivo.tipo, vivo.tmdb, temp, epi)
        if (botes.isNotEmpty() || Bots.urls().isNotEmpty()) {
            if (botes.isNotEmpty()) {
                Log.i("PlayerStream", "Bots: ${botes.size} enlace(s) de ${vivo.tipo}/${vivo.tmdb}, " +
                    "${botes.count { Enlaces.vale(it) }} pasan los filtros")
            }
        }
        if (botes.isNotEmpty()) {
            val nuevos = Bots.conLoSabido(botes, vivo.tipo, vivo.tmdb, temp, epi)
            withContext(Dispatchers.Main) { pedirBots(nuevos, vivo) }
        }
        // Montados, Easy-Debrid y usenet se piden a la vez, en segundo plano.
        val montados = alcance.launch { pedirMontados(vivo) }
        val easy = alcance.launch { pedirEasy(vivo) }
        val usenet = alcance.launch { pedirUsenet(vivo) }
        val lista = Addons.conEnlaces(vivo.tipo)
        // With no addons for this type, the three background searches are still joined before the
        // final notice.
        if (lista.isEmpty()) {
            montados.join()
            easy.join()
            usenet.join()
            withContext(Dispatchers.Main) { pedirFinal(vivo) }
            return
        }
        // Si algún addon sirve este tipo por IMDb (tt), hace falta su id.
        val tmdbParaImdb = (if (vivo.tipo == "pelicula") "movie" else "tv") + "/" + vivo.tmdb
        // The IMDb id is looked up only when some addon reports "tt" for this type; otherwise it
        // stays null.
        val imdb = if (lista.any { cual -> Addons.capacidades(Addons.estado(cual.url)?.manifiesto)
                .get(vivo.tipo) == "tt" }) imdbDe(tmdbParaImdb) else null
        withContext(Dispatchers.Main) { pedirEnlaces(vivo, lista) }
        val jobs = ArrayList<Job>()
        val lanzados = Ref.IntRef()
        coroutineScope {
            pedirBuscar(lista, vivo, imdb, temp, epi, jobs, lanzados, tmdbParaImdb)
        }
        // The coroutineScope above only waits for coroutines started inside it; jobs that
        // pedirBuscar adds to this list are joined here so pedirFinal still runs after all of
        // them.
        jobs.forEach { it.join() }
        montados.join()
        easy.join()
        usenet.join()
        withContext(Dispatchers.Main) { pedirFinal(vivo) }
    }

    private suspend fun pedirLocales(list: List<Enlace>, vivo: EnVivo) {}

    private suspend fun pedirYa(vivo: EnVivo) {}

    private suspend fun pedirBots(list: List<Enlace>, vivo: EnVivo) {}

    private suspend fun pedirMontados(vivo: EnVivo) {}

    private suspend fun pedirEasy(vivo: EnVivo) {}

    private suspend fun pedirUsenet(vivo: EnVivo) {}

    private suspend fun pedirEnlaces(vivo: EnVivo, list: List<AddonPuesto>) {}

    private suspend fun pedirBuscar(list: List<AddonPuesto>, vivo: EnVivo, imdb: String?, temp: Int?, epi: Int?, jobs: ArrayList<Job>, lanzados: Ref.IntRef, tmdbParaImdb: String) {}

    private suspend fun pedirFinal(vivo: EnVivo) {}
}
