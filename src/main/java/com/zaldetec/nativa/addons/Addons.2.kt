package com.zaldetec.nativa.addons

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
import org.json.JSONObject

object Addons {

    @Volatile private var cambiados = 0
    @Volatile private var dePerfil: String? = null
    @Volatile private var deSoloPrueba: String? = null
    @Volatile private var firmaCargada: String? = null

    val lista = mutableStateListOf<AddonPuesto>()

    private val estados = ConcurrentHashMap<String, EstadoAddon>()

    internal lateinit var red: OkHttpClient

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
        return AddonsDePerfil.leer(Ajustes.get("addons_perfil"), ::puestoDeJson)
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
}
