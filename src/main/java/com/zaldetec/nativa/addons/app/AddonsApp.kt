package com.zaldetec.nativa.addons.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.ToggleOff
import androidx.compose.material.icons.rounded.ToggleOn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.ListaEntera
import com.zaldetec.nativa.addons.app.estrenos.AddonEstrenos
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.pantallas.DatosYBotones
import com.zaldetec.nativa.pantallas.cambiado
import com.zaldetec.nativa.pantallas.enfocarAddonLuego
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Casilla
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Seccion
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Vista
import com.zaldetec.nativa.ui.grupoDeCristal
import kotlinx.coroutines.launch

/**
 * Los addons que trae la app: cuáles están activos, sus cajas en Ajustes, sus pantallas y sus
 * secciones en la barra.
 */
object AddonsApp {
    private const val CLAVE = "addons_app"

    /**
     * This order sets the bar sections and the boxes' first order in Ajustes (then ListaEntera's).
     * deEnlace returns the first active addon in this order that claims a link.
     */
    val TODOS: List<AddonDeLaApp> = listOf(AddonEstrenos) + Montados.TODOS

    fun activo(id: String): Boolean {
        val guardado = Ajustes.get(CLAVE) as? Map<*, *>
        // A stored entry overrides the factory default. It counts as active if it is the Boolean
        // true or prints as "true"; any other stored value means inactive.
        if (guardado != null && guardado[id] != null) return guardado[id] == true || guardado[id].toString() == "true"
        return de(id)?.activoDeFabrica ?: false
    }

    fun activos(): List<AddonDeLaApp> = TODOS.filter { activo(it.id) }

    fun de(id: String): AddonDeLaApp? = TODOS.firstOrNull { it.id == id }

    /** El addon de la app activo al que pertenece un enlace, o null si no es de ninguno. */
    fun deEnlace(enlace: String?): AddonDeLaApp? =
        enlace?.let { url -> activos().firstOrNull { it.esSuyo(url) } }

    // --- Ajustes ---
    //
    // Las cajas de los addons de la app (o sólo la del addon pedido); se abre una a la vez.
    @Composable
    fun CajasEnAjustes(app: App, anchoPiel: Float, addon: String? = null) {
        // Only one box is open at a time. Pressing the open box's settings button again closes it.
        var abierto by remember { mutableStateOf<String?>(null) }
        // En el orden de todos los addons, que cambian «Subir» y «Bajar» (Addons.version).
        val enOrden = remember(Addons.version) { TODOS.sortedBy { ListaEntera.puesto("app:" + it.id) } }
        // key(def.id) keeps each box's composition tied to its addon when the list is filtered by
        // addon.
        for (def in enOrden.filter { addon == null || it.id == addon }) key(def.id) {
            Caja(app, def, abierto == def.id, anchoPiel) { abierto = if (abierto == def.id) null else def.id }
        }
    }

    private const val ANCHO_CAJA = 14
    /**
     * Also used as the start and end padding, 10 + 10 = 20, which is the 20f taken from anchoPiel
     * for the addon's own settings.
     */
    private const val REDONDEZ_CAJA = 10

