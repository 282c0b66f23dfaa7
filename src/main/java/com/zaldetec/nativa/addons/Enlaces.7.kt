package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.motor.ViaTorrent
import java.util.concurrent.ConcurrentHashMap

object Enlaces {

    // Se recuerda cada enlace ya mirado, qué salió.
    private val probadas = ConcurrentHashMap<String, Pair<Boolean, Long>>()

    // Mira si un addon tiene algo que de verdad se abra: primero lo que se abre
    // sin probar, luego los mejores probados, los torrents sin semillas contra el
    // debrid y, al final, los que solo se pueden leer, con los datos del archivo.
    private suspend fun de(
        quiereImdb: (AddonPuesto) -> Boolean,
        imdb: String?,
        id: String,
        tipo: String,
        serie: Boolean,
        titulo: String,
        conDebrid: Boolean,
        torrent: ViaTorrent?,
        puesto: AddonPuesto,
    ): Any {
        val porImdb = quiereImdb(puesto)
        // An addon that takes IMDb ids cannot be asked without one, and the others cannot be asked
        // with an id starting with "-"; both cases are reported as having no usable id.
        if (porImdb && imdb == null || !porImdb && id.startsWith("-")) {
            return ReglasDisponibles.deAddon(sinId = true)
        }
        val nombre = Addons.nombre(puesto)
        val streams = try {
            Addons.streams(
                puesto.url, tipo, id, if (porImdb) imdb else null,
                if (serie) 1 else null, if (serie) 1 else null,
            )
        } catch (e: Exception) {
            // Any exception while fetching streams is reported as an addon failure, not as
            // "nothing found".
            return ReglasDisponibles.deAddon(fallo = true)
        }
        // Extras are only looked up when there are no streams at all.
        if (streams.isEmpty() &&
            Addons.extras(
                puesto.url, tipo, id, if (porImdb) imdb else null,
                if (serie) 1 else null, if (serie) 1 else null,
            ).isNotEmpty()
        ) {
            return ReglasDisponibles.deAddon(soloExtras = true)
        }

        val sinSembrar = ArrayList<Enlace>()
        val aProbar = ArrayList<Enlace>()
        val leibles = ArrayList<Enlace>()
        for ((i, json) in streams.withIndex()) {
            val enlace = deStream(json, puesto.url, nombre).copy(
                clave = claveDeArchivo(
                    puesto.url, titulo, if (serie) 1 else null, if (serie) 1 else null, json, i,
                ),
            )
            // Downloads, bad links and links that cannot be opened with the current debrid and
            // torrent setup are dropped here.
            if (!enlace.descarga && sePuedeAbrir(enlace, conDebrid, torrent) && !esMalo(enlace)) {
                if (!vale(enlace)) {
                    if (leible(enlace)) leibles.add(enlace)
                } else if (sinSemillas(enlace)) {
                    if (conDebrid) sinSembrar.add(enlace)
                } else {
                    // The first link that needs no probe ends the whole check at once.
                    if (!hayQueProbar(enlace)) {
                        Log.i(
                            "PlayerStream",
                            "Encendido $titulo: $nombre \u00b7 ${enlace.resolucion} \u00b7 sin probar",
                        )
                        return true
                    }
                    aProbar.add(enlace)
                }
            }
        }

        // Se prueban como mucho tres directos y dos torrents, los mejores primero.
        val ordenados = ordenar(aProbar)
        var dudoso = false
        // At most five checks: three direct links, then two torrents checked against the debrid.
        for (enlace in ordenados.filter { !it.torrent }.take(3) + ordenados.filter { it.torrent }.take(2)) {
            val ok = if (enlace.torrent) Debrid.loTiene(enlace.magnet!!) else probar(enlace, true)
            if (ok == true) {
                Log.i(
                    "PlayerStream",
                    "Encendido $titulo: $nombre \u00b7 ${enlace.resolucion} \u00b7 probado",
                )
                return true
            }
            // A null result means the check could not tell, so the addon ends up doubtful rather
            // than empty.
            if (ok == null) dudoso = true
        }

        // Only filled when conDebrid is on, so without a debrid this loop does nothing.
        for (enlace in ordenar(sinSembrar).take(2)) {
            when (Debrid.loTiene(enlace.magnet!!)) {
                true -> {
                    Log.i(
                        "PlayerStream",
                        "Encendido $titulo: $nombre \u00b7 ${enlace.resolucion} \u00b7 sin semillas, en el debrid",
                    )
                    return true
                }
                null -> dudoso = true
                false -> {}
            }
        }

        if (leibles.isEmpty()) {
            return ReglasDisponibles.deAddon(dudoso = dudoso)
        }
        val conDatos = conDatosDelArchivo(ordenar(leibles).take(3))
        val bueno = conDatos.firstOrNull {
            vale(it) && !esMalo(it) && probadas[it.clave]?.first == true
        }
        if (bueno != null) {
            Log.i(
                "PlayerStream",
                "Encendido $titulo: $nombre \u00b7 ${bueno.resolucion} \u00b7 con los datos del archivo",
            )
            return true
        }
        // Queda alguno sin probar: no se sabe si el addon lo tiene.
        if (conDatos.any { probadas[it.clave] == null && !esMalo(it) }) dudoso = true
        return ReglasDisponibles.deAddon(dudoso = dudoso)
    }
}
