package com.zaldetec.nativa.addons

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldetec.nativa.datos.AddonsDePerfil
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Perfiles
import com.zaldetec.nativa.datos.aKotlin
import java.io.IOException
import java.net.ConnectException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Addons de streams instalados, su estado y las peticiones a ellos. */
object Addons {
  @Volatile
  private var dePerfil: String? = null

  /** Addons instalados, en su orden. */
  val lista = SnapshotStateList<AddonPuesto>()
  /// Cliente propio para los streams de los addons, con tiempo de lectura
  /// acotado.
  private val redEnlaces = okCliente.newBuilder()
    .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
    .build()
  /// Estado de cada addon (manifiesto incluido), por URL.
  internal val estados = java.util.concurrent.ConcurrentHashMap<String, EstadoAddon>()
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
    withContext(Dispatchers.IO) {
      cliente.newCall(Request.Builder().url(url).build()).execute().use { respuesta ->
        val cuerpo = respuesta.body?.string()
        // A body that does not parse gives a null json instead of throwing.
        val json = cuerpo?.let { runCatching { JSONObject(it) }.getOrNull() }
        // Null when the final URL equals the one requested.
        val mudanza = respuesta.request.url.toString().takeIf { it != url }
        Triple(respuesta.code, json, mudanza)
      }
    }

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
}
