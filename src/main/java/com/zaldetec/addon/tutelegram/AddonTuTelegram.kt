package com.zaldetec.addon.tutelegram

import android.util.Base64
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.zaldetec.nativa.addons.app.AbiertoDeAddon
import com.zaldetec.nativa.addons.app.AddonDeLaApp
import com.zaldetec.nativa.addons.app.AddonsApp
import com.zaldetec.nativa.addons.app.PedidoDeEnlaces
import com.zaldetec.nativa.addons.app.TelegramDeAddon
import com.zaldetec.nativa.addons.app.VideoDeTelegram
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.pantallas.BotonTexto
import com.zaldetec.nativa.pantallas.Linea
import com.zaldetec.nativa.telegram.ReglasPartes
import com.zaldetec.nativa.telegram.Telegram
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Campo
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Nota
import com.zaldetec.nativa.ui.Piel
import kotlin.math.min
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Un enlace de My Telegram: el nombre del fichero entero y sus partes, en orden. */
class Enlace(val nombre: String, val partes: List<VideoDeTelegram>)

/** Lo hallado al buscar un título: sus subidas (chat y fichero) con los vídeos de cada una. */
class Lista(val titulo: String, val subidas: Map<String, MutableList<VideoDeTelegram>>)

/** Busca a la vez todos los títulos, una lista por título y en su orden. */
class BuscarListas(
    private val titulos: List<String>,
    private val buscar: suspend (String) -> Map<String, MutableList<VideoDeTelegram>>,
) {
    @Suppress("UNCHECKED_CAST")
    suspend fun listas(): List<Lista> = AddonTuTelegram.buscarListas(titulos, buscar)
        .mapIndexed { i, subidas -> Lista(titulos[i], subidas as Map<String, MutableList<VideoDeTelegram>>) }
}

/**
 * «My Telegram»: busca en los chats, grupos y canales de tu propia cuenta de Telegram los vídeos
 * del título que abres, se queda con los que se le parecen, los ordena y los da como enlaces
 * montados. Necesita una API de Telegram propia (api_id y api_hash).
 */
object AddonTuTelegram : AddonDeLaApp {

    override val id = "tutelegram"
    override val nombre = "My Telegram"
    override val descripcion = "Busca en tus chats, grupos y canales de Telegram los vídeos del título que abres."
    override val icono: ImageVector = Icons.AutoMirrored.Rounded.Send
    override val seccion: String? = null
    override val daEnlaces = true

    /** Donde se guarda la llave: en los secretos de los addons de la app. */
    private const val SECRETOS = "addons_app_secretos"
    private const val PREFIJO = "tutelegram:"
    /** Por debajo de esta nota el nombre no se parece lo bastante al título. */
    private const val NOTA_MINIMA = 50

    /** Una subida candidata: su nota, su tamaño total, su primer vídeo y sus partes en orden. */
    class Elegido(val nota: Int, val tamano: Long, val primero: VideoDeTelegram, val partes: List<VideoDeTelegram>)

    // ── La llave ──

    /** La llave puesta, tal cual se escribió. */
    private fun llave(): Pair<String, String> = Comunes.mapa(SECRETOS)
        .let { (it["${id}_api_id"] ?: "") to (it["${id}_api_hash"] ?: "") }

    /** Guarda la llave; en blanco, la quita. */
    fun ponerLlave(apiId: String, apiHash: String) {
        Comunes.ponerEnMapa(SECRETOS, "${id}_api_id", apiId)
        Comunes.ponerEnMapa(SECRETOS, "${id}_api_hash", apiHash)
    }

    /** Qué le pasa a la llave, o null si vale. */
    fun problemaDeLlave(apiId: String, apiHash: String): String? =
        if (Telegram.apiValida(apiId, apiHash) != null) null
        else "Esa llave no vale: el API ID son de 4 a 12 cifras y el API hash, 32 caracteres (0-9, a-f)."

    override fun llaveTelegram(): Pair<Int, String>? = llave().let { Telegram.apiValida(it.first, it.second) }

