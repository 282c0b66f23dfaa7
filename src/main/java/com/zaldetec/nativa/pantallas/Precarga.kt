package com.zaldetec.nativa.pantallas

import android.content.Context
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.get
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Red
import com.zaldetec.nativa.ui.Rendimiento
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Precarga en segundo plano las primeras imágenes de las secciones de películas
 * y series, y las de la pantalla de inicio.
 */
object Precarga {
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var trabajo: Job? = null
    private var hecha: String? = null
    private var contexto: Context? = null

    /** Clave de lo precargado: cambia con los catálogos y con el perfil. */
    internal fun clave() = "${Catalogos.cambiados}${Ajustes.perfil}|"

    /** Lo que la sección pintará al abrirse: la cabecera (si va) y las tarjetas
     *  de la primera fila. Devuelve cuántas urls distintas pidió. */
    internal suspend fun lasPrimeras(c: Context, cabecera: Obra?, primeras: List<Obra>): Int {
        val urls = ArrayList<String>()
        cabecera?.let { c0 ->
            val d = Tmdb.traer(c0.clave)
            val f = d?.optString("backdrop_path")?.takeIf { it.isNotEmpty() } ?: c0.fondo
            f?.let { Tmdb.imagen(it, "w1280", false) }?.let { urls.add(it) }
            Tmdb.logo(c0.clave)?.let { Tmdb.imagen(it.ruta, "w500", true)?.let(urls::add) }
        }
        for (o in primeras) {
            val cartel = o.cartel ?: if (Tmdb.esLibre) null else Tmdb.traer(o.clave)?.optString("poster_path")?.takeIf { it.isNotEmpty() }
            Tmdb.imagen(cartel, "w342", false)?.let { urls.add(it) }
        }
        val cargador = SingletonImageLoader.get(c)
        // Por trozos de 4, no todo a la vez.
        for (trozo in urls.distinct().chunked(4)) coroutineScope {
            trozo.forEach { u ->
                launch {
                    // This skips the memory cache and decodes at 48×72, so preloading never holds
                    // full-size bitmaps in memory.
                    cargador.execute(ImageRequest.Builder(PlatformContext.INSTANCE).data(u).memoryCachePolicy(CachePolicy.DISABLED).size(48, 72).build())
                }
            }
        }
        return urls.distinct().size
    }

    /** Pone en marcha la precarga si está activa, hay contexto y la clave cambió.
     *
     *  [sinEspera]: se salta la espera inicial y la de las filas que están cargando. */
    fun empezar(sinEspera: Boolean = false) {
        val c = contexto ?: return
        if (!activa) return
        val clave = clave()
        // Misma clave ya lanzada: nada que hacer.
        if (hecha == clave) return
        // Cancelling the earlier run makes its rethrown CancellationException end that loop, so
        // only one section preload runs at a time.
        trabajo?.cancel()
        // The key is marked before the work finishes, so a run that fails or is cancelled is not
        // retried for the same key.
        hecha = clave
        trabajo = alcance.launch {
            if (!sinEspera) {
                delay(1500)
                // Espera, como mucho 80 veces 100 ms, a que terminen de cargar las filas.
                var espera = 0
                // The wait is capped at 80 waits of 100 ms, so a section can start at most 1.5 s +
                // 8 s = 9.5 s after launch.
                while (algunaFilaCargando() && espera++ < 80) kotlinx.coroutines.delay(100)
            }
            for (sec in listOf("pelicula", "serie")) {
                // If the catalogs or the profile change mid-run, the old key's images are no
                // longer wanted, so the run stops.
                if (clave() != clave || Red.sinConexion) return@launch
                val t = System.currentTimeMillis()
                // Una sección nunca tira abajo a la otra.
                val (cabecera, primeras) = try { precargarSeccion(sec) } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    Log.w("PlayerStream", "PRECARGA $sec: ${e.javaClass.simpleName}"); continue }
                val tLlamadas = System.currentTimeMillis()
                // Y así, una portada que no baja no se come la siguiente sección.
                val img = try { lasPrimeras(c, cabecera, primeras) } catch (e: CancellationException) { throw e } catch (e: Exception) { 0 }
                Log.i("PlayerStream", "PRECARGA $sec: lista ${tLlamadas - t} ms, fichas e imágenes ($img) ${System.currentTimeMillis() - tLlamadas} ms")
            }
        }
    }

    /** La portada y el carrusel de Siguiente. */
    fun imagenesDeInicio(perfil: String) {
        val c = contexto ?: return
        if (!activa) return
        // Portadas y SeguirViendo llevan estado de la interfaz: se leen aquí, en el hilo principal. Un objeto
        // con estado que nace en el hilo de IO no se puede leer en la composición que ya está en marcha.
        val portada = Portadas.ultimaDe[perfil]?.firstOrNull()?.first
        val seguir = SeguirViendo.ultimaDe(perfil)?.take(7)
        // This job is not stored in trabajo, so empezar never cancels it. Its launches run on IO
        // under the SupervisorJob.
        alcance.launch(Dispatchers.IO) {
            try {
                val cargador = SingletonImageLoader.get(c)
                val urls = ArrayList<String>()
                portada?.let { o ->
                    // w780 en modo ligero, w1280 si no.
                    Tmdb.imagen(o.fondo, if (Rendimiento.ligero) "w780" else "w1280", false)?.let(urls::add)
                    Tmdb.logo(o.clave)?.let { Tmdb.imagen(it.ruta, "w500", true)?.let(urls::add) }
                }
                // Los carteles de los primeros 7 de Seguir viendo.
                seguir?.forEach {
                    Tmdb.imagen(it.obra.cartel, "w342", false)?.let(urls::add)
                }
                // Unlike lasPrimeras, these use the default size and memory cache.
                urls.distinct().forEach { u -> launch { cargador.execute(ImageRequest.Builder(PlatformContext.INSTANCE).data(u).build()) } }
            } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        }
    }

    /**
     * The application context avoids keeping an Activity alive in this object.
     */
    fun iniciar(c: Context) { contexto = c.applicationContext }

    /** Si está apagada, no se precarga nada. */
    @Volatile var activa = true
}
