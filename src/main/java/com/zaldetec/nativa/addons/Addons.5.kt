package com.zaldetec.nativa.addons

import androidx.compose.runtime.mutableStateListOf
import com.zaldetec.nativa.datos.AddonsDePerfil
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.telegram.Bots
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

// This excerpt holds the part of the Addons object that adds addons,
// removes bots and gives the bot lists of a profile. The members below are
// declared in other parts of the object and are used here:
// private fun botsDeMarcadas(): Set<String>
// private fun deBot(s: String, s1: String): Boolean
// private fun estadoDelPerfil(): AddonsDePerfil.Estado<AddonPuesto>
// private fun fueraMapa(): Map<String, Long>
// private fun guardarBotsPropios(list: List<String>)
// private fun guardarLista()
// private fun otrosEstados(): List<AddonsDePerfil.Estado<AddonPuesto>>
// private fun ponerFueraMapa(map: Map<String, Long>)
// var version: Int (public get, private set)
// suspend fun alDia(s: String, z: Boolean = false)
// fun capacidades(json: JSONObject): Map<String, String>
// fun catalogos(json: JSONObject): Int
// fun convertirAccesos()
// fun daSubtitulos(json: JSONObject): Set<String>
// suspend fun manifiesto(s: String): JSONObject
// fun marcarGestor(s: String)
// fun mismo(s: String, s1: String): Boolean
// fun nombre(puesto: AddonPuesto): String
// fun normalizar(s: String): String
// fun quitar(s: String)
object Addons {

    @Volatile
    private var cambiados = 0

    /** Addons puestos, en orden; los cambios disparan recomposición. */
    val lista = mutableStateListOf<AddonPuesto>()

    private val estados = ConcurrentHashMap<String, EstadoAddon>()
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

}