    override fun estado(): Pair<String, String> {
        if (llaveTelegram() == null) return "Falta tu API ID y tu API hash de Telegram." to "aviso"
        val (estado, fallo) = AddonsApp.telegramDe(this).estado()
        return when (estado) {
            "lista" -> "Conectado." to "bien"
            "contrasena" -> "Falta la contraseña de la verificación en dos pasos." to "aviso"
            "qr", "codigo" -> "Sin conectar: conecta Telegram en Ajustes → Cuenta → Conexiones." to "aviso"
            "error" -> fallo.ifEmpty { "Telegram no contesta." } to "error"
            else -> "Conectando…" to "tenue"
        }
    }

    // ── Ajustes ──

    @Composable
    override fun Ajustes(app: App, escala: Float) {
        val tg = remember { AddonsApp.telegramDe(AddonTuTelegram) }
        val alcance = rememberCoroutineScope()
        val puesta = remember { mutableStateOf<Pair<String, String>?>(llave()) }
        val apiId = remember { mutableStateOf(llave().first) }
        val apiHash = remember { mutableStateOf(llave().second) }
        val dice = remember { mutableStateOf<Pair<String, Color>?>(null) }
        val clave = remember { mutableStateOf("") }
        val probando = remember { mutableStateOf(false) }
        val tic = remember { mutableStateOf(0) }
        // El estado de la conexión se vuelve a leer cada dos segundos.
        LaunchedEffect(Unit) { ajustesContador(tic) }
        LaunchedEffect(apiId.value, apiHash.value) { ajustesGuardarLlave(tg, apiId, apiHash, puesta, dice) }
        DisposableEffect(Unit) { AjustesAlSalir(apiId, apiHash, alcance, puesta, tg) }
        tic.value
        Nota("Tu propia API de Telegram (my.telegram.org → API development tools). Se busca con la cuenta conectada en Ajustes → Cuenta → Conexiones.")
        Linea {
            Campo("API ID", apiId.value, { apiId.value = it }, min(200f, escala), permitirEscribir = true)
            Campo("API hash", apiHash.value, { apiHash.value = it }, min(360f, escala), permitirEscribir = true)
        }
        dice.value?.let { (texto, color) -> if (texto.isNotEmpty()) Nota(texto, 12f, color) }
        if (tg.estado().first == "contrasena") {
            Nota("Tu cuenta usa verificación en dos pasos: pon la contraseña de Telegram (no se guarda).", 12f, Piel.AMARILLO)
            Linea {
                Campo("Contraseña de Telegram", clave.value, { clave.value = it }, min(320f, escala), secreto = true)
                Boton("Probar", {
                    probando.value = true
                    alcance.launch { ajustesProbarClave(tg, app, clave, probando) }
                }, Icons.Rounded.Key, Estilo.CONTORNO, habilitado = !probando.value)
            }
        } else if (llaveTelegram() != null && !tg.lista()) {
            Linea {
                BotonTexto("Reconectar", Icons.Rounded.Refresh) { alcance.launch { reconectarTelegram(tg) } }
            }
        }
    }

    // ── Buscar ──

    /** El mensaje de Telegram de un vídeo. */
    fun mensajeDe(v: VideoDeTelegram): Long = JSONObject(v.cola).optLong("mensaje")

    /** Los vídeos (o trozos) que la búsqueda encuentra, juntos por subida: mismo chat y mismo fichero. */
    suspend fun buscar(tg: TelegramDeAddon, q: String): Map<String, MutableList<VideoDeTelegram>> {
        val subidas = LinkedHashMap<String, MutableList<VideoDeTelegram>>()
        for (v in tg.buscar(q).sortedWith(VideoPorMensaje())) {
            if (!Nombres.esVideo(v.nombre, v.mime) && !Nombres.esTrozo(v.nombre, v.mime)) continue
            subidas.getOrPut(v.canal + "|" + Nombres.parte(v.nombre).first.lowercase()) { ArrayList() }.add(v)
        }
        return subidas
    }

