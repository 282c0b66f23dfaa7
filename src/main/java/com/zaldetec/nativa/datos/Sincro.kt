package com.zaldetec.nativa.datos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray

object Sincro {

    private val TABLAS = listOf("perfiles", "progreso", "guardados", "ajustes", "preferencias")

    private val SECRETOS = setOf(
        "debrid", "tmdb_clave", "mdblist_clave", "tvdb_clave", "dropbox_accesos", "telegram_bots",
        "codigos_bot", "bots_especiales", "marcas_bot", "pin_parental", "seguimiento", "seguimiento_tokens",
        "playmax", "motn", "ia", "tv_fuentes", "addons_cifrados", "addons_app_secretos", "usenet_proveedor",
        "usenet_indexadores", "easynews",
    )
    /**
     * Every key in SECRETOS is also account-level, so adding a secret changes both sets.
     */
    private val DE_LA_CUENTA = SECRETOS + setOf("bot", "otros_bots", "url_actualizaciones", "bots_fuera_de_la_comun")
    /**
     * "tv_fuentes" is also in SECRETOS and DE_PERFIL, so it counts as both an account key and a
     * profile key.
     */
    private val SECRETOS_DE_PERFIL = setOf("tv_fuentes", "addons_perfil")
    private val RETIRADOS = setOf("solo_disponible")
    private val DE_PERFIL = setOf(
        "tam_subs", "idiomas_copias", "orden_enlaces", "addons_orden", "ocultar_sin_resolucion", "ocultar_sin_peso",
        "mejor_calidad_auto", "calidad_auto", "carrusel_origen", "carrusel_tipo", "carrusel_portada", "datos_series",
        "siguiente_auto", "siguiente_segundos", "sigues_ahi", "salto", "tiempo_derecha", "datos_peliculas",
        "datos_anime", "datos_peliculas_relleno", "datos_series_relleno", "datos_anime_relleno", "busqueda_orden",
        "busqueda_si", "busqueda_no", "velocidad", "reanudar", "visto_al", "audio_noche", "audio_estereo",
        "subs_color", "subs_borde", "subs_fondo", "subs_posicion", "subs_modo", "subs_retraso", "subs_idioma",
        "audio_orden", "subs_solo_idioma", "pistas_recordadas", "original_con_subs", "historial_privado",
        "saltar_intro", "ocultar_adultos", "catalogos", "subs_de_la_app", "carteles", "calidad_min", "calidad_max",
        "peso_min", "peso_max", "addons_app", "estrenos", "subs_altura", "tv_favoritos", "tv_recientes",
        "tv_bloqueados", "tv_al_abrir", "tv_avisos", "tv_vista_previa", "tv_juntar", "tv_listas", "tv_fuentes",
        "tv_orden", "tv_apagadas", "tv_guia_de", "torrents_sin_debrid", "torrent_subida", "torrent_no_compartir",
        "aviso_torrents", "bots_sin_filtros", "bots_sin_orden", "local_sin_filtros", "local_sin_orden",
        "local_activo", "app_sin_filtros", "app_sin_orden", "addons_perfil",
    )

    @Volatile private var avisar: ((String) -> Unit)? = null

    @Volatile private var alLlegar: ((() -> Unit) -> Unit)? = null

    @Volatile private var alCaducar: (() -> Unit)? = null

    private const val RAPIDA = 10_000L
    private const val ESPERA_TRAS_CAMBIO = 2_000L
    /**
     * Public, so code outside this object also reads it.
     */
    const val CADA = 30_000L
    private const val POR_ENVIO = 500
    private const val QUIETA_COMO_MUCHO = 600_000L
    private const val USANDOLA = 300_000L
    private const val RESCATE = "rescate_secretos_2911"
    /**
     * Equals RESCATE plus "_falta", so rename the two together.
     */
    private const val RESCATE_FALTA = "rescate_secretos_2911_falta"

    /**
     * Volatile only makes writes visible across threads. A read followed by a write on these flags
     * is not atomic.
     */
    @Volatile private var empezado = false
    @Volatile private var bien = false
    @Volatile private var aplicando = false
    @Volatile private var trazaDePrueba = false
    @Volatile private var soloMirar = false
    @Volatile private var rescateEnEsteArranque = false
    @Volatile private var quieta: Quieta? = null

    // Corre en IO; un hijo que falla no cancela a los demás.
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO + Seguro)

    var estado by mutableStateOf("sincronizando...")

    private val avisoGrande = AddonsCifrados.UnaVez()
    private val avisoGrandeDePerfil = AddonsCifrados.UnaVez()

    private val compartidos = ConcurrentLinkedQueue<JSONArray>()

    private val AL_VER = listOf("progreso", "guardados")

    @Volatile private var soloAquiPendientes: List<String> = emptyList()

    /**
     * Has no anchors, so the 1 to 64 limit only holds with a whole-string match such as matches().
     * An empty id never passes.
     */
    private val PID_VALIDO = Regex("[A-Za-z0-9_-]{1,64}")

    /**
     * Assigning a new map makes readers see either the whole old reference or the whole new one.
     */
    @Volatile private var juntados: Map<String, String> = emptyMap()

    /**
     * A coroutine Mutex is not reentrant: locking it again while already holding it suspends
     * forever.
     */
    private val uno = Mutex()
}
