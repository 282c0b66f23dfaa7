package com.zaldetec.nativa.addons

import com.zaldetec.nativa.addons.app.AddonDeLaApp
import com.zaldetec.nativa.addons.app.AddonsApp
import com.zaldetec.nativa.datos.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object Enlaces {

    /**
     * One permit: only one loTieneAlguno check runs at a time, and it waits apart from
     * loTieneMontado, which has its own semaphore.
     */
    private val huecoMirar = Semaphore(1)

    private val huecoMontados = Semaphore(1)

    /** Junta en un veredicto lo que dicen los addons de Stremio del tipo pedido
     *  sobre si hay enlaces para el id. */
    suspend fun loTieneAlguno(tipo: String, id: String): Boolean = huecoMirar.withPermit {
        val argentum = Debrid.hayAlguno()
        val pondus = viaTorrent()
        val addons = Addons.deStremio(tipo)
        val proveen = Disponibles.sinManifiesto()
        if (addons.isEmpty()) return ReglasDisponibles.juntar(
            listOf(
                if (proveen) ReglasDisponibles.deAddon(aberturaEspesa = true) else false
            )
        )
        // Anything not "pelicula" maps to "tv"; for example, tipo "serie" with id "42" gives
        // "tv/42".
        val videoId = (if (tipo == "pelicula") "movie" else "tv") + "/" + id
        val pideImdb: (AddonPuesto) -> Boolean = { Addons.pideImdb(it, tipo) }
        // el id de IMDb solo se busca si algún addon lo pide
        val imdb = if (addons.any(pideImdb)) imdbDe(videoId) else null
        val esSerie = tipo == "serie"
        // a los addons frenados o caídos no se les pregunta; cuentan aparte
        val vivosAhora = addons.filter { !Addons.frenado(it.url) && !Addons.caido(it.url) }
        val juntable = if (vivosAhora.isEmpty()) {
            false
        } else {
            loTieneAlgunoALaVez(pideImdb, imdb, id, tipo, esSerie, videoId, argentum, pondus, vivosAhora)
        }
        // Each stopped or down addon adds one conAbiertos entry; with 5 addons and 3 alive, that
        // makes 2 entries.
        return ReglasDisponibles.juntar(
            listOf(juntable)
                    + List(addons.size - vivosAhora.size) { ReglasDisponibles.deAddon(conAbiertos = true) }
                    + listOf(
                if (proveen) ReglasDisponibles.deAddon(aberturaEspesa = true) else false
            )
        )
    }

    /** Mira si la app da enlaces montados para el id, pidiendo el primer
     *  episodio cuando es una serie. */
    suspend fun loTieneMontado(app: AddonDeLaApp, tipo: String, id: String): Boolean = huecoMontados.withPermit {
        val cuenta = AddonsApp.telegramDe(app)
        // con llave de Telegram hace falta la cuenta dentro y la lista lista
        val sinLista = app.llaveTelegram() != null && (!cuenta.cuentaDentro() || !cuenta.lista())
        // Returns before any request when the Telegram account is not ready.
        if (sinLista) return ReglasDisponibles.deMontado(
            conLlaveCubierta = false, conError = false, enlaces = 0
        )
        val serie = tipo == "serie"
        try {
            // For a series, season 1 episode 1 stands in for the whole show.
            val temp = if (serie) 1 else null
            val capitulo = if (serie) 1 else null
            val pedido = pedidoPara(tipo, id, temp, capitulo)
            val canciones = app.enlaces(pedido, cuenta)
            // los vacíos no entran al censo (ni le cuentan su posición)
            val enlaces = canciones.mapNotNull { obj ->
                if (obj.optString("url").isEmpty()) null else obj
            }.mapIndexed { i, obj -> deStream(obj, "app:${app.id}", app.nombre).copy(orden = i) }
            val uno = enlaces.count(::valeMontado)
            if (uno > 0) Log.i("PlayerStream", "Encendido $tipo/$id: ${app.nombre}")
            return ReglasDisponibles.deMontado(conLlaveCubierta = true, conError = false, enlaces = uno)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // un error por el camino no dice si hay enlaces: queda como no sabido
            Log.i("PlayerStream", "Mirar $tipo/$id en ${app.nombre}: no se sabe (${e.message ?: e.javaClass.simpleName})")
            return ReglasDisponibles.deMontado(conLlaveCubierta = true, conError = true, enlaces = 0)
        }
    }
}
