package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Cuenta
import org.json.JSONObject
import androidx.compose.runtime.mutableStateListOf
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.AddonsDePerfil
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import org.json.JSONArray
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldetec.nativa.datos.Perfiles
import com.zaldetec.nativa.datos.aKotlin
import java.io.IOException
import java.net.ConnectException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.mutableIntStateOf
import java.util.concurrent.CancellationException
import com.zaldetec.nativa.telegram.Bots
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Collections
import java.util.WeakHashMap
import java.io.File
import androidx.compose.runtime.MutableIntState
import com.zaldetec.nativa.datos.NombreAparato
import com.zaldetec.nativa.pantallas.conMiles
import java.io.InterruptedIOException
import java.util.concurrent.ConcurrentLinkedQueue

const val CODIGO_MAL =
    "Ese código no está completo o no es válido: cópialo otra vez entero (hasta la última letra) y vuelve a pegarlo."

const val DIRECCION_DEL_SERVER =
    "Esa es la dirección de un acceso de Player Stream Server: se añade pegando su código (el que da su admin), " +
    "que lleva la comprobación de su certificado."

const val LINEA_MAL =
    "Esa línea no está completa o no es válida: cópiala otra vez entera (hasta la última letra) y vuelve a pegarla."

const val JSON_MAL =
    "Ese JSON no está completo o no es válido: cópialo otra vez entero (con sus llaves) y vuelve a pegarlo."

/** Prefijo de los códigos de acceso cifrados. */
const val CODIGO_OCULTO = "playerstream-addon:"

const val NO_SE_ENTIENDE =
    "Eso no se entiende: no es la dirección de un addon, ni un código, ni un JSON. " +
    "Cópialo otra vez entero y vuelve a pegarlo."

/** Descifra un código de acceso y devuelve su JSON si es de un addon «Dropbox»; null si no lo es
 *  o si no se puede descifrar. */
fun accesoDeCodigo(texto: String): String? {
    val t = texto.trim()
    // The prefix test ignores case, and a non-code line returns null before decrypting.
    if (!t.startsWith(CODIGO_OCULTO, ignoreCase = true)) return null
    return try {
        val blob = t.substring(CODIGO_OCULTO.length)
        // With no ':' after the prefix, the whole blob is taken as the code.
        val cod = blob.substringAfterLast(':', blob).trim()   // lo que va tras el último ':'
        val url = Cuenta.descifrar(cod)
        // Only a JSON object whose addon field is exactly Dropbox passes; unparsable JSON throws
        // and ends as null.
        url.takeIf { it.trimStart().startsWith("{") && JSONObject(it).optString("addon") == "Dropbox" }
    } catch (e: Exception) { null }
}

/** Descifra un código de acceso y devuelve la dirección que lleva si empieza por "http"; null si
 *  la línea no es un código. */
fun direccionDeCodigo(texto: String): String? {
    val t = texto.trim()
    if (t.startsWith(CODIGO_OCULTO, ignoreCase = true)) {
        val blob = t.substring(CODIGO_OCULTO.length)
        val cod = blob.substringAfterLast(':', blob).trim()   // lo que va tras el último ':'
        // A code that cannot be decrypted gives null.
        val url = try { Cuenta.descifrar(cod) } catch (e: Exception) { return null }
        // Both http and https pass, and the match is case-sensitive.
        if (url.startsWith("http")) return url
    }
    return null
}

/** El «tipo» del objeto «playerstream» del manifiesto, o null si no lo hay o está vacío. */
fun tipoPlayerStream(mf: JSONObject?): String? =
    mf?.optJSONObject("playerstream")?.optString("tipo")?.takeIf { it.isNotEmpty() }

/** Addons de streams instalados, su estado y las peticiones a ellos. */
object Addons {
    @Volatile var cambiados: Int = 0

    @Volatile private var dePerfil: String? = null

    @Volatile var deSoloPrueba: String? = null

    @Volatile private var firmaCargada: String? = null

    val lista = mutableStateListOf<AddonPuesto>()

    private val estados = ConcurrentHashMap<String, EstadoAddon>()