    /** La caja de un addon en Ajustes: sus datos y botones y, abierta, sus opciones. */
    @Composable
    private fun Caja(app: App, def: AddonDeLaApp, abierto: Boolean, anchoPiel: Float, alAbrir: () -> Unit) {
        // Read once per composition. The button actions below use this value, so the toggle always
        // sets the opposite of what is shown.
        val ajustesActivos = activo(def.id)
        NavColumna(
            modifier = Modifier.fillMaxWidth()
                .grupoDeCristal(RoundedCornerShape(ANCHO_CAJA.dp), borde = true)
                .border(1.dp, if (abierto) Piel.ROSA else Piel.BORDE, RoundedCornerShape(ANCHO_CAJA.dp))
                .padding(start = REDONDEZ_CAJA.dp, top = 8.dp, end = REDONDEZ_CAJA.dp, bottom = REDONDEZ_CAJA.dp),
            nombre = "caja addon:app:${def.id}",
            espacio = 8.dp,
        ) {
            DatosYBotones(
                anchoPiel,
                "addon:app:${def.id}",
                // El cuerpo de la caja: nombre, descripción y estado.
                { modifier ->
                    Column(
                        modifier.padding(start = 6.dp).alpha(if (ajustesActivos) 1f else 0.5f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Texto(def.nombre, 15f, Piel.TEXTO, FontWeight.SemiBold, lineas = 1)
                        Texto("De la app · " + def.descripcion, 12f, Piel.TENUE, lineas = 2)
                        val (estado, tono) = if (ajustesActivos) def.estado() else ("Desactivado" to "tenue")
                        // Any tone other than "bien", "error" or "aviso" is drawn dim.
                        Texto(estado, 12f, when (tono) { "bien" -> Piel.VERDE; "error" -> Piel.ROJO; "aviso" -> Piel.AMARILLO; else -> Piel.TENUE }, lineas = 2)
                    }
                },
                // Subir, bajar, abrir sus ajustes y activar o desactivar.
                {
                    // cambiado is set and focus is returned to this button only when mover reports
                    // a move. A press that moves nothing changes nothing.
                    Boton("Subir", { if (ListaEntera.mover("app:" + def.id, -1)) { cambiado = true; app.nav.alcance.launch { enfocarAddonLuego(app, "addon:app:${def.id}: subir") } } }, Icons.Rounded.ArrowUpward, Estilo.ICONO, etiqueta = "addon:app:${def.id}: subir")
                    Boton("Bajar", { if (ListaEntera.mover("app:" + def.id, 1)) { cambiado = true; app.nav.alcance.launch { enfocarAddonLuego(app, "addon:app:${def.id}: bajar") } } }, Icons.Rounded.ArrowDownward, Estilo.ICONO, etiqueta = "addon:app:${def.id}: bajar")
                    Boton("Ajustes", alAbrir, Icons.Rounded.Settings, Estilo.REDONDO, etiqueta = "addon:app:${def.id}: rueda", colorIcono = if (abierto) Piel.ROSA else null)
                    Boton(if (ajustesActivos) "Desactivar" else "Activar", {
                        poner(def.id, !ajustesActivos)
                        cambiado = true
                        // ajustesActivos still holds the value from before the toggle, so
                        // !ajustesActivos here means the addon has just been activated.
                        app.avisar(def.nombre + if (!ajustesActivos && def.seccion != null) ": activado. Su sección ya está en la barra." else if (!ajustesActivos) ": activado." else ": desactivado.")
                    }, if (ajustesActivos) Icons.Rounded.ToggleOn else Icons.Rounded.ToggleOff, Estilo.TENUE, etiqueta = "addon:app:${def.id}: activar")
                },
            )

            // Opciones de sus enlaces, sólo para los addons que dan enlaces.
            if (abierto && def.daEnlaces) {
                val addons = Addons
                Casilla("Ignorar filtros", addons.montadoSinFiltros(def.id),
                    { v -> addons.ponerMontado(def.id, "app_sin_filtros", v); cambiado = true },
                    etiqueta = "addon:app:${def.id}: sin filtros")
                Texto("Muestra todos sus enlaces, sin filtros de idioma, peso ni resolución y sin analizar el archivo, con la información del propio addon.", 12f, Piel.TENUE)
                Casilla("Ignorar orden", addons.montadoSinOrden(def.id),
                    { v -> addons.ponerMontado(def.id, "app_sin_orden", v); cambiado = true },
                    etiqueta = "addon:app:${def.id}: sin orden")
                Texto("Sus enlaces se muestran en el orden en que los da el addon.", 12f, Piel.TENUE)
            }

            // Los ajustes propios del addon, con el ancho descontado de la caja.
            if (abierto) def.Ajustes(app, anchoPiel - 20f)
        }
    }

    /** Guarda si un addon de la app está activo. */
    fun poner(id: String, activo: Boolean) {
        // Keys are turned into strings so that the entry written below replaces an existing one
        // rather than sitting beside it. The other addons' entries are kept.
        val actual = (Ajustes.get(CLAVE) as? Map<*, *>)?.mapKeys { it.key.toString() }.orEmpty()
        Ajustes.poner(CLAVE, actual + (id to activo))
    }

    /** La pantalla de un addon, cuando hay un ítem de la barra que lo muestre. */
    @Composable
    fun Pantalla(app: App, id: String) {
        val def = de(id)
        if (def == null || !activo(id)) {
            // Sin un addon activo con ese id, se vuelve al inicio.
            LaunchedEffect(id) { app.ir(Vista.Inicio) }
            return
        }
        def.Pantalla(app)
    }

    /** Las secciones de la barra de los addons activos que tienen una. */
    fun secciones(): List<Seccion> = activos().mapNotNull { def ->
        def.seccion?.let { Seccion("addon_${def.id}", it, def.icono, Vista.DeAddon(def.id)) }
    }

    fun telegramDe(def: AddonDeLaApp): TelegramDeAddon = TelegramDeAddon(TelegramDeAddon.claveDe(def.id))

    /** Firma de los addons activos y de sus opciones de enlaces; cambia cuando cambia alguno. */
    fun firmaDeEnlaces(): String = activos().joinToString(",") { "${it.id}:${it.version}" +
        (if (Addons.montadoSinFiltros(it.id)) ":sin filtros" else "") +
        (if (Addons.montadoSinOrden(it.id)) ":sin orden" else "") }
}
