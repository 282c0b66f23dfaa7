package com.zaldetec.nativa.addons

import com.zaldetec.nativa.addons.app.AddonDeLaApp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Sabidos
import com.zaldetec.nativa.addons.app.AddonsApp
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.zaldetec.nativa.usenet.UsenetEnlaces
import kotlinx.coroutines.coroutineScope
import com.zaldetec.nativa.datos.Ajustes
import java.util.concurrent.ConcurrentHashMap
import com.zaldetec.nativa.motor.ViaTorrent
import org.json.JSONArray
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.datos.Red
import com.zaldetec.nativa.pantallas.NumeracionDeEnlaces
import com.zaldetec.nativa.telegram.Bots
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.SupervisorJob
import com.zaldetec.nativa.pruebasPermitidas
import java.text.Normalizer
import kotlinx.coroutines.TimeoutCancellationException
import com.zaldetec.nativa.catalogo.Proveedores
import com.zaldetec.nativa.datos.Idiomas
import java.util.regex.Pattern
import com.zaldetec.nativa.addons.app.PedidoDeEnlaces
import com.zaldetec.nativa.reproductor.Pista
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.motor.ReglasTorrent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// This file is an excerpt of the object Enlaces. It shows the part that reads a mounted
// file for a link and then hands the result to the live view on the main thread.
// Members used here, declared in other parts:
//   fun claveDeArchivo(s: String, s1: String, integer: Int?, integer1: Int?, `object`: JSONObject, i: Int): String
//   fun compartible(s: String, s1: String? = null, z: Boolean = false): Boolean
//   fun conDatos(enlace: Enlace, datos: DatosArchivo.Datos): Enlace
//   class EnVivo
object Enlaces {
    // Se inicializa en otra parte del objeto.
    private val leyendoMontados: Semaphore = Semaphore(1)