    internal val red: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS).readTimeout(20, java.util.concurrent.TimeUnit.SECONDS).build()

    /** Un freno por sitio: reparte las peticiones en vuelo de cada servidor. */
    private val frenos = ConcurrentHashMap<String, Freno>()

    private fun enOtraLista(url: String): Boolean {
        val perfil = AddonsDePerfil
        val clave = claveDe(url)
        return perfil.usadaEnOtra(clave, otrasListas().map { otra -> otra.map { claveDe(it.url) }.toSet() })
    }

    /** Espera hasta que el freno deja entrar una petición más (o entra sin cupo si se fuerza). */
    private suspend fun entrar(freno: Freno, forzar: Boolean) {
        while (true) {
            synchronized(freno) {
                // The check and the increment share one lock, so two callers cannot both take the
                // last slot. With forzar the slot is taken even past the limit, and the count
                // still goes up.
                if (forzar || freno.enCurso < freno.limite(System.currentTimeMillis())) {
                    freno.enCurso = freno.enCurso + 1
                    return
                }
            }
            // The wait happens outside the lock, so a waiting caller never blocks others from
            // taking or freeing slots. It retries every 150 ms.
            delay(150L)
        }
    }

    /** Si el host es local o de una red privada (nombres locales, IPv4 privadas, IPv6 locales). */
    internal fun esDeDentro(host: String): Boolean {
        // Brackets are trimmed so a URL-style "[::1]" compares like "::1".
        val h = host.lowercase(Locale.ROOT).trim('[', ']')
        if (h == "localhost" || h.endsWith(".localhost") || h.endsWith(".local") ||
            h.endsWith(".lan") || h.endsWith(".home")
        ) return true
        val partes = h.split('.').mapNotNull { it.toIntOrNull() }
        if (partes.size == 4 && h.count { it == '.' } == 3) {
            val a = partes[0]
            val b = partes[1]
            return a == 127 || a == 10 || a == 0 || (a == 192 && b == 168) ||
                    (a == 172 && b in 16 until 32) ||
                    (a == 169 && b == 254) ||
                    (a == 100 && b in 64 until 128)
        }
        return ':' in h && (h == "::1" || h.startsWith("fe80") || h.startsWith("fc") ||
                h.startsWith("fd") || h.startsWith("::ffff:"))
    }

    private fun estadoDelPerfil(): AddonsDePerfil.Estado<AddonPuesto> {
        if (Ajustes.perfil == null) return AddonsDePerfil.Estado(false, null)
        return AddonsDePerfil.leer(Ajustes.get("addons_perfil"), ::puesto)
    }

    /** Huella de la lista cargada, para saber si ha cambiado. */
    private fun firma(perfil: String?, puestos: List<AddonPuesto>): String =
        "$perfil\n" + puestos.joinToString("\n") {
            "${it.url}|${it.nombre}|${it.codigo}|${it.sinFiltros}|${it.sinOrden}|${it.desactivado}|${it.conTexto}|${it.gestorAuto}"
        }

    private fun firmaBots(): String =
        "\nbots:" + botsDelPerfil().joinToString(",") { it.lowercase(Locale.ROOT) }

    /**
     * Addons on the same sitio share one Freno and its limit.
     */
    private fun freno(url: String): Freno = frenos.getOrPut(sitio(url)) { Freno() }

    private fun fueraMapa(): Map<String, Long> =
        AddonsDePerfil.fueraDe(Comunes.get("bots_fuera_de_la_comun"))

    private fun guardarBotsPropios(bots: List<String>) {
        val perfil = AddonsDePerfil
        val estado = estadoDelPerfil()
        // Duplicates are matched ignoring case, and the first spelling is kept.
        val unicos = bots.distinctBy { it.lowercase(Locale.ROOT) }
        Ajustes.poner("addons_perfil", perfil.valor(perfil.conBots(estado, unicos), ::mapa))
        val firma = firmaCargada
        // Only the bots suffix of the stored fingerprint is replaced. A fingerprint without the
        // marker keeps all its text, and a null one stays null.
        firmaCargada = if (firma != null) firma.substringBefore("\nbots:", firma) + firmaBots() else null
    }

    private fun guardarEstados() {
        // The states are copied first, so the save works on a fixed snapshot while the map keeps
        // changing.
        val copia = estados.toMap()
        Datos.guardar("addons_estado") {
            JSONObject().apply { for ((url, estado) in copia) put(url, estado.json()) }
        }
        version = version + 1
    }

    private fun guardarLista() {
        // The test-only addon stays in the visible list but is never saved.
        val propia = lista.filter { it.url != deSoloPrueba }
        val perfil = dePerfil
        if (perfil != null) {
            // A profile list is written only while that profile is still open, so one profile's
            // list never lands in another's settings; otherwise it is dropped with a warning.
            if (Ajustes.perfil == perfil) {
                Ajustes.poner(
                    "addons_perfil",
                    AddonsDePerfil.valor(AddonsDePerfil.conLista(estadoDelPerfil(), propia), ::mapa)
                )
                firmaCargada = firma(perfil, propia) + firmaBots()
            } else {
                Log.w("PlayerStream", "Addons: la lista propia del perfil $perfil no se guarda: ya no es el perfil abierto")
            }
        } else {
            Datos.guardar("addons") {
                val array = JSONArray()
                for (puesto in propia) array.put(JSONObject(mapa(puesto)))
                JSONObject().put("addons", array)
            }
            firmaCargada = firma(null, propia) + firmaBots()
        }
        version = version + 1
        cambiados++
    }

    private fun guardarSiCambia(estado: EstadoAddon, antes: String?) {
        // A null previous value always saves; otherwise the save happens only if sinMirado
        // differs.
        if (antes != null && sinMirado(estado) == antes) return
        guardarEstados()
    }

    /** Texto relativo ("hace 5 min") a partir de un instante en segundos. */
    private fun hace(segundos: Long): String {
        // Integer minutes since the instant. For example, 7500 s ago gives 125 min, shown as "hace
        // 2 h". Future instants give "ahora mismo".
        var n = (System.currentTimeMillis() / 1000 - segundos) / 60
        if (n < 1L) return "ahora mismo"
        val unidad: String
        if (n < 60L) {
            unidad = " min"
        } else {
            n /= 60
            unidad = " h"
        }
        return "hace $n$unidad"
    }

    private fun jugable(flujo: JSONObject): Boolean =
        flujo.optString("url").isNotEmpty() ||
                flujo.optString("infoHash").isNotEmpty() ||
                flujo.optString("nzbUrl").isNotEmpty()

    private fun lista(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return (0 until array.length()).map { array.optString(it) }
    }

    /** Pide el manifiesto; devuelve también la nueva dirección si el addon se ha mudado. */
    private suspend fun manifiestoYMudanza(url: String): Pair<JSONObject, String?> {
        val (codigo, manifiesto, destino) = try {
            pedirJsonYMudanza(red, normalizar(url))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw FalloAddon("No responde (${e.javaClass.simpleName}): ¿está encendido y es su dirección?")
        }
        // A revoked 403 is checked before the general status check, so it gets its own message.
        if (codigo == 403 && manifiesto != null && manifiesto.optBoolean("revocado")) {
            throw FalloAddon("Su dueño te ha quitado el acceso a este addon.")
        }
        if (codigo !in 200 until 300 || manifiesto == null) {
            throw FalloAddon("No responde (HTTP $codigo): ¿está encendido y es su dirección?")
        }
        if (manifiesto.optString("id").isEmpty() || manifiesto.optString("name").isEmpty()) {
            throw FalloAddon("Esa dirección no es la de un addon (no da un manifest.json).")
        }
        var nueva: String? = null
        if (destino != null) {
            val normalizada = normalizar(destino)
            // A redirect counts as a move only if it still ends in /manifest.json and differs from
            // the current address.
            if (normalizada.endsWith("/manifest.json") && normalizada != normalizar(url)) {
                nueva = normalizada
            }
        }
        return Pair(manifiesto, nueva)
    }

    private fun mudar(vieja: String, nueva: String) {
        val i = lista.indexOfFirst { it.url == vieja }
        if (i < 0) return
        // Si ya hay otro con la dirección nueva, sobra el viejo.
        if (lista.any { normalizar(it.url) == nueva }) {
            lista.removeAt(i)
        } else {
            lista[i] = lista[i].copy(url = nueva)
        }
        // If the new address already has a state, that state is kept and the old one is discarded.
        estados.remove(vieja)?.let { estados.putIfAbsent(nueva, it) }
        guardarLista()
        guardarEstados()
        Dedicados.recargarLuego()
        Log.i("PlayerStream", "Addon ${sitio(vieja)}: se ha mudado a ${sitio(nueva)} (dirección puesta al día)")
    }

    private fun numeracionParaEnlaces(tipo: String, imdb: String, temporada: Int?, episodio: Int?): Pair<Int?, Int?> {
        if (tipo == "serie" && temporada != null && episodio != null) {
            // If Tmdb gives no IMDb numbering, the season and episode are kept as given.
            return Tmdb.numeracionImdb(imdb, temporada, episodio) ?: Pair(temporada, episodio)
        }
        return Pair(temporada, episodio)
    }

  /// Cliente propio para los streams de los addons, con tiempo de lectura
  /// acotado.
  private val redEnlaces = red.newBuilder()
    .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
    .build()

  // Disyuntor por sitio: momento de la última caída de cada uno.
  private val caidos = java.util.concurrent.ConcurrentHashMap<String, Long>()

  /** Listas de las otras cuentas: la común guardada (si hay perfil propio)
   *  y las de los demás perfiles. */
  private fun otrasListas(): List<List<AddonPuesto>> {
    val frutos = mutableListOf<List<AddonPuesto>>()
    // Without a profile, the saved common list is not added.
    if (dePerfil != null) frutos += comunGuardada()
    for (otro in otrosEstados()) otro.lista?.let { frutos += it }
    return frutos
  }

  /** Estados de addons de los perfiles, leídos de sus ajustes guardados; el
   *  perfil actual se salta si ya tiene lista propia. */
  private fun otrosEstados(): List<AddonsDePerfil.Estado<AddonPuesto>> {
    val lecAddon = AddonsDePerfil
    val miId = Ajustes.perfil
    val vivo = miId != null && estadoDelPerfil().propia
    val estados = mutableListOf<AddonsDePerfil.Estado<AddonPuesto>>()
    for (perfil in Perfiles.lista) {
      // The current profile is read from its live Ajustes, and the other profiles from their saved
      // settings.
      if (perfil.id == miId && vivo) continue
      val propios = if (perfil.id == miId)
        Ajustes.get("addons_perfil")
      else
        aKotlin(Datos.leer("ajustes_${perfil.id}").opt("addons_perfil"))
      estados += lecAddon.leer(propios, ::puesto)
    }
    return estados
  }

  /** Código HTTP y cuerpo JSON (si lo hay) de una petición. */
  private suspend fun pedirJson(cliente: OkHttpClient, url: String): Pair<Int, JSONObject?> {
    val (codigo, json) = pedirJsonYMudanza(cliente, url)
    return codigo to json
  }

  /** Código HTTP, cuerpo JSON y la URL final si hubo redirección. */
  private suspend fun pedirJsonYMudanza(cliente: OkHttpClient, url: String): Triple<Int, JSONObject?, String?> =
    withContext(Dispatchers.IO) { pedirJsonYMudanza2(cliente, url) }

  /** Pide los streams de un addon respetando su freno: un único reintento si
   *  no se pudo conectar, y espera (o Frenado si es impaciente) ante HTTP 429. */
  private suspend fun pedirStreams(addon: String, enlace: String, impaciente: Boolean): List<JSONObject> {
    val freno = freno(addon)
    entrar(freno, impaciente)
    try {
      var reintentado = false
      while (true) {
        val (codigo, json) = try {
          pedirJson(redEnlaces, enlace)
        } catch (e: IOException) {
          // Only a ConnectException gets one retry, after 1.5 s. A second failure, or any other
          // IOException such as the 15 s read timeout, marks the site as down.
          if (reintentado || e !is ConnectException) {
            caidos[sitio(addon)] = System.currentTimeMillis()
            throw FalloAddon("El addon no contesta (${e.javaClass.simpleName}).")
          }
          delay(1500L)
          reintentado = true
          continue
        }
        // Any HTTP answer, even a 429 or an error, clears the down mark, because the site did
        // respond.
        caidos.remove(sitio(addon))
        if (codigo != 429) {
          // A non-2xx code, or a body that is not JSON, is a failure. A 2xx answer without
          // "streams" gives an empty list.
          if (codigo !in 200..299 || json == null) throw FalloAddon("El addon no contesta (HTTP $codigo).")
          alIrBien(freno)
          val streams = json.optJSONArray("streams") ?: return emptyList()
          // Entries that are not objects are dropped.
          return (0 until streams.length()).mapNotNull { streams.optJSONObject(it) }
        }
        alFrenar(freno, addon)
        if (impaciente) throw Frenado()
        // On a 429 the slot is released and then taken again through entrar, so the finally below
        // releases exactly one slot.
        salir(freno)
        try {
          entrar(freno, false)
        } catch (e: Throwable) {
          // La salida del finally compensa esta entrada que no llegó a hacerse.
          synchronized(freno) { freno.enCurso++ }
          throw e
        }
      }
    } finally {
      salir(freno)
    }
  }

  private fun ponerFueraMapa(mapa: Map<String, Long>?) {
    // Null or an unchanged map writes nothing.
    if (mapa != null && mapa != fueraMapa()) Comunes.poner("bots_fuera_de_la_comun", mapa)
  }

  /** Tipos y prefijos de id con que el manifiesto declara un recurso; los
   *  del manifiesto valen cuando el recurso no trae los suyos. */
  private fun recursos(manifiesto: JSONObject, recurso: String): List<Pair<List<String>, List<String>>> {
    val comun = lista(manifiesto.optJSONArray("types")) to lista(manifiesto.optJSONArray("idPrefixes"))
    val recursos = manifiesto.optJSONArray("resources") ?: return emptyList()
    return (0 until recursos.length()).mapNotNull { i ->
      when (val r = recursos.opt(i)) {
        is String -> if (r == recurso) comun else null
        is JSONObject -> if (r.optString("name") == recurso) Pair(
          r.optJSONArray("types")?.let { lista(it) }?.takeIf { it.isNotEmpty() } ?: comun.first,
          r.optJSONArray("idPrefixes")?.let { lista(it) }?.takeIf { it.isNotEmpty() } ?: comun.second,
        ) else null
        else -> null
      }
    }
  }

  private fun revisarGestorPorEnlaces(url: String, streams: List<JSONObject>) {
    val puesto = lista.firstOrNull { it.url == url }
    // Once gestorAuto is set, the addon is not checked again.
    if (puesto != null && !puesto.gestorAuto && Gestores.esPorEnlaces(streams, nombre(puesto))) marcarGestor(url)
  }

  private fun revisarGestores() {
    // Disabled addons are never marked.
    lista.filter { !it.gestorAuto && !it.desactivado && Gestores.esPorManifiesto(estados[it.url]?.manifiesto) }
      .map { it.url }
      .forEach { marcarGestor(it) }
  }

  /** Ruta de streams del addon: id IMDb si lo hay (si no, tmdb:) y, en
   *  series, temporada y episodio. */
  private fun rutaStreams(addon: String, tipo: String, tmdb: String, imdb: String?, temporada: Int?, episodio: Int?): String {
    val (temp, ep) = numeracionParaEnlaces(tipo, tmdb, temporada, episodio)
    val id = (imdb?.takeIf { it.startsWith("tt") } ?: "tmdb:$tmdb") +
      if (tipo == "serie" && temp != null && ep != null) ":$temp:$ep" else ""
    // Any tipo other than "pelicula" goes under "series".
    val clase = if (tipo == "pelicula") "movie" else "series"
    // Encoding escapes ':' and the replace restores it. Example: imdb "tt123", serie, 1, 2 gives
    // "/stream/series/tt123:1:2.json". With no imdb, tmdb "550" as a película gives
    // "/stream/movie/tmdb:550.json".
    return base(addon) + "/stream/" + clase + "/" + URLEncoder.encode(id, "UTF-8").replace("%3A", ":") + ".json"
  }

    /** Catálogos dedicados que no se pudieron bajar: versión, momento del fallo y error, por URL. */
    private val catalogoSinBajar = ConcurrentHashMap<String, Triple<String, Long, String>>()

    /** Sube cada vez que cambia la lista, para que quien la observa se recomponga. */
    private val versionState = mutableIntStateOf(0)

    var version: Int get() = versionState.intValue
        private set(v) { versionState.intValue = v }

    /** Los add-ons que no están desactivados. */
    fun activos(): List<AddonPuesto> = lista.filterNot { it.desactivado }

    /** Resta uno a los que están en curso y devuelve cuántos había antes. */
    private fun salir(freno: Freno): Int =
        synchronized(freno) { freno.enCurso-- }

    /** El estado del add-on en JSON, sin su `mirado`. */
    private fun sinMirado(addon: EstadoAddon): String =
        addon.json().apply { remove("mirado") }.toString()

    /** Apunta el bot añadido (o quitado) en la lista propia del perfil, si la tiene, y en el mapa de fuera. */
    fun alAnadirBot(bot: String, activo: Boolean) {
        val perfil = AddonsDePerfil
        val estado = estadoDelPerfil()
        // The profile's own bot list is used only when a profile is active and it keeps its own
        // list.
        val propia = Ajustes.perfil != null && estado.propia
        if (propia) {
            val bots = perfil.botsTrasAnadir(estado.bots, botsComunes(), bot, activo)
            if (bots != estado.bots) guardarBotsPropios(bots)
        }
        // The time is passed in seconds, the same unit as `mirado`.
        ponerFueraMapa(perfil.fueraTrasAnadir(fueraMapa(), bot, propia, activo, System.currentTimeMillis() / 1000))
        cambiados++
        version++
    }

    suspend fun alDia(url: String, forzar: Boolean = false): Boolean {
        if (desactivado(url)) return false

        val addon = estados.getOrPut(url) { EstadoAddon() }
        // Estado previo, para guardar solo si cambia.
        val antes = if (forzar) sinMirado(addon) else null

        if (Servidor.es(url)) {
            // Player Stream Server: si no hay manifiesto guardado, se arma uno aquí.
            addon.nombre = Servidor.nombreDe(Servidor.accesos()[Servidor.accesoDe(url)])
            // The built manifest is used only when none is stored. One already stored is kept and
            // refreshed below.
            if (Servidor.manifiestoDe(addon.manifiesto) == null)
                addon.manifiesto = JSONObject()
                    .put("name", addon.nombre)
                    .put("resources", JSONArray().put("stream"))
                    .put("types", JSONArray().put("movie").put("series"))
                    .put("idPrefixes", JSONArray().put("tmdb:"))
                    .put("servidor", true)
                    .put("playerstream", JSONObject().put("tipo", "server").put("acceso", Servidor.accesoDe(url)))
            val resultado = try { Servidor.alDia(url) } catch (ce: CancellationException) { throw ce } catch (e: Exception) {
                // Se apunta el fallo y su momento antes de propagarlo.
                addon.error = e.message
                addon.mirado = System.currentTimeMillis() / 1000
                guardarSiCambia(addon, antes)
                throw e
            }
            val calidad = resultado.first
            val titulos = resultado.second
            // El manifiesto del servidor se vuelve a pedir como mucho cada 6 h; si falla, sigue el recordado.
            val recordadoM = Servidor.manifiestoDe(addon.manifiesto)
            if (recordadoM == null ||
                System.currentTimeMillis() - recordadoM.optLong("_recibido") > 6 * 3600_000L) {
                try {
                    val fresco = Servidor.manifiesto(Servidor.accesoDe(url), 60_000L)
                    try {
                        // Re-parses the fresh manifest into a new object before stamping
                        // "_recibido" in milliseconds, so the object returned by the server call
                        // is left as it came.
                        addon.manifiesto = JSONObject(fresco.toString()).put("_recibido", System.currentTimeMillis())
                    } catch (ce: CancellationException) { throw ce }
                    catch (e: Exception) { Log.i("PlayerStream", "Player Stream Server (${addon.nombre}): su manifiesto, ahora no (${e.message})") }
                } catch (ce: CancellationException) { throw ce }
                catch (e: Exception) { Log.i("PlayerStream", "Player Stream Server (${addon.nombre}): su manifiesto, ahora no (${e.message})") }
            }
            addon.error = null
            addon.mirado = System.currentTimeMillis() / 1000
            addon.titulos = titulos
            guardarSiCambia(addon, antes)
            // A pass that reports a change counts toward `cambiados`, the same as in the add-on
            // path.
            if (calidad) cambiados++
            return calidad
        }

        val traido = try { manifiestoYMudanza(url) } catch (e: FalloAddon) {
            // Se apunta el fallo y su momento antes de propagarlo.
            addon.error = e.message
            addon.mirado = System.currentTimeMillis() / 1000
            guardarSiCambia(addon, antes)
            throw e
        }
        val manifiesto = traido.first
        // URL nueva, si el add-on se ha mudado.
        val mudanza = traido.second
        // Only an add-on that is still in the list is moved. Otherwise the new URL is ignored for
        // this pass.
        if (mudanza != null && lista.any { it.url == url }) {
            mudar(url, mudanza)
            // Se sigue ya por la URL nueva; su fallo no cuenta para esta vuelta.
            try { alDia(mudanza, forzar) } catch (_: Exception) { }
            // Reports a change even if the check under the new URL failed.
            return true
        }
        // Taken before the fields are overwritten, so a change in version or capabilities marks
        // the add-on as changed.
        val viejoC = addon.version to capacidades(addon.manifiesto)
        addon.nombre = manifiesto.optString("name")
        addon.version = manifiesto.optString("version")
        addon.error = null
        addon.mirado = System.currentTimeMillis() / 1000
        val dedicada = manifiesto.optJSONObject("dedicada")
        addon.manifiesto = manifiesto
        Enlaces.resetearSiCambioNuestroAddon(url, manifiesto, addon.version)
        if (Gestores.esPorManifiesto(manifiesto)) marcarGestor(url)
        var cambio = viejoC != (addon.version to capacidades(manifiesto))

        if (dedicada != null && dedicada.has("catalogo")) {
            // A JSON null would read through optString as the text "null", so it is treated as no
            // version at all.
            val v = if (dedicada.isNull("version")) "" else dedicada.optString("version")
            if (v.isEmpty()) {
                // Catálogo dedicado aún sin versión: se muestra su estado.
                val estado = dedicada.optString("estado")
                addon.error = "Preparando: " + estado.ifEmpty { "aún no está listo" }
            } else if (v != addon.versionCatalogo || !Dedicados.tiene(url)) {
                // Al forzar, no se reintenta la misma versión antes de 10 min de su último fallo.
                val fallo = catalogoSinBajar[url]
                // Example: a download of version v fails at T. A forced pass at T+5 min for that
                // same v reuses the stored error without downloading. At T+10 min, with another
                // version, or when not forced, it tries again.
                if (!forzar || fallo == null || fallo.first != v ||
                    System.currentTimeMillis() - fallo.second >= 10 * 60_000L) {
                    try {
                        addon.titulos = Dedicados.bajar(url, dedicada.optString("catalogo"))
                        addon.versionCatalogo = v
                        cambio = true
                        catalogoSinBajar.remove(url)
                    } catch (e: Exception) {
                        addon.error = e.message ?: "No se ha podido traer su catálogo."
                        // A cancelled download is not recorded, so the 10-minute wait never
                        // applies to it.
                        if (e !is CancellationException) {
                            catalogoSinBajar[url] = Triple(v, System.currentTimeMillis(), addon.error ?: "")
                        }
                    }
                } else {
                    addon.error = fallo.third
                }
            }
        }
        guardarSiCambia(addon, antes)
        if (cambio) cambiados++
        return cambio
    }

    /** Al entrar en un perfil, recarga sus addons (los tuyos) o los de todos. */
    fun alEntrarEnPerfil() {
        val estado = estadoDelPerfil()
        val clave = Ajustes.perfil?.takeIf { estado.propia }
        // Falls back to the common list when the profile has no list of its own.
        val lista = (if (clave != null) estado.lista else null) ?: comunGuardada()
        val quiere = firma(clave, lista) + firmaBots()
        // Skips reloading only when both the signature and the profile key match what was loaded
        // last.
        if (quiere == firmaCargada && clave == dePerfil) return   // ya cargados, sin cambios
        cargar()
        Dedicados.recargarLuego()
        Log.i("PlayerStream", "Addons: la lista de este perfil (${if (dePerfil != null) "la propia" else "la común"}, ${this.lista.size})")
    }

    private val alcanceFondo = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Quita un bot de la lista que toque; devuelve true si se quitó del todo. */
    fun alQuitarBot(bot: String): Boolean {
        val perfil = AddonsDePerfil
        val estado = estadoDelPerfil()
        // Without an active profile the common list is always the one edited, even if the state
        // says it is its own.
        val propia = Ajustes.perfil != null && estado.propia
        val enOtros = otrosEstados().any { otro ->
            otro.propia && otro.bots?.any { it.equals(bot, ignoreCase = true) } == true
        }
        val comun = botsComunes().any { it.equals(bot, ignoreCase = true) }
        // The decision is taken before the profile list is saved, so it reflects the bots as they
        // were before this removal.
        val quitar = perfil.alQuitarBot(propia, comun, enOtros)
        if (propia) {
            // When the profile has no list of its own yet, it starts from the common list, so
            // saving here copies the common bots minus this one (case-insensitive).
            guardarBotsPropios((estado.bots ?: botsComunes()).filterNot { it.equals(bot, ignoreCase = true) })
        }
        // Seconds since the epoch, not milliseconds.
        val ahora = System.currentTimeMillis() / 1000
        when (quitar) {
            AddonsDePerfil.AlQuitar.FUERA_DE_LA_COMUN ->
                ponerFueraMapa(perfil.ponerFuera(fueraMapa(), bot, true, ahora))
            AddonsDePerfil.AlQuitar.DEL_TODO ->
                if (perfil.fueraActivos(fueraMapa()).contains(bot.lowercase(Locale.ROOT))) {
                    ponerFueraMapa(perfil.ponerFuera(fueraMapa(), bot, false, ahora))
                }
            AddonsDePerfil.AlQuitar.SOLO_DE_ESTA -> {}
        }
        val donde = if (propia) "la lista de este perfil" else "la común"
        Log.i("PlayerStream", "Bots: uno quitado de $donde (${quitar.name.lowercase(Locale.ROOT)})")
        cambiados++
        version++
        return quitar == AddonsDePerfil.AlQuitar.DEL_TODO
    }

    /** Añade un addon desde su dirección o desde un código de acceso.
     *  Devuelve el mensaje para el usuario y si quedó bloqueado por licencia;
     *  si no se puede añadir, lanza una excepción con el motivo. */
    suspend fun anadir(entrada: String): Pair<String, Boolean> {
        var texto = entrada
        if (texto.isBlank()) error("Escribe la dirección del addon.")
        val acceso = accesoDeCodigo(texto)
        if (acceso == null && !Servidor.esAcceso(texto)) {
            val esCodigo = texto.trim().startsWith("playerstream-addon:", ignoreCase = true)
            if (esCodigo) {
                texto = direccionDeCodigo(texto)
                    ?: error("Ese código no está completo o no es válido: cópialo otra vez entero (hasta la última letra) y vuelve a pegarlo.")
            }
            val url = normalizar(texto)
            // Compared in normalised form, so differently written copies of one address count as
            // the same addon.
            if (lista.any { normalizar(it.url) == url }) error("Ese addon ya está puesto.")
            if (Servidor.esDireccion(url)) {
                error("Esa es la dirección de un acceso de Player Stream Server: se añade pegando su código (el que da su admin), que lleva la comprobación de su certificado.")
            }
            // Una dirección suelta tiene que ser una URL sin espacios y con host.
            if (!esCodigo && (texto.trim().any { it.isWhitespace() } || url.toHttpUrlOrNull()?.host.isNullOrEmpty())) {
                error("Eso no se entiende: no es la dirección de un addon, ni un código, ni un JSON. Cópialo otra vez entero y vuelve a pegarlo.")
            }
            val manifiesto = manifiesto(url)
            val nombre = manifiesto.optString("name")
            if (manifiesto.optJSONObject("behaviorHints")?.optBoolean("configurationRequired") == true) {
                val addon = nombre.ifEmpty { "Este addon" }
                error(
                    if (esCodigo) "$addon necesita configurarse antes de usarlo."
                    else "$addon necesita configurarse antes de usarlo: ábrelo en ${base(url)}/configure, configúralo y añade aquí la dirección que te dé."
                )
            }
            // Only code entries keep their original text, trimmed, as the third value.
            lista.add(AddonPuesto(url, nombre, if (esCodigo) entrada.trim() else null))
            guardarLista()
            // Si no se puede poner al día, el addon queda añadido igual.
            try {
                alDia(url)
            } catch (e: Exception) {
            }
            if (Gestores.esPorManifiesto(manifiesto)) {
                marcarGestor(url)
                // An automatic manager returns its own notice and skips the message about where
                // content appears.
                if (lista.find { it.url == url }?.gestorAuto == true) return Pair(Gestores.aviso(nombre), false)
            }
            val estado = estados[url]
            val capacidades = capacidades(manifiesto)
            val aparecen = when {
                // Checked in order: titles already loaded win over links, subtitles and
                // catalogues.
                estado?.titulos ?: 0 > 0 -> "Sus títulos ya aparecen en Películas y Series."
                capacidades.values.any { it != null } -> "Sus enlaces aparecerán en las fichas y al reproducir."
                daSubtitulos(manifiesto).isNotEmpty() -> "Sus subtítulos aparecerán al reproducir, en la lista de subtítulos."
                catalogos(manifiesto) > 0 -> "Sus catálogos se configuran en Ajustes → Contenido → Catálogos."
                else -> ""
            }
            // trim drops the trailing space when there is nothing to add.
            return Pair("$nombre: añadido. $aparecen".trim(), false)
        }
        val destino = Servidor.instalar(acceso ?: texto)
        val direccion = destino.first
        val nombre = destino.second
        // Un acceso nuevo ocupa el sitio del acceso sin clave del mismo nombre
        // que ya estuviera puesto.
        if (lista.none { mismo(it.url, direccion) }) {
            val previa = lista.indexOfFirst {
                Servidor.es(it.url) && !Servidor.tieneClave(Servidor.accesoDe(it.url)) &&
                    Servidor.plano(nombre(it)) == Servidor.plano(nombre)
            }
            if (previa >= 0) {
                val vieja = lista[previa]
                // Keeps the old entry's position and its other fields; only the address and name
                // change.
                lista[previa] = vieja.copy(direccion, nombre)
                // The cached state belongs to the old address and would otherwise stay orphaned.
                estados.remove(vieja.url)
                Servidor.quitar(vieja.url)
            }
        }
        // After a replacement this finds the new address and adds nothing, so no duplicate
        // appears.
        if (lista.none { mismo(it.url, direccion) }) lista.add(AddonPuesto(direccion, nombre))
        guardarLista()
        convertirAccesos()
        try {
            alDia(direccion)
        } catch (e: Exception) {
        }
        // Returns before the telegram check, so a licence-blocked access never starts background
        // sync.
        Servidor.bloqueadoPorLicencia(direccion)?.let {
            return Pair("$nombre: añadido, pero aún no se puede ver: $it", true)
        }
        // Los accesos de tipo "telegram" lanzan trabajo de fondo al añadirlos.
        if (Servidor.accesos()[Servidor.accesoDe(direccion)]?.get("tipo") == "telegram") {
            // The scope uses a SupervisorJob, so one failed sync does not cancel later ones.
            alcanceFondo.launch { sincronizarAhora() }
        }
        return Pair("$nombre: añadido. Sus títulos ya aparecen en Películas y Series.", false)
    }

    /**
     * For example, a normalised ".../addon/manifest.json" gives ".../addon"; other addresses stay
     * as normalised.
     */
    fun base(s: String): String = normalizar(s).removeSuffix("/manifest.json")

    /**
     * The key is "bot:@" plus the name in lowercase, so "Foo" and "foo" share one setting.
     */
    fun botSinFiltros(bot: String): Boolean =
        deBot("bot:@" + bot.lowercase(Locale.ROOT), "bots_sin_filtros")

    fun botSinOrden(bot: String): Boolean =
        deBot("bot:@" + bot.lowercase(Locale.ROOT), "bots_sin_orden")

    fun botsComunes(): List<String> =
        AddonsDePerfil.botsComunes(Bots.usuarios(), AddonsDePerfil.fueraActivos(fueraMapa()), botsDeMarcadas())

    fun botsDelPerfil(): List<String> {
        val usuarios = Bots.usuarios()
        val activos = AddonsDePerfil.botsActivos(estadoDelPerfil(), botsComunes())
        // Keeps the order and spelling from Bots.usuarios(), matching names case-insensitively.
        return usuarios.filter { usuario -> activos.any { it.equals(usuario, ignoreCase = true) } }
    }

    fun botsSinDatos(): List<String> {
        val estado = estadoDelPerfil()
        // Only a selected profile with its own list can report bots; otherwise the result is
        // always empty.
        if (Ajustes.perfil != null && estado.propia) {
            return AddonsDePerfil.botsSinDatos(estado.bots ?: emptyList(), Bots.usuarios())
        }
        return emptyList()
    }

    /** true si el sitio del add-on tuvo una caída hace menos de 30 s. */
    fun caido(url: String): Boolean {
        val t = caidos[sitio(url)] ?: 0L
        // A site with no recorded outage reads as time 0, so the difference is huge and the result
        // is false. The window is 30,000 ms.
        return System.currentTimeMillis() - t < 30_000
    }

    /**
     * Busca en un catálogo del add-on. Vacío si está desactivado o la respuesta no trae metas;
     * null si la petición falla o no responde 2xx.
     */
    suspend fun buscarEnCatalogo(url: String, type: String, catalogId: String, busqueda: String): List<JSONObject>? {
        if (desactivado(url)) return emptyList()
        val base = base(url)
        val path = cod(type) + "/" + cod(catalogId) + "/search=" +
            java.net.URLEncoder.encode(busqueda, "UTF-8").replace("+", "%20") + ".json"
        try {
            val (status, cuerpo) = pedirJson(redEnlaces, "$base/catalog/$path")
            // Null marks a failed request, kept apart from the empty list returned for a valid
            // answer without metas.
            if (status !in 200..299 || cuerpo == null) return null
            val arr = cuerpo.optJSONArray("metas") ?: return emptyList()
            val out = ArrayList<JSONObject>()
            // Entries that are not objects are skipped instead of failing the whole search.
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(it) }
            return out
        } catch (e: Exception) {
            Log.w("PlayerStream", "Buscar en ${sitio(url)}/${catalogId}: ${e.javaClass.simpleName}")
            return null
        }
    }

    /** Cuenta los catálogos con tipo e id que no piden extras obligatorios (salvo genre y skip). */
    fun catalogos(m: JSONObject?): Int {
        if (m == null) return 0
        val ca = m.optJSONArray("catalogs") ?: return 0
        var n = 0
        for (i in 0 until ca.length()) {
            val c = ca.optJSONObject(i) ?: continue
            val extra = c.optJSONArray("extra")
            // When extra is absent the range is empty, so the !! below only runs with extra
            // present.
            val obligatorio = (0 until (extra?.length() ?: 0)).any { j ->
                val x = extra!!.optJSONObject(j)
                // A required genre or skip does not exclude the catalog; any other required extra
                // does.
                x != null && x.optBoolean("isRequired") && x.optString("name") !in setOf("genre", "skip")
            }
            if (!obligatorio && c.optString("type").isNotEmpty() && c.optString("id").isNotEmpty()) n++
        }
        return n
    }

    /**
     * Catálogos utilizables del add-on indicado, o de todos los activos si url es null.
     * Se saltan los add-ons dedicados, los del servidor y los catálogos con extras obligatorios.
     */
    fun catalogosDeAddons(url: String?): List<CatDeAddon> {
        val puestos = if (url != null) lista.filter { it.url == url } else activos()
        val out = ArrayList<CatDeAddon>()
        for (p in puestos) {
            var cats: List<CatDeAddon> = emptyList()
            val m = estados[p.url]?.manifiesto
            // Dedicated and server add-ons contribute no catalogs, even when their manifest lists
            // some.
            if (m != null && m.optJSONObject("dedicada") == null && !Servidor.es(p.url)) {
                val ca = m.optJSONArray("catalogs")
                if (ca != null) {
                    cats = (0 until ca.length()).mapNotNull { i ->
                        val c = ca.optJSONObject(i)
                        if (c == null || c.optString("type").isEmpty() || c.optString("id").isEmpty()) return@mapNotNull null
                        val extra = c.optJSONArray("extra")
                        val extras = if (extra != null) (0 until extra.length()).mapNotNull { extra.optJSONObject(it) } else emptyList()
                        if (extras.any { it.optBoolean("isRequired") && it.optString("name") !in setOf("genre", "skip") }) {
                            return@mapNotNull null
                        }
                        // Genres come from the options of the "genre" extra; none leaves the list
                        // empty.
                        val opciones = extras.firstOrNull { it.optString("name") == "genre" }?.optJSONArray("options")
                        val generos = if (opciones != null) (0 until opciones.length()).map { opciones.optString(it) } else emptyList()
                        val nombreAddon = m.optString("name").ifEmpty { nombre(p) }
                        val nombreCat = c.optString("name").ifEmpty { c.optString("id") }
                        CatDeAddon(p.url, nombreAddon, c.optString("id"), nombreCat, generos, c.optString("type"))
                    }
                }
            }
            out.addAll(cats)
        }
        return out
    }

    /** Recarga la lista (la del perfil o la común) y el estado guardado de cada add-on. */
    fun cargar() {
        // The common list is read before the displayed list is cleared and refilled.
        val comunAntes = comunGuardada()
        val mostrada = Ajustes.perfil
        val pre = estadoDelPerfil()
        val antes = firmaCargada
        lista.clear()
        if (mostrada != null && pre.propia) {
            lista.addAll(AddonsDePerfil.activa(pre, comunAntes)); dePerfil = mostrada
        } else { lista.addAll(comunAntes); dePerfil = null }
        val base = if (dePerfil != null) pre.lista ?: comunAntes else comunAntes
        firmaCargada = firma(dePerfil, base) + firmaBots()
        // The first load (no previous signature) never counts as a change.
        if (antes != null && antes != firmaCargada) cambiados++
        // El perfil aún no tiene lista propia guardada.
        if (dePerfil != null && pre.lista == null) guardarLista()
        estados.clear()
        val est = Datos.leer("addons_estado")
        for (k in est.keys()) est.optJSONObject(k)?.let { estados[k] = EstadoAddon.de(it) }
        aplicarPruebaComo()
        deSoloPrueba?.let { sp ->
            if (lista.none { it.url == sp }) { lista.add(AddonPuesto(sp, "Prueba")); alcanceFondo.launch { cargarPrueba(sp) } }
        }
        // Add-ons activos sin estado guardado.
        val sinEstado = lista.filter { !it.desactivado && estados[it.url] == null }.map { it.url }.distinct()
        if (sinEstado.isNotEmpty()) alcanceFondo.launch { cargarUrls(sinEstado) }
        convertirAccesos()
        val dedicada = lista.mapNotNull { a -> estados[a.url]?.let { Triple(a.url, it.manifiesto, it.version) } }
            .filter { it.second?.optString("id") == "org.appdedicada.enlaces" }
        if (dedicada.isNotEmpty()) alcanceFondo.launch { cargarManifiestos(dedicada) }
        revisarGestores()
        version++
    }

    /**
     * Weak keys let a cached entry go once its manifest object is no longer referenced.
     */
    private val capacidadesDe = Collections.synchronizedMap(WeakHashMap<JSONObject, Map<String, String?>>())

    private val SIN_CAPACIDADES: Map<String, String?> = mapOf("pelicula" to null, "serie" to null)

    /** Activos que sirven enlaces para la capacidad dada; los del servidor siempre. */
    fun conEnlaces(capacidad: String): List<AddonPuesto> = activos().filter { p ->
        Servidor.es(p.url) || capacidades(estados[p.url]?.manifiesto)[capacidad] != null
    }

    /**
     * Prefijo de id ("tmdb" o "tt") que acepta el recurso stream del manifiesto, por tipo
     * ("pelicula", "serie"); null si no lo sirve. Se cachea por manifiesto.
     */
    fun capacidades(m: JSONObject?): Map<String, String?> {
        if (m == null) return SIN_CAPACIDADES
        capacidadesDe[m]?.let { return it }
        val porTipo = mutableMapOf<String, String?>("pelicula" to null, "serie" to null)
        for ((tipos, prefijos) in recursos(m, "stream")) {
            for (t in tipos) {
                // Types other than movie and series are ignored.
                val k = when (t) { "movie" -> "pelicula"; "series" -> "serie"; else -> continue }
                // "tmdb" wins over "tt"; no prefixes means "tt"; anything else keeps the earlier
                // value. For prefixes ["tt", "tmdb:"] the result is "tmdb".
                porTipo[k] = when {
                    prefijos.any { it.startsWith("tmdb") } -> "tmdb"
                    prefijos.isEmpty() || prefijos.any { it.startsWith("tt") } -> "tt"
                    else -> porTipo[k]
                }
            }
        }
        capacidadesDe[m] = porTipo
        return porTipo
    }

    /** Ejecuta con la lista común cargada si hay una de perfil, y la vuelve a cargar después. */
    fun <T> conLaComun(function: () -> T): T {
        // Without a profile list the common one is already loaded, so nothing is reloaded.
        if (dePerfil == null) return function()
        lista.clear()
        lista.addAll(comunGuardada())
        dePerfil = null
        try {
            return function()
        } finally {
            // Runs even if function throws, restoring the profile list.
            cargar()
        }
    }

    /** Último addon avisado y cuándo; el mismo addon no se vuelve a avisar antes de 60 s. */
    @Volatile private var viendoEn: Pair<String, Long>? = null

    private val HOSTERS = listOf(
        "1fichier.com", "uptobox.", "rapidgator.", "nitroflare.",
        "turbobit.", "ddownload.", "mega.nz", "uploaded.",
        "katfile.", "filefactory.", "mediafire.",
    )

    @Volatile var pruebaComo: List<String>? = null

    fun conSubtitulos(idioma: String): List<AddonPuesto> = activos().filter { idioma in daSubtitulos(estados[it.url]?.manifiesto) }

    fun conTexto(url: String): Boolean = lista.any { it.url == url && it.conTexto }

    fun convertirAccesos() {
        var convertidos = 0
        val nueva = mutableListOf<AddonPuesto>()
        for (tarjeta in lista) {
            if (Servidor.es(tarjeta.url)) {
                val dir = Servidor.direccionDe(tarjeta.url)
                val ya = nueva.indexOfFirst { it.url == dir }
                if (ya >= 0) {
                    // Ya estaba la tarjeta del aparato como tal: fundimos
                    // los ajustes y se queda una sola.
                    val puesta = nueva[ya]
                    // The same server card appeared twice. The merged card keeps each flag that
                    // either copy had set.
                    nueva[ya] = puesta.copy(
                        sinFiltros = puesta.sinFiltros || tarjeta.sinFiltros,
                        sinOrden = puesta.sinOrden || tarjeta.sinOrden,
                        desactivado = puesta.desactivado || tarjeta.desactivado,
                        conTexto = puesta.conTexto || tarjeta.conTexto,
                        gestorAuto = puesta.gestorAuto || tarjeta.gestorAuto,
                    )
                    convertidos++
                } else {
                    // A card counts as converted only when its address actually changes.
                    if (dir != tarjeta.url) convertidos++
                    nueva += if (dir == tarjeta.url) tarjeta else tarjeta.copy(url = dir)
                }
                // Su estado viajaba con la dirección vieja: se mueve.
                if (dir != tarjeta.url) estados.remove(tarjeta.url)?.let { estados.putIfAbsent(dir, it) }
            } else {
                nueva += tarjeta
            }
        }
        // Nothing changed, so nothing is saved and no reload is triggered.
        if (convertidos == 0) return
        lista.clear()
        lista.addAll(nueva)
        guardarLista()
        guardarEstados()
        Dedicados.recargarLuego()
        Log.i("PlayerStream", "Player Stream Server: $convertidos acceso(s) de la lista, con su dirección de addon (…/a/<acceso>/manifest.json)")
    }

    private val subtitulosDe: MutableMap<JSONObject, Set<String>> = Collections.synchronizedMap(WeakHashMap())

    private val extrasDe = ConcurrentHashMap<String, List<JSONObject>>()

    /**
     * org.json's JSONObject keeps identity equality, so the cache hit only happens for the very
     * same object. A freshly fetched manifest is read again.
     */
    fun daSubtitulos(obj: JSONObject?): Set<String> {
        if (obj == null) return emptySet()
        // Se guarda por objeto, para no recorrerlo otra vez.
        return subtitulosDe.getOrPut(obj) { daSubtitulosLeyendo(obj) }
    }

    fun deStremio(url: String): List<AddonPuesto> = conEnlaces(url).filter { !Servidor.es(it.url) }

    suspend fun deTercerosAlDia() = deUnoEnUno { !nuestro(it.url) }

    fun deTodasLasListas(): List<String> =
        (lista.map { it.url } + otrasListas().flatten().map { it.url }).toSet().toList()

    fun dejarDeVer() {
        val visto = viendoEn ?: return
        // Cleared before the lookups, so repeated calls send at most one "fin=1" notice. If the
        // manifest has no "dedicada" object or an empty "viendo" path, the notice is simply
        // dropped.
        viendoEn = null
        val dedi = estados[visto.first]?.manifiesto?.optJSONObject("dedicada") ?: return
        val camino = dedi.optString("viendo").ifEmpty { return }
        alcanceFondo.launch { avisarAlAddon("${base(visto.first)}/${camino.trimStart('/')}?fin=1") }
    }

    fun dejarSolo(reales: Set<String>) {
        val fuera = lista.filter { normalizar(it.url) !in reales }
        if (fuera.isEmpty()) return
        lista.removeAll(fuera.toSet())
        // Los estados que aún usa alguna otra lista se quedan.
        val quedan = (otrosEstados() + listOfNotNull(estadoDelPerfil().takeIf { it.propia }))
            .flatMap { it.lista ?: emptyList() }.map { claveDe(it.url) }.toSet()
        // A state is removed only when no other list, including the profile's own list, still
        // refers to the same key.
        fuera.filter { claveDe(it.url) !in quedan }.forEach { estados.remove(it.url) }
        guardarLista()
        guardarEstados()
        Log.i("PlayerStream", "Addons: ${fuera.size} de este aparato fuera (manda la lista de la cuenta)")
    }

    fun desactivado(url: String): Boolean = lista.any { it.desactivado && mismo(it.url, url) }

    fun dispositivo(): String = URLEncoder.encode(NombreAparato.nombre(60), "UTF-8")

    fun esDedicado(url: String): Boolean = estados[url]?.manifiesto?.optJSONObject("dedicada") != null

    /**
     * This is a substring match on the lowercased URL. Entries ending in "." match any domain
     * ending, for example "uptobox.eu" and "uptobox.com".
     */
    fun esHoster(url: String): Boolean {
        val u = url.lowercase()
        return HOSTERS.any { it in u }
    }

    fun estado(url: String): EstadoAddon? = estados[url]

    fun extras(url: String, tipo: String, id: String, extra: String?, temporada: Int?, episodio: Int?): List<JSONObject> {
        // Server addresses never have extras.
        if (Servidor.es(url)) return emptyList()
        val clave = rutaStreams(url, tipo, id, extra, temporada, episodio)
        return extrasDe[clave] ?: emptyList()
    }

    /**
     * paradoHasta is in epoch milliseconds. Once it has passed, the addon is no longer braked.
     */
    fun frenado(url: String): Boolean = System.currentTimeMillis() < freno(url).paradoHasta

    fun hayDeTerceros(): Boolean = activos().any { !nuestro(it.url) }

    fun hayNuestros(): Boolean = activos().any { nuestro(it.url) }

    fun idAparato(): String = NombreAparato.id()

    fun lineaDeEstado(puesto: AddonPuesto): Pair<String, String> {
        // The order matters: disabled, then missing key, then not yet fetched, then error, then
        // the summary. An error hides the title count.
        if (puesto.desactivado) return "Desactivado" to "tenue"
        if (Servidor.es(puesto.url) && !Servidor.tieneClave(puesto.url.let(Servidor::accesoDe))) return Servidor.sinClave() to "error"
        val e = estados[puesto.url] ?: return "Trayendo su catálogo..." to "tenue"
        e.error?.let { return it to "error" }
        val m = e.manifiesto ?: return "Trayendo su catálogo..." to "tenue"
        val mirado = " · mirado ${hace(e.mirado)}"
        // A known title count takes priority over the capability summary.
        if (e.titulos > 0) return "${conMiles(e.titulos)} títulos$mirado" to "bien"
        // Del aparato se dan por sabidas películas y series de TMDB, sin
        // catálogos propios.
        val caps: Map<String, String?> = if (Servidor.es(puesto.url))
            mapOf("pelicula" to "tmdb", "serie" to "tmdb") else capacidades(m)
        val dan = listOfNotNull(
            "películas".takeIf { caps["pelicula"] != null },
            "series".takeIf { caps["serie"] != null },
        )
        val catalogos = if (Servidor.es(puesto.url)) 0 else catalogos(m)
        val da = buildList {
            if (dan.isNotEmpty()) add("enlaces de ${dan.joinToString(" y ")}")
            if (catalogos > 0) add(if (catalogos == 1) "1 catálogo" else "$catalogos catálogos")
            if (daSubtitulos(m).isNotEmpty()) add("subtítulos")
        }
        return if (da.isEmpty()) "De Stremio: no da enlaces" to "error"
        else ("De Stremio: ${da.joinToString(", ")}$mirado") to "bien"
    }

    fun localActivo(): Boolean = Ajustes.si("local_activo", true)

    fun localSinFiltros(): Boolean = deLocal("local", "local_sin_filtros")

    fun localSinOrden(): Boolean = deLocal("local", "local_sin_orden")

    suspend fun manifiesto(url: String): JSONObject = manifiestoYMudanza(url).first

    /**
     * Flags are written only when true, so readers must treat a missing key as false.
     * LinkedHashMap keeps url and nombre first.
     */
    internal fun mapa(puesto: AddonPuesto): Map<String, Any> {
        val mapa = LinkedHashMap<String, Any>()
        mapa["url"] = puesto.url
        mapa["nombre"] = puesto.nombre
        puesto.codigo?.let { mapa["codigo"] = it }
        if (puesto.sinFiltros) mapa["sin_filtros"] = true
        if (puesto.sinOrden) mapa["sin_orden"] = true
        if (puesto.desactivado) mapa["desactivado"] = true
        if (puesto.conTexto) mapa["con_texto"] = true
        if (puesto.gestorAuto) mapa["gestor_auto"] = true
        return mapa
    }

    // Streams jugables por clave, con el momento en que se guardaron.
    private val vivas = ConcurrentHashMap<String, Pair<Long, List<JSONObject>>>()

    /**
     * Marca el addon como gestor de addons («Ignorar filtros» e «Ignorar orden»)
     * y, si toca, avisa con su nombre.
     */
    fun marcarGestor(url: String) {
        var quien = ""
        synchronized(gestoresCerrojo) {
            val casados = Gestores.enLista(lista.toList(), url) ?: return
            val (lista2, propietario) = casados
            val i = lista.indexOfFirst { it.url == url }
            // The index must point to the same url in both lists. Otherwise lista2 is out of step
            // with lista and nothing is written.
            if (i < 0 || lista2[i].url != url) return
            lista[i] = lista2[i]
            guardarLista()
            // The name is captured under the lock, but the log and the notice run after it is
            // released.
            if (propietario) quien = nombre(lista2[i])
        }
        Log.i("PlayerStream", "Addons: ${sitio(url)} es un gestor de addons: «Ignorar filtros» e «Ignorar orden», puestos (una vez)")
        if (quien.isNotEmpty()) decir(Gestores.aviso(quien))
    }

    private val gestoresCerrojo = Any()

    /** Metadatos de un elemento según el addon (o null si no los tiene). */
    suspend fun meta(url: String, tipo: String, id: String): JSONObject? {
        if (desactivado(url)) return null
        val ruta = base(url) + "/meta/" + cod(tipo) + "/" + cod(id) + ".json"
        val (codigo, objeto) = try {
            pedirJson(redEnlaces, ruta)
        } catch (e: Exception) {
            Log.w("PlayerStream", "Metadatos de ${sitio(url)} ($tipo $id): ${e.javaClass.simpleName}")
            throw FalloAddon("${sitio(url)} no contesta.")
        }
        // A 404 means the addon has no metadata for this item, not that it failed.
        if (codigo == 404) return null
        if (codigo !in 200..299) throw FalloAddon("${sitio(url)}: HTTP $codigo")
        // An empty «meta» object is treated as absent.
        return objeto?.optJSONObject("meta")?.takeIf { it.length() > 0 }
    }

    /** El mismo origen: la misma url o el mismo servidor con el mismo acceso. */
    fun mismo(a: String?, b: String?): Boolean {
        if (a == b) return true
        if (a == null || b == null) return false
        // Two server addresses count as the same origin when their access matches, even if the
        // urls differ.
        return Servidor.es(a) && Servidor.es(b) && Servidor.accesoDe(a) == Servidor.accesoDe(b)
    }

    fun montadoSinFiltros(url: String): Boolean =
        deMontado("app:$url", "app_sin_filtros")

    fun montadoSinOrden(url: String): Boolean =
        deMontado("app:$url", "app_sin_orden")

    fun mover(url: String, delta: Int): Boolean {
        val i = lista.indexOfFirst { it.url == url }
        val j = i + delta
        // A move beyond either end changes nothing and returns false.
        if (i < 0 || j !in lista.indices) return false
        val x = lista[i]; lista[i] = lista[j]; lista[j] = x
        guardarLista()
        return true
    }

    fun nombre(p: AddonPuesto): String =
        estados[p.url]?.nombre?.takeIf { it.isNotEmpty() } ?: p.nombre.ifEmpty { "Addon" }

    // ------ URLs ---------------------------------------------------------------

    /** «ab.cd/manifest.json» → «http://ab.cd/manifest.json»; «stremio://» pasa a «https://». */
    fun normalizar(entrada: String): String {
        val texto = entrada.trim()
        if (Servidor.es(texto)) return Servidor.direccionDe(texto)
        // Bot entries are returned unchanged, without a scheme or «/manifest.json».
        if (texto.startsWith("bot:@")) return texto
        val base = if (texto.startsWith("stremio://", ignoreCase = true)) {
            "https://" + texto.substring("stremio://".length)
        } else texto
        val conEsquema = if ("://" in base) base else "http://$base"
        return conEsquema.removeSuffix("/manifest.json").trimEnd('/') + "/manifest.json"
    }

    /** La lista común guardada (la de sin perfil). */
    private fun comunGuardada(): List<AddonPuesto> {
        val a = Datos.leer("addons").optJSONArray("addons") ?: return emptyList()
        return (0 until a.length()).mapNotNull { puesto(a.opt(it)) }
    }

    /** Con qué se reconoce un addon en todas las listas. */
    private fun claveDe(url: String): String = if (Servidor.es(url)) Servidor.claveEstable(url) else normalizar(url)

    /** Un trozo de ruta, codificado. */
    private fun cod(texto: String): String = URLEncoder.encode(texto, "UTF-8").replace("+", "%20")

    /** Los tipos a los que el manifiesto da subtítulos. */
    private fun daSubtitulosLeyendo(m: JSONObject): Set<String> = recursos(m, "subtitles").flatMap { it.first }.toSet()

    /** ¿Está el bot de [url] ("bot:@nombre") en la lista de ajustes [lista]? */
    private fun deBot(url: String, lista: String): Boolean =
        url.startsWith("bot:@") && url.removePrefix("bot:@").lowercase() in Ajustes.lista(lista, emptyList())

    /** ¿Tiene lo local puesto el ajuste [ajuste]? */
    private fun deLocal(url: String, ajuste: String): Boolean = url == "local" && Ajustes.si(ajuste, true)

    /** ¿Está el addon montado de [url] ("app:...") en la lista de ajustes [lista]? */
    private fun deMontado(url: String, lista: String): Boolean =
        url.startsWith("app:") && url in Ajustes.lista(lista, emptyList())

    /** Da el aviso a quien escucha o lo guarda hasta que haya alguien. */
    private fun decir(texto: String) {
        val a = avisar
        if (a != null) a(texto) else avisosPendientes.add(texto)
    }

    /** Pone al día, uno tras otro, los addons activos que cumplen [filtro]; true si alguno cambió. */
    private suspend fun deUnoEnUno(filtro: (AddonPuesto) -> Boolean): Boolean {
        var cambio = false
        for (p in activos().filter(filtro)) {
            try {
                if (alDia(p.url)) cambio = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("PlayerStream", "Addon ${sitio(p.url)}: ${e.message}")
            }
        }
        return cambio
    }

    /** La petición fue bien: el freno sale de la prueba y baja lo que toque. */
    private fun alIrBien(freno: Freno) {
        synchronized(freno) {
            freno.probando = false
            freno.bajar(System.currentTimeMillis())
        }
    }

    /** El addon pidió ir más despacio (HTTP 429): el freno sube un escalón y se para un poco. */
    private fun alFrenar(freno: Freno, addon: String) {
        val ahora = System.currentTimeMillis()
        synchronized(freno) {
            freno.nivel = minOf(freno.nivel + 1, BAJA.lastIndex)
            freno.tramoDesde = ahora
            freno.tranquiloDesde = ahora
            freno.paradoHasta = ahora + 5_000L
            freno.probando = false
        }
        Log.i("PlayerStream", "Addon ${sitio(addon)}: pide ir más despacio (HTTP 429)")
    }

    /** En pruebas, la lista de addons es la que se dio en [pruebaComo]. */
    private fun aplicarPruebaComo() {
        val como = pruebaComo ?: return
        lista.clear()
        lista.addAll(como.map { AddonPuesto(normalizar(it), "Prueba") })
    }

    /** Los bots de las listas propias (marcadas) de los otros perfiles. */
    private fun botsDeMarcadas(): Set<String> =
        otrosEstados().filter { it.propia }.flatMap { it.bots ?: emptyList() }.toSet()

    /** ¿Pide el addon ids de IMDb para ese tipo? */
    fun pideImdb(puesto: AddonPuesto, tipo: String): Boolean = capacidades(estados[puesto.url]?.manifiesto)[tipo] == "tt"

    /** ¿Es la dirección de un addon dedicado de la lista? */
    fun deUnDedicado(url: String): Boolean = lista.any { url.startsWith(base(it.url)) && esDedicado(it.url) }

    // ------ lo nuestro ----------------------------------------------------------

    /** Del propio servidor o con un manifiesto que trae «dedicada». */
    fun nuestro(url: String): Boolean =
        Servidor.es(url) || estados[url]?.manifiesto?.has("dedicada") == true

    /** Pone al día, uno tras otro, los addons nuestros. */
    suspend fun nuestrosAlDia() = deUnoEnUno { puesto: AddonPuesto -> nuestro(puesto.url) }

    /** Olvida los streams guardados de esa ruta, con el vídeo dado y sin él. */
    fun olvidarStreams(url: String, type: String, id: String, video: String? = null, season: Int? = null, episode: Int? = null) {
        // distinct() keeps a null video from clearing the same route twice.
        for (skey in listOf(video, null).distinct()) {
            val ruta = rutaStreams(url, type, id, skey, season, episode)
            vivas.remove(ruta)
            extrasDe.remove(ruta)
        }
    }

    /**
     * Una página de un catálogo: lista vacía si el addon está desactivado, null si
     * falla. Reintenta una vez tras 1,5 s ante errores de servidor o de red.
     */
    suspend fun paginaCatalogo(url: String, tipo: String, catalogo: String, genero: String?, skip: Int): List<JSONObject>? {
        if (desactivado(url)) return emptyList()
        val filtros = listOfNotNull(
            genero?.takeIf { it.isNotEmpty() }?.let { "genre=" + cod(it) },
            if (skip > 0) "skip=$skip" else null,
        )
        val extra = if (filtros.isNotEmpty()) "/" + filtros.joinToString("&") else ""
        val ruta = base(url) + "/catalog/" + cod(tipo) + "/" + cod(catalogo) + extra + ".json"
        var intento = 1
        // At most two requests. A 4xx is never retried. A 5xx, a 2xx whose body is not a JSON
        // object, or a network error gets one retry after 1.5 s.
        while (intento < 3) {
            val reintentar = try {
                val (codigo, objeto) = pedirJson(redEnlaces, ruta)
                if (codigo in 200..299 && objeto != null) {
                    // A valid reply without «metas» counts as an empty page, not a failure.
                    val metas = objeto.optJSONArray("metas") ?: return emptyList()
                    return (0 until metas.length()).mapNotNull { metas.optJSONObject(it) }
                }
                // Reaching here with a 2xx code means the body was not a JSON object, so it is
                // retried like a server error.
                codigo >= 500 || codigo in 200..299
            } catch (e: Exception) {
                Log.w("PlayerStream", "Catálogo de Stremio ${sitio(url)}/$catalogo: ${e.javaClass.simpleName}")
                // Interrupted and cancelled calls are not retried. SocketTimeoutException is an
                // InterruptedIOException, so timeouts are not retried either.
                e !is InterruptedIOException && e !is CancellationException
            }
            if (!reintentar || intento == 2) return null
            delay(1500L)
            intento++
        }
        return null
    }

    /** La dirección que se comparte: el código del oculto, la pública o la de fuera. */
    fun paraCompartir(url: String): String {
        val dedicada = estados[url]?.manifiesto?.optJSONObject("dedicada")
        // A hidden entry's code wins over any public or outside address.
        lista.firstOrNull { it.url == url && it.oculto }?.codigo?.let { return it }
        dedicada?.optString("publica")?.takeIf { it.startsWith("http") }?.let { return it }
        val fuera = dedicada?.optString("fuera")?.takeIf { it.startsWith("http") } ?: return url
        val normal = normalizar(url)
        val camino = normal.substringAfter("://", normal).substringAfter('/', "")
        return fuera.trimEnd('/') + "/" + camino
    }

    /** Los perfiles que perderían el addon según el estado de cada uno. */
    fun perfilesQueLoPierden(z: Boolean): List<String> {
        val perfil = Ajustes.perfil ?: return emptyList()
        val propia = estadoDelPerfil().propia
        // With a profile-specific list, no other profile is affected.
        val otros = if (propia) emptyList() else Perfiles.lista.toList()
            .filter { it.id != perfil }
            .map {
                it.id to AddonsDePerfil.leer(
                    aKotlin(Datos.leer("ajustes_" + it.id).opt("addons_perfil")),
                    ::puesto,
                )
            }
        return AddonsDePerfil.pierden(perfil, propia, otros, z)
    }

    /** Quien recibe los avisos; mientras no hay nadie, se guardan en [avisosPendientes]. */
    @Volatile
    var avisar: ((String) -> Unit)? = null
        set(f) {
        field = f
        if (f != null) {
            // Pending notices are drained in arrival order once a handler exists. A null handler
            // leaves them queued.
            while (true) {
                val aviso = avisosPendientes.poll() ?: break
                f(aviso)
            }
        }
    }

    /** Pone o quita la dirección, en minúsculas, en la lista de ajustes [lista]. */
    fun ponerBot(url: String, lista: String, puesto: Boolean) {
        val actual = Ajustes.lista(lista, emptyList())
        val u = url.lowercase()
        // The url is removed and then, if puesto, appended, so a set url always ends up last.
        val sin = actual - u
        val nuevo = sin + (if (puesto) listOf(u) else emptyList<String>())
        // Sets are compared, so a change of order alone neither writes the setting nor bumps
        // version.
        if (nuevo.toSet() != actual.toSet()) {
            Ajustes.poner(lista, nuevo)
            version++
        }
    }

    /** Avisos que llegaron sin avisador puesto: se entregan al ponerlo. */
    private val avisosPendientes = ConcurrentLinkedQueue<String>()

    fun ponerConTexto(url: String, conTexto: Boolean) {
        val i = lista.indexOfFirst { it.url == url }
        if (i < 0 || lista[i].conTexto == conTexto) return
        lista[i] = lista[i].copy(conTexto = conTexto)
        guardarLista()
    }

    /** Convierte una entrada guardada (JSONObject o Map) en un [AddonPuesto].
     *  Nulo si no es un mapa o no trae url. */
    internal fun puesto(guardado: Any?): AddonPuesto? {
        // Only a Boolean true or the text "true" count. A missing key or any other value gives
        // false.
        fun si(mapa: Map<*, *>, clave: String): Boolean =
            when (val v = mapa[clave]) {
                is Boolean -> v
                else -> v?.toString() == "true"
            }

        // A JSONObject is turned into a Kotlin map first. Any other non-map value gives null.
        val m = (if (guardado is JSONObject) guardado.aKotlin() else guardado) as? Map<*, *> ?: return null
        val url = m["url"]?.toString()?.takeIf { it.isNotEmpty() } ?: return null
        return AddonPuesto(
            url = url,
            nombre = m["nombre"]?.toString() ?: "",
            codigo = m["codigo"]?.toString()?.takeIf { it.isNotEmpty() },
            sinFiltros = si(m, "sin_filtros"),
            sinOrden = si(m, "sin_orden"),
            desactivado = si(m, "desactivado"),
            conTexto = si(m, "con_texto"),
            gestorAuto = si(m, "gestor_auto"),
        )
    }

    /** Quita un addon de la lista; su estado solo se borra si no está en otra lista. */
    fun quitar(url: String) {
        // This must be computed before the entry is removed. A shared url keeps its server and its
        // state.
        val compartido = enOtraLista(url)
        if (Servidor.es(url) && !compartido) Servidor.quitar(url)
        lista.removeAll { it.url == url }
        if (!compartido) {
            estados.remove(url)
        }
        guardarLista()
        guardarEstados()
        Dedicados.recargarLuego()
    }

    fun recursosDe(json: JSONObject, clave: String): List<Pair<List<String>, List<String>>> =
        recursos(json, clave)

    /** Ordena la lista según [orden]; los que no aparecen en él quedan detrás,
     *  en su posición de antes. */
    fun reordenar(orden: List<String>) {
        // Each entry is keyed by its position in orden. Entries not in orden get orden.size plus
        // their old index, so they sort after every listed one and keep their old relative order.
        // With orden of 3 urls, an unlisted entry at old index 1 gets key 4.
        val puestos = lista.toList().withIndex().sortedWith(
            compareBy<IndexedValue<AddonPuesto>>({
                val i = orden.indexOf(it.value.url)
                if (i < 0) orden.size + it.index else i
            }, { it.index }),
        )
        lista.clear()
        lista.addAll(puestos.map { it.value })
        guardarLista()
    }

    fun repintar() {
        version++
    }

    /** Añade el addon de la cuenta si no está; si ya está, le aplica lo que
     *  trae [identidad]. Devuelve si se añadió. */
    fun ponerDeLaCuenta(url: String, nombre: String, desactivado: Boolean, identidad: JSONObject?): Boolean {
        val normal = normalizar(url)
        // Matching uses normalizar on both sides, so a differently written url of an entry already
        // present is not added twice.
        if (lista.any { normalizar(it.url) == normal }) {
            if (identidad != null) {
                synchronized(gestoresCerrojo) {
                    // The index is looked up again under the lock, because the list may have
                    // changed since the check above.
                    val i = lista.indexOfFirst { normalizar(it.url) == normal }
                    val nueva = if (i >= 0) Gestores.deLaCuenta(lista[i], identidad) else null
                    if (nueva != null && nueva != lista[i]) {
                        lista[i] = nueva
                        guardarLista()
                    }
                }
            }
            // Returns false even when the existing entry was updated, because the result only
            // reports an addition.
            return false
        }
        val propio = AddonPuesto(normal, nombre, desactivado = desactivado)
        lista += Gestores.deLaCuenta(propio, identidad)
        guardarLista()
        // The check runs in the background only for enabled addons. SupervisorJob keeps one failed
        // check from cancelling the others.
        if (!desactivado) alcanceFondo.launch { ponerDeLaCuenta(normal) }
        return true
    }

    fun ponerDesactivado(url: String, desactivado: Boolean) {
        val i = lista.indexOfFirst { it.url == url }
        if (i < 0 || lista[i].desactivado == desactivado) return
        lista[i] = lista[i].copy(desactivado = desactivado)
        guardarLista()
        Dedicados.recargarLuego()
        Log.i("PlayerStream", "Addon ${sitio(url)}: ${if (desactivado) "desactivado" else "activado"}")
        if (!desactivado) alcanceFondo.launch { ponerDesactivado(url) }
    }

    fun ponerLocal(url: String, activo: Boolean) {
        // The stored default is true. Returning early when nothing changes keeps cambiados
        // counting only real changes.
        if (Ajustes.si(url, true) == activo) return
        Ajustes.poner(url, activo)
        cambiados++
        version++
    }

    fun ponerMontado(url: String, lista: String, activo: Boolean) {
        val actual = Ajustes.lista(lista, emptyList())
        val nuevo = (actual - url) + (if (activo) listOf(url) else emptyList())
        if (nuevo.toSet() != actual.toSet()) {
            Ajustes.poner(lista, nuevo)
            version++
        }
    }

    /** Hace que el perfil actual use su propia lista de addons o la común. */
    fun ponerPropia(activo: Boolean) {
        // Without a profile there is no per-profile list to switch.
        if (Ajustes.perfil == null) return
        val estado = estadoDelPerfil()
        if (estado.propia == activo) return
        // With no profile list loaded, the current list is the common one, without the test-only
        // addon.
        val comunes = if (dePerfil == null) lista.filterNot { it.url == deSoloPrueba } else comunGuardada()
        val nuevo = if (activo) AddonsDePerfil.alMarcar(estado, comunes, botsComunes())
        else AddonsDePerfil.alDesmarcar(estado)
        Ajustes.poner("addons_perfil", AddonsDePerfil.valor(nuevo, ::mapa))
        Log.i("PlayerStream", "Addons: este perfil, con ${if (activo) "su propia lista (${nuevo.lista?.size ?: 0})" else "la lista común (la suya se queda guardada)"}")
        cargar()
        Dedicados.recargarLuego()
    }

    fun ponerSinFiltros(url: String, desactivado: Boolean) {
        val i = lista.indexOfFirst { it.url == url }
        if (i < 0 || lista[i].sinFiltros == desactivado) return
        lista[i] = lista[i].copy(sinFiltros = desactivado)
        guardarLista()
        // Only server addons need the dedicated ones reloaded.
        if (Servidor.es(url)) Dedicados.recargarLuego()
    }

    fun ponerSinOrden(url: String, desactivado: Boolean) {
        val i = lista.indexOfFirst { it.url == url }
        if (i < 0 || lista[i].sinOrden == desactivado) return
        lista[i] = lista[i].copy(sinOrden = desactivado)
        guardarLista()
    }

    fun propia(): Boolean = estadoDelPerfil().propia

    fun sinFiltros(url: String): Boolean =
        lista.any { it.url == url && it.sinFiltros } ||
            deBot(url, "bots_sin_filtros") ||
            deLocal(url, "local_sin_filtros") ||
            deMontado(url, "app_sin_filtros")

    fun sinOrden(url: String): Boolean =
        lista.any { it.url == url && it.sinOrden } ||
            deBot(url, "bots_sin_orden") ||
            deLocal(url, "local_sin_orden") ||
            deMontado(url, "app_sin_orden")

    /** El host de una dirección, para nombrarla sin mostrar la dirección entera.
     *  Se corta también la cuenta embebida (user:pass@host): el usuario y la clave
     *  no pueden acabar en ningún nombre. */
    fun sitio(url: String): String =
        url.substringAfter("://", url)
            .substringBefore('/').substringBefore('?').substringBefore('#')
            .let { it.substringAfterLast('@', it) }

    /* ===================== STREAMS ===================== */

    /**
     * Streams jugables para un título, en el orden del addon.
     *
     * Caché en RAM de 10 minutos por clave. Se purga cuando supera 400 entradas.
     */
    suspend fun streams(
        addonUrl: String,
        tipo: String,
        id: String,
        tituloPlano: String?,
        temporada: Int?,
        capitulo: Int?,
        forzar: Boolean = false,
        refrescoAgresivo: Boolean = false
    ): List<JSONObject> {
        if (desactivado(addonUrl)) return emptyList()
        val key = rutaStreams(addonUrl, tipo, id, tituloPlano, temporada, capitulo)

        // Servidor propio: se le piden los streams directamente.
        if (Servidor.es(addonUrl)) {
            // This branch returns before the cache, so these streams are neither cached nor split
            // into extras.
            return Servidor.streams(addonUrl, tipo, id, temporada, capitulo)
        }
        // Un id local (empieza por "-") sin id "tt" no lo resuelve el addon.
        if (tituloPlano?.startsWith("tt") != true && id.startsWith("-")) return emptyList()

        // Caché de 10 minutos por clave.
        val enCache = vivas[key]
        // An entry younger than 600000 ms (10 minutes) is returned without any network call.
        // forzar does not bypass it.
        if (enCache != null && System.currentTimeMillis() - enCache.first < 600000L) {
            return enCache.second
        }

        // En este modo, sin caché no se pide nada a la red.
        if (refrescoAgresivo) return emptyList()

        val crudos = pedirStreams(addonUrl, key, forzar)
        revisarGestorPorEnlaces(addonUrl, crudos)
        val jugables = crudos.filter { jugable(it) }

        // Lo que no es jugable se guarda aparte como extras.
        extrasDe[key] = crudos.filter { !jugable(it) }

        vivas[key] = Pair(System.currentTimeMillis(), jugables)

        // The size check runs after the insert, so 401 entries drop to 301 by oldest timestamp.
        // The extras under the same keys go too, keeping both maps in step.
        if (vivas.size > 400) {
            // Poda: pasadas las 400 entradas se quitan las 100 más antiguas.
            val porAntiguedad = vivas.entries.sortedBy { it.value.first }.take(100)
            porAntiguedad.forEach {
                vivas.remove(it.key)
                extrasDe.remove(it.key)
            }
        }
        return jugables
    }

    /**
     * Streams jugables de un addon para un tipo e id, si su manifiesto
     * declara el recurso "stream" para ese tipo. Ante cualquier fallo, vacío.
     */
    suspend fun streamsDeId(addonHost: String, tipo: String, idExterno: String): List<JSONObject> {
        if (desactivado(addonHost)) return emptyList()

        val manifiesto = estados[addonHost]?.manifiesto
        val recursos = manifiesto?.optJSONArray("resources")
        // Sin lista de recursos se da por soportado; si no, un recurso "stream"
        // sin tipos o con el tipo pedido.
        val soportado = recursos == null || (0 until recursos.length()).any {
            val rr = recursos.opt(it)
            val tipos = when {
                rr is String && rr == "stream" -> manifiesto?.optJSONArray("types")
                rr is JSONObject && rr.optString("name") == "stream" -> rr.optJSONArray("types")
                else -> return@any false
            }
            tipos == null || (0 until tipos.length()).any { t -> tipos.optString(t) == tipo }
        }
        if (!soportado) return emptyList()

        val idEnc = cod(idExterno)
        val url = base(addonHost) + "/stream/" + cod(tipo) + "/" + idEnc + ".json"
        return try {
            // Results here are not cached or stored as extras. Any exception gives an empty list.
            pedirStreams(addonHost, url, true).filter { jugable(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /* ===================== SUBTÍTULOS ===================== */

    /**
     * Subtítulos vía el addon.
     * Devuelve (url, idioma) o vacío si no hay.
     */
    suspend fun subtitulos(addonUrl: String, tipo: String, idExterno: String,
                           temporada: Int?, capitulo: Int?,
                           tituloPlano: String?, tamanoBytes: Long?): List<Pair<String, String>> {
        if (desactivado(addonUrl)) return emptyList()
        // For a series with temporada 2 and capitulo 5, id "x" becomes "x:2:5". Otherwise the id
        // is used unchanged.
        val baseId = idExterno + if (tipo == "serie" && temporada != null && capitulo != null) ":${temporada}:${capitulo}" else ""
        val partes = buildList {
            tituloPlano?.takeIf { it.isNotEmpty() }?.let { add("filename=${URLEncoder.encode(it, "UTF-8")}") }
            tamanoBytes?.takeIf { it > 0 }?.let { add("videoSize=${it}") }
        }
        // Every tipo other than "pelicula" is sent as "series".
        val tipoUrl = if (tipo == "pelicula") "movie" else "series"
        // With both parts the path ends ".../x/filename=a.mkv&videoSize=1024.json".
        val q = if (partes.isNotEmpty()) "/" + partes.joinToString("&") else ""
        val url = "${base(addonUrl)}/subtitles/${tipoUrl}/${baseId}${q}.json"
        val res = try { pedirJson(redEnlaces, url) }
        catch (e: IOException) { throw FalloAddon("El addon no contesta (${e.javaClass.simpleName}).") }
        val sube = res.first
        // A missing body fails before the status check and reports the same HTTP code.
        val body = res.second ?: throw FalloAddon("El addon no contesta (HTTP $sube).")
        if (sube !in 200..299) throw FalloAddon("El addon no contesta (HTTP $sube).")
        val arr = body.optJSONArray("subtitles") ?: return emptyList()
        val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        // Entries without a url are dropped. lang may be an empty string.
        return list.mapNotNull { o ->
            val u = o.optString("url"); if (u.isNotEmpty()) u to o.optString("lang") else null
        }
    }

    /** Lee el cuerpo como texto, o falla si pasa de [tope] bytes.
     *
     *  `request(n)` intenta tener n bytes en el buffer: si lo consigue con
     *  [tope] + 1, la respuesta es demasiado grande. */
    internal fun textoConTope(cuerpo: okhttp3.ResponseBody?, tope: Long): String {
        if (cuerpo == null) return ""
        // request(tope + 1) returns true only when at least tope + 1 bytes could be buffered, so
        // the body is over the limit. With tope = 5 MB (5 shl 20) the message says "5 MB". Lower
        // limits that are not whole megabytes round down, possibly to "0 MB".
        return if (cuerpo.source().request(tope + 1L)) {
            throw IllegalStateException("la respuesta pasa de ${tope shr 20} MB")
        } else {
            cuerpo.string()
        }
    }

    /** Mantiene todos los addons activos al día.
     *  Un fallo se anota en el log y se sigue con el siguiente. */
    suspend fun todosAlDia() {
        activos().forEach {
            try { alDia(it.url) }
            catch (e: Exception) { Log.w("PlayerStream", "Addon ${sitio(it.url)}: ${e.message}") }
        }
    }

    /** Duración de cada escalón del [Freno]; se inicializa junto al resto del objeto. */
    private val BAJA: LongArray = LongArray(0)

    // ---------------------------------------------------------------------
    // Cliente "viendo" para addons que declaran "dedicada.viendo" en su
    // manifest. Solo estos reciben este aviso.
    //
    // GET <base>/<ruta>?tipo=movie|series&id=tmdb:<tmdbId>[:S:E]&titulo=...,
    // con throttle global propio (60 s).
    // ---------------------------------------------------------------------

    /**
     * Avisa a UN addon (por su id en la tabla) de que el usuario está viendo
     * algo — solo si su manifest declara `dedicada.viendo`; para cualquier
     * otro addon no hace nada.
     *
     * tipo: "pelicula" se envía como movie; cualquier otro valor como series.
     * tmdbId: id TMDB sin prefijo (se antepone "tmdb:"); si empieza por "-",
     * no avisa.
     */
    fun viendo(
        addonId: String,
        tipo: String,
        tmdbId: String,
        temporada: Int?,
        episodio: Int?,
        titulo: String
    ) {
        val ruta = estados[addonId]?.manifiesto?.optJSONObject("dedicada")?.optString("viendo")
        if (ruta.isNullOrEmpty()) return
        // Throttle propio (60 s).
        val guardado = viendoEn
        // Only the last notified addon is remembered: notifying a different addon goes through at
        // once and replaces it.
        if (guardado != null && guardado.first == addonId &&
            System.currentTimeMillis() - guardado.second < 60_000L
        ) return
        // The timestamp is stored before the "-" check, so a skipped id still holds off this addon
        // for 60 s.
        viendoEn = addonId to System.currentTimeMillis()
        if (tmdbId.startsWith("-")) return // id que empieza por "-": no se avisa
        // Season and episode are added only when both are present, e.g. "tmdb:123:1:4", which is
        // sent encoded as "tmdb%3A123%3A1%3A4".
        val id = if (temporada != null && episodio != null) "tmdb:$tmdbId:$temporada:$episodio" else "tmdb:$tmdbId"
        val tipoStremio = if (tipo == "pelicula") "movie" else "series"
        val url = base(addonId) + "/" + ruta.trimStart('/') +
            "?tipo=" + tipoStremio +
            "&id=" + URLEncoder.encode(id, "UTF-8") +
            "&titulo=" + URLEncoder.encode(titulo.take(120), "UTF-8")
        alcanceFondo.launch { avisarAlAddon(url) }
    }

    /**
     * Catálogo ofrecido por un addon.
     */
    data class CatDeAddon(
        val url: String,
        val nombreAddon: String,
        val id: String,
        val nombre: String,
        val generos: List<String>,
        val tipoStremio: String
    )

    /**
     * Freno por addon: cuántas peticiones acepta en vuelo según su escalón.
     */
    class Freno {
        var nivel = -1 // índice en [BAJA]
        var tramoDesde = 0L
        var tranquiloDesde = 0L
        var enCurso = 0
        var probando = false
        var paradoHasta = 0L
        fun bajar(ahora: Long) {
            // Baja un escalón por cada tramo de BAJA ya cumplido desde tramoDesde.
            while (nivel >= 0 && tramoDesde > 0 && ahora - tramoDesde >= BAJA[nivel]) {
                tramoDesde += BAJA[nivel]
                nivel -= 1
            }
        }
        /** En vuelo que acepta ahora (tope de la marcha del escalón activo). */
        fun limite(ahora: Long): Int {
            // A stop wins over an ongoing probe.
            if (ahora < paradoHasta) return 0 // parado
            if (probando) return 1 // el de la prueba
            if (tranquiloDesde == 0L) return 10
            val t = ahora - tranquiloDesde
            // The limit grows with calm time: 12 min gives 5, 30 min gives 10.
            return when { t >= 30*60_000L -> 10; t >= 10*60_000L -> 5; else -> 1 }
        }
    }
}
