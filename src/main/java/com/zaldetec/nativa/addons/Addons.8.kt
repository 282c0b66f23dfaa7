package com.zaldetec.nativa.addons

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldetec.nativa.datos.AddonsDePerfil
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Perfiles
import com.zaldetec.nativa.datos.aKotlin
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import org.json.JSONObject

object Addons {

    /** Qué addons hay y en qué orden. */
    val lista = SnapshotStateList<AddonPuesto>()

    private val estados = ConcurrentHashMap<String, EstadoAddon>()

    private val redEnlaces: OkHttpClient = OkHttpClient()

    private val vivas = ConcurrentHashMap<String, Pair<*, *>>()

    private val extrasDe = ConcurrentHashMap<String, List<JSONObject>>()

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
                    ::normalizar,
                )
            }
        return AddonsDePerfil.pierden(perfil, propia, otros, z)
    }

}