    /**
     * Lee los datos del archivo montado de [enlace] (de uno en uno según [leyendoMontados])
     * y entrega el enlace con esos datos a [vivo] en el hilo principal. Si el enlace no tiene
     * URL, no hay clave de archivo o la lectura falla, no hace nada.
     */
    private suspend fun datosDeMontado(app: AddonDeLaApp, enlace: Enlace, vivo: EnVivo) {
        val url = enlace.url ?: return
        val clave = app.claveDeArchivo(url) ?: return
        val datos = try {
            // The permit covers only the read, so waiting for the main thread below never holds up
            // other mounted reads.
            leyendoMontados.withPermit {
                DatosArchivo.deLector(clave, enlace.tamano, compartible(enlace.addon)) {
                    app.abrirLector(url)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine still stops it; otherwise the generic
            // catch below would swallow it and treat cancellation as a failed read.
            throw e
        } catch (e: Exception) {
            null
        } ?: return
        val conDatos = conDatos(enlace, datos)
        withContext(Dispatchers.Main) {
            actualizarMontado(conDatos, vivo)
        }
    }

    /** Enlaces de la cuenta de Easynews, si hay una configurada. */
    suspend fun deEasynews(vivo: EnVivo) {
        // Sin cuenta de Easynews no se pide nada
        if (ConexionUsenet.easynews() == null) return
        val nombre = "Easynews"
        withContext(Dispatchers.Main) { cargarPrevio(vivo, nombre) }
        try {
            val peticion = pedidoDe(vivo)
            // El año de estreno del título (o de su primera emisión)
            val solicitado =
                    Tmdb.ficha(
                                    (if (vivo.tipo == "pelicula") "movie" else "tv") +
                                            "/" + vivo.tmdb
                            )
                            ?.let { (it.optString("release_date").ifEmpty { it.optString("first_air_date") }) }
                            .orEmpty()
                            .take(4)
                            .toIntOrNull()
            val brutos =
                    withContext(Dispatchers.IO) {
                        ajustarAnio(peticion, solicitado, vivo)
                    }
            // posicion keeps the index in the raw list, taken before any filtering drops entries.
            val todos =
                    brutos.mapIndexed { i, json ->
                        deStream(json, "easynews", nombre).copy(n = i)
                    }
            // Los malos quedan apartados en el vivo; el resto pasa por el filtro de vale
            val utiles =
                    todos.filter { e ->
                                val malo = esMalo(e)
                                if (malo) {
                                    // A repeated clave overwrites the earlier entry.
                                    vivo.apartados[e.clave] = e
                                }
                                !malo
                            }
                            .filter { vale(it) }
            Log.i(
                    "PlayerStream",
                    "Enlaces de " +
                            nombre +
                            ": " +
                            brutos.size +
                            " encontrados, " +
                            utiles.size +
                            " pasan los filtros"
            )
            withContext(Dispatchers.Main) { guardarEnlaces(utiles, vivo) }
        } catch (e: CancellationException) {
            // Cancellation must propagate; otherwise the generic catch below would log it and
            // report an error for a load that was cancelled.
            throw e
        } catch (e: Exception) {
            // Easynews answering 401 or 403 means the credentials were rejected.
            val msg =
                    if (e is Easynews.ErrorEasynews &&
                                    (e.codigo == 401 || e.codigo == 403)
                    )
                            "usuario o contrase\u00f1a incorrectos"
                    else e.message ?: e.javaClass.simpleName
            Log.w("PlayerStream", "Enlaces de " + nombre + ": " + msg)
            withContext(Dispatchers.Main) { avisarError(vivo, nombre, msg) }
        } finally {
            // This runs after success, error or cancellation, so terminar is always called for
            // this source.
            withContext(Dispatchers.Main) { terminar(vivo, nombre) }
        }
    }

    /** El veredicto sabido de un enlace (acierto o fallo) y cuándo se anotó, en milisegundos;
     *  null si no hay uno válido. Un fallo caduca a las 6 horas. */
    private fun deLaCuenta(enlace: Enlace): Pair<Boolean, Long>? {
        val array = Sabidos.enlaces.de(huellaDe(enlace), 86400L)
        if (array != null) {
            val estado = array.optInt(1, -1)
            // Only states 0 and 1 are verdicts; a missing state reads as -1.
            if (estado >= 0 && estado < 2) {
                val ok = array.optInt(1) == 1
                // The array holds [seconds, state]. A failure noted 21600 s (6 hours) or more ago
                // counts as unknown and returns null, while a success is kept.
                if (!ok && System.currentTimeMillis() / 1000 - array.optLong(0) >= 21600L) {
                    return null
                }
                // The stored time is in seconds; for example, 1700000000 becomes 1700000000000 ms.
                return Pair(ok, array.optLong(0) * 1000)
            }
        }
        return null
    }

    /** Pone en marcha la carga de enlaces desde todos los addons montados. */
    suspend fun deLosMontados(vivo: EnVivo) {
        val addons = AddonsApp.activos()
        // With no addons, empezar and contar are never called.
        if (addons.isEmpty()) return
        val pedido = pedidoDe(vivo)
        for (app in addons) {
            val addonId = app.nombre
            withContext(Dispatchers.Main) { empezar(vivo, addonId) }
            try {
                // One set per addon, shared by the partial callbacks and the final call below.
                val vistos = HashSet<String>()
                val telegram = AddonsApp.telegramDe(app)
                val todos = app.enlaces(pedido, telegram) { parcial ->
                    deLosMontadosMeter(vistos, app, addonId, vivo, parcial, false)
                }
                val conUrl = ArrayList<JSONObject>()
                val sinUrl = ArrayList<JSONObject>()
                // optString gives "" for a missing url, so those entries also go to sinUrl.
                for (c in todos) if (c.optString("url").length > 0) conUrl.add(c) else sinUrl.add(c)
                val taquilla = sinUrl.mapNotNull { extraDe(it, addonId) }
                if (taquilla.isNotEmpty()) {
                    withContext(Dispatchers.Main) { agregar(taquilla, vivo) }
                }
                val metidos = deLosMontadosMeter(vistos, app, addonId, vivo, conUrl, true)
                Log.i("PlayerStream", "Enlaces de $addonId: ${conUrl.size} del addon, $metidos pasan los filtros")
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                Log.w("PlayerStream", "Enlaces de $addonId: ${e.message}")
                withContext(Dispatchers.Main) { fallo(vivo, addonId, e) }
            } finally {
                // El fin de la carga de cada addon se marca siempre, también tras un error.
                withContext(Dispatchers.Main) { contar(vivo, addonId) }
            }
        }
    }

    /**
     * Convierte los streams de la app en enlaces montados, agrega al [vivo] los que aún no estaban
     * en [set] y, con [z], retira los que ya no vienen. Devuelve cuántos enlaces válidos llegaron.
     */
    internal suspend fun deLosMontadosMeter(
        set: HashSet<String>,
        app: AddonDeLaApp,
        s: String,
        vivo: EnVivo,
        list: List<JSONObject>,
        z: Boolean,
    ): Int {
        // Cada enlace guarda su posición en la lista original.
        val list2 =
            list.mapIndexed { i, it -> deStream(it, "app:${app.id}", s).copy(n = i) }.filter {
                valeMontado(it)
            }
        // set.add is true only for keys not yet present, so known keys and repeats within the same
        // list are skipped.
        val nuevos = list2.filter { set.add(it.clave) }
        // Con z, se retiran las claves que ya no vienen en la lista.
        val retirados =
            if (z) {
                // This runs after the adds, so the set already holds the new keys and only keys
                // absent from this list remain.
                set.minus(list2.map { it.clave }.toSet())
            } else {
                emptySet()
            }
        set.removeAll(retirados)
        // Removals go before additions, both on the main thread.
        withContext(Dispatchers.Main) {
            retirados.forEach { vivo.quitar(it) }
            nuevos.forEach { vivo.poner(it) }
        }
        if (!Addons.sinFiltros("app:${app.id}")) {
            // Details load only for new links, in alcance, without waiting.
            nuevos.forEach { montado -> alcance.launch { datosDeMontado(app, montado, vivo = vivo) } }
        }
        return list2.size
    }

    private val RES_4K: Regex = Regex("")

    private val RES_1080: Regex = Regex("")

    private val RES_720: Regex = Regex("")

    private val RES_480: Regex = Regex("")

    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
     */
    internal val alcance = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /** Parámetro `&tr=` de un tracker, sin el prefijo `tracker:` y codificado. */
    private fun trackerQuery(s: String): CharSequence {
        val tr = URLEncoder.encode(s.removePrefix(prefix = "tracker:"), "UTF-8")
        return "&tr=${tr}"
    }

    /** Resolución detectada en el texto, o null si no hay ninguna. */
    private fun resolucionDe(s: String): String? {
        // Locale.ROOT keeps uppercasing independent of the device language.
        val name = s.uppercase(Locale.ROOT)
        // Checked from highest to lowest, so the first match wins.
        return when {
            hay(name, RES_4K) -> "4K"
            hay(name, RES_1080) -> "1080P"
            hay(name, RES_720) -> "720P"
            hay(name, RES_480) -> "480P"
            else -> null
        }
    }

    private fun hay(s: String, r: Regex) = r.containsMatchIn(s)

    private suspend fun mostrarUsenet(vivo: EnVivo, nombre: String) = DeUsenetCargando(vivo, nombre)()

    private suspend fun mostrarNuevos(errores: List<Pair<String, String>>, vivo: EnVivo, nombre: String) =
        DeUsenetFallos(errores, vivo, nombre)()

    private suspend fun mostrarListos(lista: List<Enlace>, vivo: EnVivo, enNube: Map<String, String>) =
        DeUsenetOrdenar(lista, vivo, enNube)()

    private suspend fun CoroutineScope.mirarUsenet(
        aMirar: List<Enlace>, aLaVez: Semaphore, u: UsenetEnlaces, nube: List<Pair<NubeNzb.Servicio, String>>,
        vivo: EnVivo, enNube: Map<String, String>,
    ) = DeUsenetLanzar(aMirar, aLaVez, u, nube, vivo, enNube)(this)

    private suspend fun mostrarError(vivo: EnVivo, nombre: String, e: Exception) = DeUsenetError(vivo, nombre, e)()

    private suspend fun mostrarFin(vivo: EnVivo, nombre: String) = vivo.deUsenetQuitarCargando(nombre)

    /** Cliente para probar enlaces y seguir sus redirecciones. */
    internal val red: OkHttpClient = Addons.red.newBuilder().readTimeout(15, TimeUnit.SECONDS).build()

    /** Cuántos archivos se leen a la vez para sacar sus datos. */
    internal val leyendo = Semaphore(3)

    /** Cuántos enlaces se prueban a la vez. */
    internal val aLaVez = Semaphore(4)

    /** Nombre y tamaño que dio el debrid al desbloquear cada enlace de hoster, por su dirección. */
    val delDebrid = ConcurrentHashMap<String, Pair<String, Long>>()

    /** El enlace con lo que le faltaba de los datos de su archivo: resolución, idiomas y audio. */
    fun conDatos(enlace: Enlace, datos: DatosArchivo.Datos): Enlace {
        val idiomas = datos.audios.map { it.first }.filter { it.isNotEmpty() && it != "und" }.distinct()
        return enlace.copy(
            resolucion = enlace.resolucion.ifEmpty { if (datos.ancho > 0) DatosArchivo.resolucion(datos.ancho, datos.alto) else "" },
            idiomas = enlace.idiomas.ifEmpty { idiomas },
            audio = enlace.audio.ifEmpty { datos.audios.joinToString(", ") { "${it.second} ${it.third}".trim() } },
        )
    }

    /**
     * Los enlaces que se pueden leer, con los datos de su archivo; lo que no llega en unos segundos
     * se da sin ellos y, si hay [tarde], se le pasa cuando llegue (ConDatosDelArchivoTarde.kt).
     */
    suspend fun conDatosDelArchivo(lista: List<Enlace>, tarde: (suspend (Enlace) -> Unit)? = null): List<Enlace> {
        val pedidos = lista.map { e -> e to (if (leible(e)) alcance.async { descargaDeArchivo(e) } else null) }
        return pedidos.map { (e, d) ->
            if (d == null) e
            else withTimeoutOrNull(5_000) { d.await() }?.let { conDatos(e, it) }
                ?: e.also { if (tarde != null && d.isActive) alcance.launch { d.conDatosDelArchivoTarde(e, tarde) } }
        }
    }

    /** Los enlaces de hoster sin peso, con el nombre y el tamaño que da el debrid al desbloquearlos (ComprobarEnDebrid.kt). */
    suspend fun conPesoDelDebrid(lista: List<Enlace>): List<Enlace> = coroutineScope {
        val hueco = Semaphore(3)
        lista.map { e ->
            async {
                val url = e.url
                if (!e.hoster || e.peso.isNotEmpty() || url == null || !Debrid.hayAlguno()) e
                else {
                    if (!delDebrid.containsKey(url)) comprobarEnDebrid(hueco, e)
                    delDebrid[url]?.let { (nombre, tamano) ->
                        e.copy(peso = pesoDeBytes(tamano), tamano = tamano, fichero = e.fichero.ifEmpty { nombre })
                    } ?: e
                }
            }
        }.awaitAll()
    }

    /** Con qué se reconoce el archivo de un stream: su nombre, su hash o su puesto en la lista. */
    fun claveDeArchivo(addon: String, clave: String?, temporada: Int?, episodio: Int?, json: JSONObject, i: Int): String {
        val pistas = json.optJSONObject("behaviorHints")
        val archivo = pistas?.optString("filename")?.ifEmpty { null }
            ?: pistas?.optString("videoHash")?.ifEmpty { null }
            ?: json.optString("infoHash").ifEmpty { null }?.let { "$it:${json.optInt("fileIdx")}" }
            ?: "#$i"
        return "${Addons.sitio(addon)}|${clave.orEmpty()}|${temporada ?: ""}|${episodio ?: ""}|$archivo"
    }

    /** Los enlaces de esos addons, en el orden en que van los addons. */
    private fun colocarBloque(lista: List<Enlace>, addons: List<String>): List<Enlace> =
        lista.filter { it.addon in addons }.sortedBy { addons.indexOf(it.addon) }

    /** ¿Es una dirección web que se puede abrir fuera? */
    private fun webQueSeAbre(url: String): Boolean =
        url.startsWith("https://", ignoreCase = true) || url.startsWith("http://", ignoreCase = true)

    /** Pregunta a todos los addons a la vez; el primero que lo tenga basta (TareaLoTieneAlguno.kt). */
    private suspend fun loTieneAlgunoALaVez(
        pideImdb: (AddonPuesto) -> Boolean, imdb: String?, id: String, tipo: String, serie: Boolean,
        clave: String, conDebrid: Boolean, via: ViaTorrent, addons: List<AddonPuesto>,
    ): Boolean? = coroutineScope {
        val canal = Channel<Boolean?>(addons.size)
        val tareas = addons.map { a -> launch { tareaLoTieneAlguno(canal, a, pideImdb, imdb, id, tipo, serie, clave, conDebrid, via) } }
        val dichos = ArrayList<Boolean?>()
        repeat(addons.size) {
            val r = canal.receive()
            if (r == true) { tareas.forEach { it.cancel() }; return@coroutineScope true }
            dichos += r
        }
        ReglasDisponibles.juntar(dichos)
    }

    /** Lo que se olvida de un enlace al resetear: su clave, sus huellas y si es torrent. */
    private fun marcado(sabidos: Sabidos, e: Enlace) =
        ReglasReseteo.Marcado(e.clave, huellaDe(e), Sabidos.huella(e.addon), e.torrent)

    /** Apunta cómo salió probar el enlace, aquí y en la cuenta. */
    fun apuntar(enlace: Enlace, bueno: Boolean) {
        probadas[enlace.clave] = bueno to System.currentTimeMillis()
        Sabidos.enlaces.poner(huellaDe(enlace), arrayOf<Any?>(if (bueno) 1 else 0))
    }

    /** Apunta un fallo según su marca: en la cuenta, solo aquí o nada; si es del debrid, avisa de su cuenta. */
    internal fun apuntarSegun(enlace: Enlace, marca: ReglasMalo.Marca, mensaje: String?, debrid: String? = null) {
        when (marca) {
            ReglasMalo.Marca.NADA -> {}
            ReglasMalo.Marca.SOLO_AQUI -> probadas[enlace.clave] = false to System.currentTimeMillis()
            ReglasMalo.Marca.CUENTA -> apuntar(enlace, false)
            ReglasMalo.Marca.DEBRID -> alcance.launch { apuntarSegunCoroutine(debrid ?: debridDe(enlace) ?: "", enlace) }
        }
        if (marca != ReglasMalo.Marca.NADA) Log.i("PlayerStream", "Enlace de ${enlace.nombreAddon}: $marca (${mensaje ?: "?"})")
    }

    /** Prueba el enlace con turno (ProbarConSemaforo.kt) y lo pone o lo aparta en [vivo]. */
    internal suspend fun probar(enlace: Enlace, vivo: EnVivo, nombre: String) = ProbarConSemaforo(enlace, vivo, nombre)()

    /** Si el debrid ya tiene el torrent, lo pone en [vivo] sin probarlo (ComprobarDebrid.kt). */
    internal suspend fun probarTorrent(enlace: Enlace, vivo: EnVivo) = ComprobarDebrid(enlace, vivo)()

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
                .mapIndexed { i, stream -> deStream(stream, "usenet", ahora).copy(n = i) }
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
                    "Enlaces de Usenet por " + claves.joinToString { NubeNzb.nombre(it.first.id) } + ": " + nuevas.size +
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

    val probadas = ConcurrentHashMap<String, Pair<Boolean, Long>>()

    internal fun debridDe(enlace: Enlace): String? =
        enlace.debrid ?: ReglasMalo.debridDelEnlace(enlace.url, "") ?: run {
            // Falls back to "" (no named service) for hosters, links already in debrid, or
            // torrents when some debrid exists; otherwise null.
            if (enlace.hoster || enlace.enElDebrid || (enlace.torrent && Debrid.hayAlguno())) ""
            else null
        }

    /**
     * Dirección final de un enlace http, resuelta en el hilo de E/S. `null` si el enlace no
     * tiene url o no empieza por "http".
     */
    internal suspend fun direccionFinal(enlace: Enlace): String? {
        val url = enlace.url?.takeIf { it.startsWith("http") } ?: return null
        return withContext(Dispatchers.IO) { direccionFinalDeUrl(url, enlace) }
    }

    internal fun hayQueProbar(enlace: Enlace): Boolean {
        // NZB links are always tested, even with a recent cached result.
        if (enlace.nzb != null) return true
        probadas[enlace.clave]?.let {
            // Results younger than 6 h (6 × 3 600 000 ms = 21 600 000 ms) are reused; older ones
            // are tested again.
            if (System.currentTimeMillis() - it.second < 6 * 3600_000L) return false
        }
        if (deLaCuenta(enlace) != null) return false
        // Torrent: con debrid activo solo se prueba si no se pidió verlos siempre sin debrid.
        if (enlace.torrent) return Debrid.hayAlguno() && !Ajustes.si("torrents_sin_debrid", true)
        return !AceStream.es(enlace.url) && !Easynews.es(enlace.url) && !enlace.hoster && enlace.url != null &&
            !Addons.sinFiltros(enlace.addon) && !Servidor.es(enlace.url) && !enlace.url.startsWith("tgbot:") &&
            (enlace.descarga || !enlace.enElDebrid)
    }

    /** Huella de un enlace: la de su archivo o, si no tiene, la de su clave. */
    private fun huellaDe(e: Enlace) = Sabidos.huella(e.claveArchivo.ifEmpty { e.clave })

    /** Enlace directo que se puede leer y al que le falta el peso, la resolución o los idiomas. */
    internal fun leible(e: Enlace) = e.url != null && !e.hoster && !e.torrent && !Servidor.es(e.url) &&
        !Addons.sinFiltros(e.addon) && !AceStream.es(e.url) && !e.url.startsWith("tgbot:") &&
        (e.peso.isEmpty() || e.resolucion.isEmpty() || e.idiomas.isEmpty())

    // Mira si un addon tiene algo que de verdad se abra: primero lo que se abre
    // sin probar, luego los mejores probados, los torrents sin semillas contra el
    // debrid y, al final, los que solo se pueden leer, con los datos del archivo.
    internal suspend fun loTieneAlgunoDe(
        quiereImdb: (AddonPuesto) -> Boolean,
        imdb: String?,
        id: String,
        tipo: String,
        serie: Boolean,
        titulo: String,
        conDebrid: Boolean,
        torrent: ViaTorrent,
        puesto: AddonPuesto,
    ): Boolean? {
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

    /** Deja el nombre del enlace en una sola línea limpia */
    private fun nombreDelEnlaceLimpio(s: String): String =
        s.replace(Regex("\\s+"), " ").trim()

    /** Una entrada a olvidar: su segundo valor es cero y, si trae un tercero, coincide con s */
    private fun olvidarMalos(s: String, array: JSONArray): Boolean {
        // A missing or non-numeric second value reads as -1, so it never counts as zero.
        val cauce = array.optInt(1, -1); val marca = if (cauce == 0) array.optString(2) else null
        // Entries with fewer than three values are forgotten whatever s is.
        return cauce == 0 && (array.length() < 3 || marca == s)
    }

    fun olvidarMalos(addonId: String): Int {
        val huella = Sabidos.huella(addonId)
        // Only entries whose state is zero (failed) and that match this addon are picked.
        val claves = Sabidos.enlaces.claves { v -> olvidarMalos(huella, v) }
        for (clave in claves) Sabidos.enlaces.poner(clave, arrayOf<Any?>(2, huella), true)
        // Only failed probes are forgotten; successful ones stay cached.
        val muertos = probadas.filterValues { !it.first }.keys.toList()
        for (clave in muertos) probadas.remove(clave)
        vivos.clear()
        val sitio = Addons.sitio(addonId)
        Log.i("PlayerStream", "Enlaces erróneos olvidados de $sitio: ${claves.size} de la cuenta, ${muertos.size} de aquí")
        // This is the larger of the two counts, not their sum.
        return maxOf(claves.size, muertos.size)
    }

    /** Compara dos enlaces por los criterios en orden: devuelve un negativo si a va antes que b */
    private fun ordenarCon(
        criterios: List<String>, rankingAddon: Map<String, Int>, a: Enlace, b: Enlace
    ): Int {
        for (criterio in criterios) {
            // Higher quality and weight go first, as do links with languages and lower addon rank;
            // missing rank or weight counts as 0, unknown criteria tie.
            val diferencia = when (criterio) {
                "calidad"   -> compareValues(calidad(b), calidad(a))
                "idioma"    -> compareValues(idiomasDe(a).isEmpty(), idiomasDe(b).isEmpty())
                "peso"      -> compareValues(pesoEnGb(b.peso) ?: 0.0, pesoEnGb(a.peso) ?: 0.0)
                "addon"     -> compareValues(rankingAddon[a.addon] ?: 0, rankingAddon[b.addon] ?: 0)
                else        -> 0
            }
            // The first deciding criterion wins; later ones only break ties.
            if (diferencia != 0) return diferencia
        }
        return 0
    }

    fun ordenarCon(lista: List<Enlace>, criterios: List<String>, pesoDe: (String) -> Int): List<Enlace> {
        // Each addon's weight is looked up once, not on every comparison.
        val puestos = lista.map { it.addon }.toSet().associateWith { pesoDe(it) }
        return lista.sortedWith { a, b ->
            for (cr in criterios) {
                // "puesto" orders by addon weight; other criteria use the per-criterion comparator,
                // and sortedWith is stable, so ties keep the input order.
                val d = if (cr == "puesto") puestos.getValue(a.addon) - puestos.getValue(b.addon)
                    else ordenarCon(listOf(cr), puestos, a, b)
                if (d != 0) return@sortedWith d
            }
            0
        }
    }

    /** Limpia una fuente para que se lea como un solo nombre */
    private fun origenDeLimpio(s: String): String =
        s.replace(Regex("\\s+"), " ").trim()

    /** Arma el pedido de un evento en vivo a partir de sus datos */
    private suspend fun pedidoDe(vivo: EnVivo): PedidoDeEnlaces =
        pedidoPara(vivo.tipo, vivo.tmdb, vivo.temporada, vivo.episodio)

    /**
     * Pide enlaces de todas las fuentes: los locales, la Red, los bots y los addons.
     * Espera a las tareas que lanza antes de dar el aviso final en el hilo principal.
     */
    internal suspend fun pedir(vivo: EnVivo) {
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


    class PocosMb(mensaje: String) : IllegalStateException(mensaje)

    // Torrent: lo que diga el debrid; nzb: si el nzb está sano; el resto se prueba en el hilo de E/S.
    internal suspend fun probar(enlace: Enlace, forzada: Boolean = false): Boolean? = when {
        /**
         * Only a definite false rules the torrent out. An unknown answer (null) counts as
         * available.
         */
        enlace.torrent -> Debrid.loTiene(enlace.magnet!!) != false
        enlace.nzb != null -> UsenetEnlaces.sano(enlace.nzb, enlace.servidores, alcance)
        else -> withContext(Dispatchers.IO) { probarEnHilo(enlace, forzada) }
    }

    /** Tamaño legible a partir de bytes: GB desde 1 GiB, si no MB. */
    private fun pesoDeBytes(bytes: Long): String = if (bytes >= 1_073_741_824L) {
        "%.1fGB".format(Locale.ROOT, bytes / 1_073_741_824.0)
    } else {
        "%.0fMB".format(Locale.ROOT, bytes / 1_048_576.0)
    }

    /** Parte el texto en líneas, junta los espacios seguidos y quita las líneas vacías. */
    private fun textoDelAddonLineas(texto: Any?): List<String> {
        val entera = (texto as? String).orEmpty().split(Regex("\\r?\\n"))
        return entera.map { it.replace(Regex("\\s+"), " ").trim() }.filter { it.isNotEmpty() }
    }

    /** Títulos en inglés ya pedidos; vacío si TMDb no dio ninguno. */
    private val titulosEnIngles = ConcurrentHashMap<String, String>()

    /** Quita las marcas diacríticas. */
    private fun sinAcentos(texto: String): String =
        Normalizer.normalize(texto, Normalizer.Form.NFKD).replace("\\p{Mn}+".toRegex(), "")

    fun sinSemillas(enlace: Enlace): Boolean =
        ReglasSemillas.fuera(enlace.semillas, enlace.torrent, enlace.enElDebrid)

    /** Título en inglés según TMDb, salvo que el idioma corto o el original ya sean inglés. */
    private suspend fun tituloEnIngles(mediaId: String, meta: JSONObject?): String? {
        if (meta == null || Tmdb.idiomaCorto == "en" || meta.optString("original_language") == "en") {
            return null
        }
        titulosEnIngles[mediaId]?.let { return it.ifEmpty { null } }
        // Cancellation is rethrown so the coroutine still stops. Other errors return null without
        // caching, so the next call asks TMDb again.
        val en = try { Tmdb.pedir(mediaId, idioma = "en-US") } catch (c: CancellationException) { throw c } catch (e: Exception) { return null } ?: return null
        val titulo = en.optString("title").ifEmpty { en.optString("name") }.trim()
        titulosEnIngles[mediaId] = titulo
        return titulo.ifEmpty { null }
    }

    /** Id de TVDB a partir de los ids externos de TMDb; se guarda también cuando no hay. */
    private suspend fun tvdbDe(mediaId: String): String? {
        Tmdb.guardado("tvdb:$mediaId")?.let { return it.optString("id").ifEmpty { null } }
        val ids = Tmdb.pedir("$mediaId/external_ids") ?: return null
        val tvdb = ids.optString("tvdb_id")
        // The id may arrive as the text "null" or as "0". Both count as missing.
        val id = tvdb.takeIf { it.isNotEmpty() && it != "null" && it != "0" }
        Tmdb.apuntar("tvdb:$mediaId", JSONObject().put("id", id.orEmpty()))
        return id
    }

    fun valeMontado(enlace: Enlace): Boolean {
        if (Addons.sinFiltros(enlace.addon)) return true
        val elegidos = idiomasElegidos()
        // Rejects only when languages are chosen, the link lists some, and none of the chosen ones
        // match.
        if (elegidos.isNotEmpty() && enlace.idiomas.isNotEmpty() && elegidos.none { it in idiomasDe(enlace) }) return false
        val calidad = calidad(enlace)
        val calidadMin = Ajustes.numero("calidad_min", 0.0).toInt()
        val calidadMax = Ajustes.numero("calidad_max", 0.0).toInt()
        // Unknown resolution (0) is never filtered, and a limit of 0 disables that bound.
        if (calidad > 0 && ((calidadMin > 0 && calidad < calidadMin) || (calidadMax > 0 && calidad > calidadMax))) return false
        val de = pesoEnGb(enlace.peso)
        val pesoMin = Ajustes.numero("peso_min", 0.0)
        val pesoMax = Ajustes.numero("peso_max", 0.0)
        // Unknown size passes. A limit of 0 or less disables that bound.
        return de == null || ((pesoMin <= 0 || de >= pesoMin) && (pesoMax <= 0 || de <= pesoMax))
    }

    fun calidad(enlace: Enlace): Int = when (enlace.resolucion.uppercase(Locale.ROOT)) {
        "240P" -> 240; "360P" -> 360; "480P" -> 480; "576P" -> 576
        "720P" -> 720; "1080P" -> 1080; "1440P" -> 1440; "2K" -> 1440
        "2160P", "4K" -> 2160
        else -> 0
    }

    fun addonAPintar(enlace: Enlace): String =
        if (enlace.origen.isEmpty()) enlace.nombreAddon else "${enlace.nombreAddon} · ${enlace.origen}"

    fun sePuedeAbrir(enlace: Enlace, viendo: Boolean, via: ViaTorrent): Boolean =
        (!enlace.hoster || viendo) &&
            (!enlace.torrent || via != ViaTorrent.NINGUNA) &&
            (enlace.nzb == null || UsenetEnlaces.proveedoresDe(enlace.servidores).isNotEmpty() || NubeNzb.hay())

    fun apuntarFallo(enlace: Enlace, error: Throwable, viendo: Boolean) {
        val bot = enlace.url?.startsWith("tgbot:") == true
        val debrid = debridDe(enlace)
        // TimeoutCancellationException is a subclass of CancellationException, so it is excluded
        // here and a timeout still counts as a real failure, not an interruption.
        val interrupcion = viendo || (error is CancellationException && error !is TimeoutCancellationException)
        val hacerPruebas = pruebasPermitidas()
        val server = enlace.url?.let { Servidor.es(it) } == true
        val red = ReglasMalo.esDeRed(error)
        val marca = ReglasMalo.marca(bot, error.message, interrupcion, hacerPruebas, server, red)
        val poco = error is PocosMb
        // Sin marca, o sin debrid y sin falta de MB, se apunta al momento.
        if (marca == ReglasMalo.Marca.NADA || (debrid == null && !poco)) return apuntarSegun(enlace, marca, error.message)
        // A PocosMb failure is recorded as probed and bad right away, before the asynchronous
        // debrid check.
        if (poco) probadas[enlace.clave] = false to System.currentTimeMillis()
        // Con debrid la marca se decide aparte, tras consultarlo.
        alcance.launch { apuntarFalloCoroutine(debrid, enlace, poco, server, hacerPruebas, bot, error, interrupcion, red) }
    }

    fun apuntarMalo(enlace: Enlace) = apuntar(enlace, false)

    /**
     * Ordena los enlaces. Los addons sin orden que encabezan la lista entera van delante,
     * los demás sin orden van detrás, y el resto se ordena por criterios.
     */
    fun colocar(list: List<Enlace>): List<Enlace> {
        val instalados = Addons.lista.map { it.url }.toSet()
        // Deduplicates while keeping the order in which each addon first appears, so the later
        // filters see each key only once.
        val presentes = list.map { it.addon }.toMutableSet().toList()
        val claves = ListaEntera.claves().filter { it in instalados || it in presentes }
        // Only the unbroken run of unordered addons at the start goes first; an unordered addon
        // after an ordered one goes to the end block instead.
        val alPrincipio = claves.takeWhile { Addons.sinOrden(it) }
        val alFinal = claves.drop(alPrincipio.size).filter { Addons.sinOrden(it) } +
            presentes.filter { it !in claves && (it.startsWith("bot:@") || it.startsWith("app:")) && Addons.sinOrden(it) }
        // With no unordered addons, the whole list is ranked by criteria.
        if (alPrincipio.isEmpty() && alFinal.isEmpty()) return ordenar(list)
        return colocarBloque(list, alPrincipio) +
            ordenar(list.filter { it.addon !in alPrincipio && it.addon !in alFinal }) +
            colocarBloque(list, alFinal)
    }

    suspend fun direccion(enlace: Enlace, observar: Boolean = false): Pair<String, String> =
        if (enlace.torrent) {
            // The file name is passed only when the link carried a real name.
            val desbloqueado = Debrid.desbloquearTorrent(enlace.magnet!!, enlace.indice, enlace.fichero.takeUnless { enlace.sinNombre }, observar)
            Pair(desbloqueado.url, desbloqueado.nombre)
        } else if (enlace.hoster) {
            val desbloqueado = Debrid.desbloquear(enlace.url!!)
            Pair(desbloqueado.url, desbloqueado.nombre)
        } else if (enlace.nzb != null && enlace.viaNube) {
            // Un NZB sin proveedor propio: lo baja el debrid de Usenet y da su enlace.
            val desbloqueado = NubeNzb.abrir(enlace.nzb, enlace.fichero, { UsenetEnlaces.nzb(enlace.nzb) }, { Log.i("PlayerStream", it) })
            Pair(desbloqueado.url, desbloqueado.nombre)
        } else {
            Pair(enlace.url!!, "")
        }

    fun deStream(obj: JSONObject, addon: String, origen: String): Enlace {
        val dedicada = obj.optJSONObject("dedicada") ?: JSONObject()
        val comportamiento = obj.optJSONObject("behaviorHints") ?: JSONObject()
        val nombre = obj.optString("name")
        val titulo = obj.optString("title").ifEmpty { obj.optString("description") }
        val texto = "$nombre\n$titulo"

        val idiomas = dedicada.optJSONArray("idiomas")?.let { a -> (0 until a.length()).map { a.optString(it) } }
            ?: idiomasDelTexto(texto)
        val res = dedicada.optString("resolucion").uppercase().ifEmpty { resolucionDe(nombre) ?: resolucionDe(titulo) ?: "" }
        // Zero or negative sizes count as unknown and fall through to the next source.
        val tamano = dedicada.optLong("tamano").takeIf { it > 0 } ?: comportamiento.optLong("videoSize").takeIf { it > 0 } ?: 0L
        // Size text falls back from the dedicated value, to the byte size, to the text; "1,5 GiB"
        // becomes "1.5GB".
        val peso = dedicada.optString("peso").ifEmpty { if (tamano > 0) pesoDeBytes(tamano) else Regex("""(\d+(?:[.,]\d+)?)\s*([GM])i?B\b""", RegexOption.IGNORE_CASE).find(texto)?.let { "${it.groupValues[1].replace(',', '.')}${it.groupValues[2].uppercase()}B" } ?: "" }
        val fichero = dedicada.optString("nombre").ifEmpty { comportamiento.optString("filename").ifEmpty { listOf(dedicada.optString("calidad"), dedicada.optString("audio")).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { titulo.lineSequence().firstOrNull()?.ifEmpty { null } ?: origen } } }

        val url = obj.optString("url").ifEmpty { null }
        val infoHash = obj.optString("infoHash").ifEmpty { null }
        // A magnet is built only when there is no url; a url always wins over infoHash.
        val magnet = if (url == null && infoHash != null) {
            val trackers = obj.optJSONArray("sources")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.startsWith("tracker:") }.take(10) } ?: emptyList()
            "magnet:?xt=urn:btih:$infoHash" + trackers.joinToString("") { trackerQuery(it) }
        } else null
        val cabeceras = comportamiento.optJSONObject("proxyHeaders")?.optJSONObject("request")
            ?.let { request -> request.keys().asSequence().associateWith { request.optString(it) } } ?: emptyMap()
        // The NZB link counts only when neither url nor infoHash is present.
        val nzbUrl = if (url == null && infoHash == null) {
            obj.optString("nzbUrl").ifEmpty { null }
        } else null
        // The last key falls back from url to nzbUrl to "infoHash:fileIdx".
        return Enlace(
            addon, origen, url, magnet, url != null && (dedicada.has("hoster") || Addons.esHoster(url)),
            if (obj.has("fileIdx")) obj.optInt("fileIdx") else null, cabeceras,
            idiomas, res, peso, fichero, dedicada.optString("nombre").isEmpty() && comportamiento.optString("filename").isEmpty(),
            dedicada.optString("rango"), dedicada.optString("audio").split(',').filter { it.isNotBlank() }.joinToString(", "),
            NO_LA_TIENE.containsMatchIn(nombre), EN_EL_DEBRID.containsMatchIn(nombre),
            url ?: nzbUrl ?: "$infoHash:${obj.optInt("fileIdx")}", tamano, grupo = comportamiento.optString("bingeGroup"),
            debrid = ReglasMalo.debridDelEnlace(url, nombre),
            origen = origenDe(obj.opt("streamData"), origen),
            texto = if (Addons.conTexto(addon)) textoDelAddon(obj.opt("name"), obj.opt("description")?.takeUnless { it == JSONObject.NULL } ?: obj.opt("title")) else nombreDelEnlace(obj.opt("name"), origen),
            suTexto = Addons.conTexto(addon),
            caido = dedicada.optBoolean("caido"),
            semillas = magnet?.let { ReglasSemillas.de(nombre, obj.optString("title"), obj.optString("description")) },
            nzb = nzbUrl,
            servidores = if (nzbUrl != null) UsenetEnlaces.servidoresDe(obj.optJSONArray("servers")) else emptyList(),
            subs = obj.optJSONArray("subtitles")?.let { array ->
                (0 until array.length()).mapNotNull { i ->
                    val subtitulo = array.optJSONObject(i) ?: return@mapNotNull null
                    val url = subtitulo.optString("url").ifEmpty { null } ?: return@mapNotNull null
                    url to subtitulo.optString("lang")
                }
            } ?: emptyList()
        )
    }

    fun compartible(addon: String, otro: String? = null, strict: Boolean = false): Boolean {
        if (strict) return false
        val clave = otro ?: return true
        // Checks the raw and the normalized addon key, so either one matching makes it not
        // shareable.
        return addon != clave && Addons.normalizar(addon) != clave
    }

    private val NO_LA_TIENE: Regex = Regex("")

    private val EN_EL_DEBRID: Regex = Regex("")

    // Criterios del ranking de enlaces, en su orden por defecto; [criterios]
    // los devuelve en el orden guardado en los ajustes.
    private val CRITERIOS: List<String> = emptyList()

    /** Criterios de ranking en el orden fijado en los ajustes. */
    fun criterios(): List<String> = Proveedores.enOrden(CRITERIOS, Ajustes.lista("orden_enlaces", emptyList<String>())) { it }

    /** Ordena las claves de addon según la posición de sus enlaces; las que no tienen enlace van al final. */
    fun enOrdenDeAjustes(list: List<String>, list1: List<Enlace>): List<String> {
        val sinPosicion = ListaEntera.claves().size + 3
        // sortedBy is stable, so keys with equal positions keep their input order.
        return list.sortedBy { clave -> list1.indexOfFirst { it.addon == clave }.takeIf { it >= 0 } ?: sinPosicion }
    }

    // Texto de bandera y el idioma que señala.
    private val BANDERAS: Map<String, String> = emptyMap()

    // Palabras, ya sin tildes, que delatan cada idioma.
    private val PALABRAS_IDIOMA: Map<String, Set<String>> = emptyMap()

    // Palabras que se buscan en el texto tal cual, sin pasarlo a minúsculas ni quitar tildes.
    private val PALABRAS_SIN_LATINAS: Map<String, List<String>> = emptyMap()

    // Línea de audio; el grupo 1 lleva los idiomas.
    private val LINEA_AUDIO: Regex = Regex("")

    // Marca de audio latino.
    private val LATINO: Regex = Regex("")

    val IDIOMAS_ELEGIBLES: List<String> = emptyList()

    /** Búsquedas en curso, por firma. */
    private val vivos = ConcurrentHashMap<String, EnVivo>()

    /** Última búsqueda de cada objetivo, sin importar los ajustes. */
    private val ultimoDe = ConcurrentHashMap<String, EnVivo>()

    /** Dice si el usuario está viendo ahora la lista de enlaces. */
    @Volatile
    var viendo: () -> Boolean = { false }

    /** Devuelve la búsqueda del objetivo, reutilizando la guardada mientras siga fresca
     *  o el usuario la esté viendo. */
    fun enVivo(tipo: String, id: String, temporada: Int? = null, episodio: Int? = null, sinPedir: Set<String> = emptySet()): EnVivo {
        val t = temporada ?: ""; val e = episodio ?: ""
        // Missing season or episode leave empty fields, e.g. "movie/tt1//|...". Any change in
        // languages, addons, filters or connections gives a new signature and so a fresh search.
        // With no Easynews account the null user hashes to 0.
        val firma = "$tipo/$id/$t/$e|${idiomasElegidos()}|${Addons.cambiados}|" +
            "${Debrid.hayAlguno()}|${viaTorrent()}|${Ajustes.si("torrents_sin_debrid", true)}" +
            "${firmaDeFiltros()}|local ${Local.version}|sin red ${Red.sinConexion}" +
            "|bots ${Bots.version}|ded ${Dedicados.version}|app ${AddonsApp.firmaDeEnlaces()}" +
            "|easynews ${ConexionUsenet.easynews()?.usuario.hashCode()}" +
            "|usenet ${UsenetEnlaces.firma()}"
        // A stored search is reused while it is under ten minutes old (600,000 ms), or for any age
        // while the user is viewing the list.
        vivos[firma]?.let { if (System.currentTimeMillis() - it.cuando < 10 * 60_000L || viendo()) return it }
        // Mientras el usuario mira, se reaprovecha la última búsqueda del mismo objetivo.
        val clave = "$tipo/$id/${temporada ?: ""}/${episodio ?: ""}"
        // While the user is viewing, the last search for the same target is returned even if a
        // setting changed and the signature no longer matches.
        if (viendo()) ultimoDe[clave]?.let { return it }
        // Only one target is kept per settings signature: the removal below drops entries for
        // other targets whose text after the first '|' equals this one. Entries with different
        // settings stay.
        return EnVivo(tipo, id, temporada, episodio).also { a ->
            a.sinPedir = sinPedir
            // Limpia entradas anteriores de la caché.
            vivos.keys.removeAll { k -> k != firma && k.substringAfter("|") == firma.substringAfter("|") && k.substringBefore("|") != clave }
            vivos[firma] = a
            // Past 300 entries the map is emptied whole rather than trimmed.
            if (ultimoDe.size > 300) ultimoDe.clear()
            ultimoDe[clave] = a
            a.trabajo = alcance.launch { a.arrancar() }
        }
    }

    /** Un enlace es malo si falló al probarlo en las últimas seis horas o, si no, según la cuenta. */
    fun esMalo(l: Enlace): Boolean =
        ((probadas[l.clave]?.takeIf { System.currentTimeMillis() - it.second < 6 * 3_600_000L }) ?: deLaCuenta(l))
            ?.first == false

    /** Fila de un extra de addon; null si no trae título, descripción, enlace ni vídeo. */
    fun extraDe(json: org.json.JSONObject, origen: String): ExtraDeAddon? {
        val titulo = json.optString("name").trim()
        val venta = json.optString("description").ifEmpty { json.optString("title") }.trim()
        val url = json.optString("externalUrl").trim().takeIf { it.isNotEmpty() && webQueSeAbre(it) }
        val yt = json.optString("ytId").takeIf { it.isNotEmpty() }
        if (titulo.isEmpty() && venta.isEmpty() && url == null && yt == null) return null
        return ExtraDeAddon(origen, titulo, venta, url, yt)
    }

    /** Firma de los ajustes de filtrado, para saber si una lista guardada sigue valiendo. */
    fun firmaDeFiltros(): String {
        val criterios = listOf(
            "calidad_min", "calidad_max", "peso_min", "peso_max",
        ).joinToString("") { "${Ajustes.get(it)}|" }

        // Los ajustes de ocultar también cambian qué entra en la lista.
        val extra = (if (Ajustes.si("ocultar_sin_resolucion")) "|con resolución" else "") +
            (if (Ajustes.si("ocultar_sin_peso")) "|con peso" else "")

        return "$criterios$extra"
    }

    /**
     * Idioma que el nombre menciona con palabras, si es uno solo. El español no cuenta.
     */
    fun idiomaDelNombre(nombre: String): String? {
        if (nombre.isBlank()) return null
        // Only words of four or more letters count, so short tokens never match.
        val palabras = Regex("[a-z]{4,}").findAll(
            sinAcentos(nombre.lowercase(java.util.Locale.ROOT))
        ).map { it.value }.toSet()
        val delida = PALABRAS_IDIOMA
            .filter { (iso, ps) -> iso != "spa" && iso != "lat" && palabras.any { it in ps } }.keys
        // This map is matched on the raw name, case and accents kept. Only "spa" is left out here.
        val delContains = PALABRAS_SIN_LATINAS
            .filter { (iso, ps) -> iso != "spa" && ps.any { nombre.contains(it) } }.keys
        val detectados = delida + delContains
        // Null when no language or more than one is detected.
        return detectados.singleOrNull()
    }

    /** Nombres de los idiomas de un enlace, sin repetir. */
    fun idiomasDe(l: Enlace): List<String> = l.idiomas.map { nombreIdioma(it) }.distinct()

    /** Idiomas que dicen las banderas del texto y sus líneas de audio. */
    fun idiomasDelTexto(texto: String): List<String> {
        val idiomas = BANDERAS.filter { texto.contains(it.key) }.values.toMutableList()
        for (linea in LINEA_AUDIO.findAll(texto)) {
            // Only the first line of the captured group is read.
            val cruda = linea.groupValues[1].substringBefore('\n')
            val limpia = sinAcentos(cruda.lowercase(Locale.ROOT))
            val palabras = Regex("[a-z]+").findAll(limpia).map { it.value }.toSet()
            val esLatino = LATINO.containsMatchIn(limpia)
            for ((iso, ps) in PALABRAS_IDIOMA) {
                if (palabras.any { it in ps }) {
                    // Un audio latino no cuenta como castellano salvo que lo diga.
                    if (iso == "spa" && esLatino && "castellano" !in palabras && "cast" !in palabras) continue
                    idiomas.add(iso)
                }
            }
            for ((iso, ps) in PALABRAS_SIN_LATINAS) {
                if (ps.any { cruda.contains(it) }) idiomas.add(iso)
            }
        }
        return idiomas.distinct()
    }

    /** Idiomas que el usuario eligió para las copias; si no eligió, el del aparato y "Sin idioma". */
    fun idiomasElegidos(): List<String> {
        val guardados = Ajustes.get("idiomas_copias") as? List<*>
        // A saved list is used even when empty.
        if (guardados != null) return guardados.map { it.toString() }
        return listOfNotNull(Idiomas.delAparatoParaEnlaces(), "Sin idioma")
    }

    /** Id de IMDb de una ficha de TMDB, guardándolo para no volver a pedirlo. */
    suspend fun imdbDe(id: String): String? {
        // An empty cached id also returns null, so a missing IMDb id is not requested again.
        Tmdb.guardado("imdb:$id")?.let { guardado ->
            return guardado.optString("id").ifEmpty { null }
        }
        val json = Tmdb.pedir("$id/external_ids") ?: return null
        val imdb = json.optString("imdb_id").takeIf { it.startsWith("tt") }
        // A missing id is stored as an empty string.
        Tmdb.apuntar("imdb:$id", JSONObject().put("id", imdb ?: ""))
        return imdb
    }

    /** Idiomas del enlace seguidos de su audio, sin repetir los que el audio ya nombra. */
    fun lineaAudio(enlace: Enlace): String {
        val idiomas = idiomasDe(enlace)
        if (enlace.audio.isEmpty()) return idiomas.joinToString(" · ")
        val sinRepetir = idiomas.filter { nombre ->
            nombre != "Sin idioma" &&
                !Pattern.compile("(^|[ ,·])" + Pattern.quote(nombre) + "($|[ ,·])").matcher(enlace.audio).find()
        }
        return (sinRepetir + enlace.audio).joinToString(" · ")
    }

    /**
     * One permit: only one loTieneAlguno check runs at a time, and it waits apart from
     * loTieneMontado, which has its own semaphore.
     */
    private val huecoMirar = Semaphore(1)

    private val huecoMontados = Semaphore(1)

    /** Junta en un veredicto lo que dicen los addons de Stremio del tipo pedido
     *  sobre si hay enlaces para el id. */
    suspend fun loTieneAlguno(tipo: String, id: String): Boolean? = huecoMirar.withPermit {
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
    suspend fun loTieneMontado(app: AddonDeLaApp, tipo: String, id: String): Boolean? = huecoMontados.withPermit {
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
            }.mapIndexed { i, obj -> deStream(obj, "app:${app.id}", app.nombre).copy(n = i) }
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

    fun ordenar(lista: List<Enlace>): List<Enlace> = ordenarCon(lista, criterios(), ::puestoDeAddon)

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
        return PedidoDeEnlaces(tipo, id, temporada, capitulo, originales, hermano, t2) { pedidoPara(it) }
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

    private val NO_ES_IDIOMA: Set<String> = emptySet()

    internal val sinCopiaEnElDebrid: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /** Olvida los enlaces erróneos de una obra (aquí, en la cuenta y en los
     *  addons) y la vuelve a pedir. Devuelve la nueva lista en vivo y las
     *  claves olvidadas. */
    fun resetearDe(vivo: EnVivo): Pair<EnVivo, Set<String>> {
        val sabidos = Sabidos.INSTANCE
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
            { m: ReglasReseteo.Marcado -> porClave[m.clave] != null },
            { h: String -> Sabidos.enlaces.de(h, 86400L)?.optInt(1) },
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

    fun sinVideosDeError(enlace: Enlace): Boolean =
        Bots.es(enlace) || Local.es(enlace.url) || AddonsApp.deEnlace(enlace.url) != null

    fun subsPropios(enlace: Enlace) =
        enlace.subs.map { (url, idioma) -> Triple(url.toString(), idioma.toString(), addonAPintar(enlace)) }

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
        val todas = (listOf(textoDelAddonLineas(nombre).joinToString(" ")) + textoDelAddonLineas(descripcion))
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

    /** Estado de carga de una búsqueda de enlaces concreta, por título. */
    class EnVivo(val tipo: String, val tmdb: String, val temporada: Int?, val episodio: Int?) {
        internal var trabajo: Job? = null

        /** Enlaces que han ido llegando. */
        val enlaces = mutableStateListOf<Enlace>()
        /** Addons que fallaron: su nombre y por qué. */
        val fallos = mutableStateListOf<Pair<String, String>>()
        /** Addons que siguen cargando. */
        val cargando = mutableStateListOf<String>()

        /** Candidatos que se comprueban en el debrid. */
        var probando by mutableStateOf(0)

        /** Cuántos se han resuelto ya de los [probando]. */
        var probados by mutableStateOf(0)

        /** Devoluciones pendientes por cada addon. */
        val enPrueba = mutableStateMapOf<String, Int>()
        /** El nombre del addon sigue pendiente de alguna devolución? */
        fun buscando(addon: String): Boolean = addon in cargando || (enPrueba[addon] ?: 0) > 0

        /** ¿Han respondido ya todos los addons? */
        var completa by mutableStateOf(false)

        /** Texto de progreso, o null si la búsqueda ya ha terminado. */
        val carga: String?
            get() {
                // Once completa is set, no text is shown even if probing counters are still
                // nonzero.
                if (completa) return null
                // With probados 3 and probando 5 this reads "… 3 de 5".
                if (probando > 0) return "Comprobando en el debrid\u2026 $probados de $probando"
                return "Mirando los addons..."
            }

        /** Cuándo arrancó esta búsqueda. */
        val cuando = System.currentTimeMillis()

        /** Orden de llegada de los addons. */
        val orden = ArrayList<String>()

        /** Lo que dan los addons además de los enlaces. */
        val extras = mutableStateListOf<ExtraDeAddon>()

        /** Enlaces que quedan en reserva. */
        internal val apartados = ConcurrentHashMap<String, Enlace>()

        internal var sinPedir: Set<String> = emptySet()

        /**
         * Replaces the entry with the same clave, or appends a new one, then rebuilds the whole
         * list through Enlaces.colocar. Locked on this instance so concurrent deliveries can't
         * lose each other's writes.
         */
        internal fun poner(e: Enlace) {
            synchronized(this) {
                val lista = enlaces
                val i = lista.indexOfFirst { it.clave == e.clave }
                val siguiente = if (i >= 0) lista.toMutableList().also { it[i] = e } else lista + e
                val ordenada = Enlaces.colocar(siguiente)
                // Refills the same state list instead of assigning a new one, so anything
                // observing enlaces keeps its reference.
                lista.clear(); lista.addAll(ordenada)
                // orden records each addon only the first time one of its links arrives.
                if (e.nombreAddon !in orden) orden.add(e.nombreAddon)
            }
        }

        /**
         * True if at least one link with that clave was removed.
         */
        internal fun quitar(clave: String): Boolean = synchronized(this) {
            enlaces.removeAll { it.clave == clave }
        }

        /** Un enlace que se enseña sin probar. */
        fun agregar(e: Enlace) = poner(e)

        /** Los extras de un addon, sin repetir (AnadirExtrasNuevos.kt). */
        suspend fun agregarExtras(extras: List<ExtraDeAddon>) = AnadirExtrasNuevos(extras, this)()

        /** Un enlace con los datos de su archivo ya leídos (ClasificarLeido.kt). */
        suspend fun leido(e: Enlace) = ClasificarLeido(this)(e)

        /** Otra prueba en curso del addon [nombre] (ContarPrueba.kt). */
        suspend fun probando(nombre: String) = ContarPrueba(this, nombre)()
    }
}
