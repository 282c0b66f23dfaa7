package com.zaldetec.nativa.addons.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.zaldetec.nativa.addons.DatosArchivo
import com.zaldetec.nativa.addons.abrirMontado
import com.zaldetec.nativa.ui.App
import org.json.JSONObject

/**
 * Un addon que trae la app: su caja en Ajustes, su pantalla y, si da enlaces (los montados),
 * sus enlaces y la apertura de sus archivos.
 */
interface AddonDeLaApp {
    val id: String
    val nombre: String
    val descripcion: String
    val icono: ImageVector
    /** Nombre de su sección en la barra; null si no tiene. */
    val seccion: String?
    /** Cambia cuando cambian sus enlaces (entra en la firma de los enlaces). */
    val version: String get() = "1"
    val activoDeFabrica: Boolean get() = false
    val daEnlaces: Boolean get() = false

    /** Texto de estado y su tono ("bien", "aviso", "error" o "tenue"). */
    fun estado(): Pair<String, String>

    @Composable
    fun Ajustes(app: App, escala: Float)

    @Composable
    fun Pantalla(app: App) {}

    /** Si el enlace es de este addon. */
    fun esSuyo(enlace: String): Boolean = false

    /** La llave de Telegram que necesita para dar enlaces; null si no la necesita. */
    fun llaveTelegram(): Pair<Int, String>? = null

    /** Los enlaces (streams) de un título; [parcial] recibe los que van llegando. */
    suspend fun enlaces(
        pedido: PedidoDeEnlaces,
        telegram: TelegramDeAddon,
        parcial: suspend (List<JSONObject>) -> Unit = {},
    ): List<JSONObject> = emptyList()

    /** Abre el archivo de un enlace suyo. */
    suspend fun abrir(url: String, telegram: TelegramDeAddon): AbiertoDeAddon =
        throw UnsupportedOperationException("$nombre no abre archivos")

    /** Clave estable del archivo de un enlace suyo; null si no la hay. */
    fun claveDeArchivo(url: String): String? = null

    /** Un lector del archivo de un enlace suyo. */
    suspend fun abrirLector(url: String): DatosArchivo.Lector = abrirMontado(url)
}
