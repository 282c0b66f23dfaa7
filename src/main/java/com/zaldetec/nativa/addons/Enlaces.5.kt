package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.usenet.UsenetEnlaces
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

object Enlaces {

    suspend fun deUsenet(vivo: EnVivo) {
        // Con indexadores configurados, el servicio se prepara antes de ver si Usenet está activo.
        if (UsenetEnlaces.indexadores().isNotEmpty()) UsenetDeServicio.preparar()
        if (!UsenetEnlaces.activo()) return
        withContext(Dispatchers.Main) { mostrarUsenet(vivo, "Usenet") }
        val ahora = "Usenet"
        try {
            // A "pelicula" with tmdb 603 gives "movie/603". Any other type uses "tv/".
            val ruta = (if (vivo.tipo == "pelicula") "movie" else "tv") + "/" + vivo.tmdb
            val imdb = imdbDe(ruta)
            // Only series look up a TVDB id.
            val tvdb = if (vivo.tipo == "serie") tvdbDe(ruta) else null
            // An id starting with "-" is not sent as a TMDB id.
            val tmdb = vivo.tmdb.takeIf { !it.startsWith("-") }
            val (nuevas, vistas) = UsenetEnlaces.buscar(imdb, tvdb, tmdb, vivo.temporada, vivo.episodio)
            if (vistas.isNotEmpty()) withContext(Dispatchers.Main) { mostrarNuevos(vistas, vivo, ahora) }
            // Cada enlace guarda su posición original; los malos se apartan y el resto pasa por el filtro.
            val listos = UsenetEnlaces.streams(nuevas)
                .mapIndexed { i, stream -> deStream(stream, "usenet", ahora).copy(indice = i) }
                .filterNot { if (esMalo(it)) { vivo.apartados[it.clave] = it; true } else false }
                .filter { vale(it) }

            // Sin claves de nube no se pregunta qué NZB están ya cacheados.
            val claves = NubeNzb.conClave()
            val resueltos = if (claves.isEmpty()) {
                emptyMap()
            } else {
                val guardados = listos.map { it.nzb!! to UsenetEnlaces.nzbGuardado(it.nzb) }
                NubeNzb.cacheados(guardados, claves)
            }

            if (UsenetEnlaces.proveedor() == null) {
                Log.i(
                    "PlayerStream",
                    "Enlaces de Usenet por " + claves.joinToString { it.nombre } + ": " + nuevas.size +
                        " encontrados, " + listos.size + " pasan los filtros, " + resueltos.size + " ya los tiene"
                )
                withContext(Dispatchers.Main) { mostrarListos(listos, vivo, resueltos) }
            } else {
                // Solo se miran los 12 primeros tras ordenar, como mucho 4 a la vez.
                val mirar = ordenar(listos).take(12)
                Log.i(
                    "PlayerStream",
                    "Enlaces de Usenet: ${nuevas.size} encontrados, ${listos.size} pasan los filtros, se miran ${mirar.size}"
                )
                val permisos = Semaphore(4)
                // coroutineScope returns only after every check has finished, so the end is shown
                // after them. If one check fails, the rest are cancelled and the failure reaches
                // the catch.
                coroutineScope { mirarUsenet(mirar, permisos, UsenetEnlaces, claves, vivo, resueltos) }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not report it as an error.
            throw e
        } catch (e: Exception) {
            Log.w("PlayerStream", "Enlaces de Usenet: ${e.message}")
            withContext(Dispatchers.Main) { mostrarError(vivo, ahora, e) }
        } finally {
            // This runs after both success and failure, so the end of the search is shown even
            // when it fails.
            withContext(Dispatchers.Main) { mostrarFin(vivo, ahora) }
        }
    }

}