    /** La subida como candidata: entera, del título (y del capítulo) pedido y con su nota. */
    private fun elegido(p: PedidoDeEnlaces, titulos: List<String>, videos: List<VideoDeTelegram>): Elegido? {
        val pares = videos.distinctBy { mensajeDe(it) }
            .map { Pair<Comparable<*>, VideoDeTelegram>(Nombres.parte(it.nombre).second, it) }
            .sortedWith(SubidasDesempate(SubidasPorMensaje()))
        val numeros = pares.map { it.first as Int }
        // Cada trozo una sola vez, seguidos y, si el nombre dice cuántos son, todos.
        if (CompletasGrouping(numeros).eachCount().values.any { it > 1 }) return null
        if (!ReglasPartes.seguidas(numeros.sorted())) return null
        val primero = pares.first().second
        val total = Nombres.totalDePartes(primero.nombre + "\n" + primero.texto)
        if (total > 0 && total != pares.size) return null
        val nota = Nombres.mejorParecido(titulos, primero.nombre, primero.texto)
        if (nota < NOTA_MINIMA) return null
        if (p.tipo == "serie" && !Nombres.esElCapitulo(
                p.temporada ?: return null, p.episodio ?: return null, primero.nombre,
                primero.texto.lineSequence().firstOrNull().orEmpty(), primero.canal, p.tituloCapitulo,
            )) return null
        val partes = pares.sortedBy { it.first as Int }.map { it.second }
        return Elegido(nota, partes.sumOf { it.tamano }, primero, partes)
    }

    /** Los enlaces de un título: busca sus títulos, junta las subidas y las ordena por nota,
     *  tamaño y fecha. null si Telegram no está listo o no hay título que buscar. */
    suspend fun delBuscador(p: PedidoDeEnlaces): List<Enlace>? {
        val tg = AddonsApp.telegramDe(this)
        if (!tg.lista()) return null
        val titulos = p.titulos.map { it.trim() }.filter { it.isNotEmpty() && !Nombres.esVacia(it) }.distinct()
        if (titulos.isEmpty()) return null
        val subidas = LinkedHashMap<String, MutableList<VideoDeTelegram>>()
        for (lista in delBuscadorListas(titulos) { q -> buscarTodas(tg, q) }) {
            for ((clave, videos) in lista.subidas) subidas.getOrPut(clave) { ArrayList() }.addAll(videos)
        }
        return subidas.values.mapNotNull { elegido(p, titulos, it) }
            .sortedWith(ElegirPrimeroFechaDescendente(ElegirTamanoDescendente(ElegirNotaDescendente())))
            .map { Enlace(Nombres.parte(it.primero.nombre).first, it.partes) }
    }

    // ── Enlaces y archivos ──

    override suspend fun enlaces(
        pedido: PedidoDeEnlaces,
        telegram: TelegramDeAddon,
        parcial: suspend (List<JSONObject>) -> Unit,
    ): List<JSONObject> = (enlacesPidiendo(pedido) ?: emptyList()).map { e ->
        val tamano = e.partes.sumOf { it.tamano }
        val datos = JSONObject().put("nombre", e.nombre)
            .put("partes", JSONArray(e.partes.map { it.cola }))
            .put("tamanos", JSONArray(e.partes.map { it.tamano }))
        JSONObject()
            .put("url", PREFIJO + Base64.encodeToString(datos.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP))
            .put("name", nombre)
            .put("title", e.nombre + "\n" + e.partes.first().canal)
            .put("behaviorHints", JSONObject().put("filename", e.nombre).put("videoSize", tamano))
    }

    override fun esSuyo(enlace: String): Boolean = enlace.startsWith(PREFIJO)

    /** Lo que lleva dentro la url de un enlace suyo. */
    private fun datosDe(url: String): JSONObject =
        JSONObject(String(Base64.decode(url.removePrefix(PREFIJO), Base64.URL_SAFE)))

    override fun claveDeArchivo(url: String): String? = try {
        val primera = JSONObject(datosDe(url).getJSONArray("partes").getString(0))
        "tg:${primera.optLong("chat_id")}:${primera.optLong("mensaje")}"
    } catch (e: Exception) {
        null
    }

    override suspend fun abrir(url: String, telegram: TelegramDeAddon): AbiertoDeAddon {
        val datos = datosDe(url)
        val partes = datos.getJSONArray("partes")
        val tamanos = datos.getJSONArray("tamanos")
        return telegram.abrir(
            datos.optString("nombre"),
            List(partes.length()) { partes.getString(it) },
            List(tamanos.length()) { tamanos.getLong(it) },
        )
    }
}
