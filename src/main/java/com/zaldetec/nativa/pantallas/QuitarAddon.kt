/*
 * Builds the «Quitar» control for an addon and handles what follows the removal. BotonQuitarAddon
 * asks for a second press when neither the current catalog list nor any other profile losing the
 * addon holds catalogs from its URL; otherwise it opens the dialog from preguntarQuitarAddon. That
 * dialog runs the caller's removal alone, or also strips the addon's catalogs locally and, through
 * quitarEnOtrosPerfiles, from other profiles' stored settings on the IO dispatcher after a sync
 * attempt. focoTrasQuitar and enfocarTrasQuitar pick and focus whatever takes the removed addon's
 * place.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.CatalogosDeAddon
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Sincro
import com.zaldetec.nativa.datos.aJson
import com.zaldetec.nativa.datos.aKotlin
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.LocalEscala
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.tamLetra
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Botón «Quitar» de un addon. Si el addon no tiene catálogos, ni aquí ni
// en otros perfiles que lo pierden, basta con pulsar dos veces; si los
// tiene, se pregunta qué quitar.
@Composable
fun BotonQuitarAddon(
    app: App,
    nombre: String,
    nombreUrl: String,
    focoTrasQuitarId: String,
    pideSiExiste: Boolean,
    pedirAntes: () -> Unit,
) {
    // Read here so the remembered profile list below is recomputed when the catalog version or the
    // active profile changes.
    val version = Catalogos.version
    val perfilActual = Ajustes.perfil
    // Perfiles (salvo el actual) que se quedan sin el addon y guardan
    // catálogos suyos.
    val perfiles = remember(nombreUrl, version, perfilActual, Catalogos.cambiados) {
        Addons.perfilesQueLoPierden(pideSiExiste)
            .filter { it != perfilActual }
            .filter { p ->
                CatalogosDeAddon.cuantosEnGuardado(guardadosDe(p), nombreUrl) > 0
            }
    }

    // With no local catalogs for nombreUrl and no affected profile, only the addon itself is lost,
    // so a double press is enough and pedirAntes does the removal.
    if (CatalogosDeAddon.de(Catalogos.leer().lista, nombreUrl).isEmpty() && perfiles.isEmpty()) {
        DosVeces("Quitar", "¿Seguro? Otra vez", Icons.Default.DeleteOutline, Piel.ROJO, Estilo.TENUE,
            focoTrasQuitarId) {
            pedirAntes()
        }
    } else {
        // The filtered profile list travels into the dialog, so only those profiles get their
        // catalogs stripped.
        Boton("Quitar",
            { preguntarQuitarAddon(app, nombre, nombreUrl, perfiles, pedirAntes, focoTrasQuitarId) },
            Icons.Default.DeleteOutline, Estilo.TENUE, focoTrasQuitarId, Piel.ROJO)
    }
}

// Enfoca lo que queda en el sitio del addon quitado.
fun enfocarTrasQuitar(
    app: App,
    restantes: List<String>,
    nombreQuitado: String,
    focoTrasQuitarId: String,
) {
    // Focuses the target now if the navigator already finds it, and also hands the same id to
    // enfocarAddonLuego in the navigator's scope.
    val padre = focoTrasQuitar(restantes, nombreQuitado, focoTrasQuitarId)
    app.nav.buscar(padre)?.let(app.nav::enfocar)
    app.nav.alcance.launch { enfocarAddonLuego(app, padre) }
}

// El que ocupa la posición del quitado entre los que quedan; si no queda
// ninguno, el foco de respaldo.
fun focoTrasQuitar(
    restantes: List<String>,
    nombreQuitado: String,
    focoTrasQuitarId: String,
): String {
    // Example: restantes [A, B, C] and B removed gives antes 1 and quedan [A, C], so C; removing C
    // gives minOf(2, 1) = 1, so B, the new last one.
    val antes = restantes.indexOf(nombreQuitado)
    // Drops every entry equal to nombreQuitado, not just the first.
    val quedan = restantes.filter { it != nombreQuitado }
    val destino = if (quedan.isEmpty()) {
        focoTrasQuitarId
    } else if (antes >= 0) {
        quedan[minOf(antes, quedan.size - 1)]
    } else {
        // Reached when nombreQuitado was not in the list (antes is -1).
        quedan[0]
    }
    return destino
}

// Los catálogos guardados en los ajustes de un perfil que no está abierto.
private fun guardadosDe(perfil: String): Any? =
    Datos.leerSiSePuede("ajustes_$perfil")?.opt("catalogos")?.let { aKotlin(it) }

// Pregunta si quitar solo el addon o también sus catálogos.
fun preguntarQuitarAddon(
    app: App,
    nombre: String,
    nombreUrl: String,
    perfiles: List<String>,
    quitarLoDemas: () -> Unit,
    focoTrasQuitarId: String? = null,
) {
    app.encima("Solo el addon") {
        fun solo() {
            app.cerrarEncima()
            quitarLoDemas()
        }

        // The order is fixed: close the overlay, run the caller's removal, then clear catalogs
        // here and in the other profiles, and finally mark the change.
        fun conCatalogos() {
            app.cerrarEncima()
            quitarLoDemas()
            val catalogos = Catalogos.leer()
            // Saves only when quitar reports at least one catalog removed, so nothing is written
            // otherwise.
            if (CatalogosDeAddon.quitar(catalogos, nombreUrl) > 0) Catalogos.guardar(catalogos)
            quitarEnOtrosPerfiles(app, perfiles, nombreUrl)
            cambiado = true
        }

        Dialogo(Traducir.t("Quitar {}").replace("{}", nombre), 600f) {
            Texto(
                "También hay catálogos de este addon. Si los quitas, se borran de los perfiles que se quedan sin él.",
                14f, Piel.TENUE
            )
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                val medidor = rememberTextMeasurer()
                val density = LocalDensity.current
                val escala = LocalEscala.current
                val estilo = TextStyle(
                    fontSize = tamLetra(14f),
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.15.sp,
                    localeList = Traducir.locales(),
                )

                // Width in dp of the translated label laid out on one unwrapped line, using the
                // style built just above.
                fun texto(s: String): Dp = with(density) {
                    medidor.measure(Traducir.t(s), estilo, softWrap = false, maxLines = 1).size.width.toDp()
                }

                @Composable
                fun Botones(vertical: Boolean) {
                    val modifier = if (vertical) Modifier.fillMaxWidth() else Modifier
                    // Stacked buttons span the full width and may wrap their label onto two lines.
                    val lineas = if (vertical) 2 else 1
                    Boton("Solo el addon", { solo() }, Icons.Default.DeleteOutline, Estilo.ROSA,
                        modifier = modifier, lineas = lineas)
                    Boton("El addon y sus catálogos", { conCatalogos() }, Icons.Default.DeleteSweep, Estilo.TENUE,
                        colorTexto = Piel.ROJO, modifier = modifier, lineas = lineas)
                    Boton("Cancelar", {
                        app.cerrarEncima()
                        // Cancelling gives focus back to focoTrasQuitarId when one was passed.
                        if (focoTrasQuitarId != null) app.nav.alcance.launch { enfocarAddonLuego(app, focoTrasQuitarId) }
                    }, Icons.Default.Close, Estilo.TENUE,
                        modifier = modifier, lineas = lineas)
                }

                // En fila si los tres botones caben a lo ancho; si no, en columna.
                val icono = (escala * 17f + 8f).dp
                // At escala 1 the icon is 25 dp, so this is 65 dp plus the label width.
                val anchoSolo = 40.dp + icono + texto("Solo el addon")
                val conIcono = icono + 24.dp
                val anchoConCatalogos = texto("El addon y sus catálogos") + conIcono + anchoSolo
                // Fixed parts add up to 195 dp at escala 1 (49 + 49 + 65 + 24 + 8); with labels of
                // 90, 160 and 60 dp the row needs 505 dp of maxWidth.
                if (conIcono + texto("Cancelar") + anchoConCatalogos + 24.dp + 8.dp <= maxWidth) {
                    NavFila(nombre = "quitar addon", espacio = 12.dp) {
                        Botones(false)
                    }
                } else {
                    NavColumna(Modifier.fillMaxWidth(), "quitar addon", espacio = 8.dp) {
                        Botones(true)
                    }
                }
            }
        }
    }
}

// Quita los catálogos del addon de los perfiles dados. Se sincroniza antes
// y se edita bajo `sinVuelta`, para que Sincro no pise los cambios.
fun quitarEnOtrosPerfiles(app: App, pids: List<String>, url: String) {
    // With no profiles there is nothing to sync or edit, so no coroutine is started.
    if (pids.isEmpty()) return
    app.nav.alcance.launch(Dispatchers.IO) {
        try {
            // A failed sync is only logged; the edit still goes ahead with the local data.
            Sincro.sincronizar()
        } catch (e: Exception) {
            Log.w("PlayerStream", "Quitar addon: sin vuelta antes (${e.javaClass.simpleName}); con lo de aquí")
        }
        Sincro.sinVuelta {
            for (perfil in pids) {
                // The active profile goes through Catalogos on the Main dispatcher instead of
                // through its stored settings.
                if (perfil == Ajustes.perfil) {
                    withContext(Dispatchers.Main) {
                        val c = Catalogos.leer()
                        if (CatalogosDeAddon.quitar(c, url) > 0) Catalogos.guardar(c)
                    }
                    continue
                }
                val clave = "ajustes_$perfil"
                val guardado = Datos.leerSiSePuede(clave)
                // Settings that cannot be read are left alone, so that profile keeps its catalogs.
                if (guardado == null) {
                    Log.w("PlayerStream", "Quitar addon: los ajustes de un perfil no se pueden abrir; sus catálogos no se tocan")
                    continue
                }
                // A null result from quitarDeGuardado skips the profile without writing anything.
                val mapa = CatalogosDeAddon.quitarDeGuardado(guardado.opt("catalogos")?.let { aKotlin(it) }, url)
                    ?: continue
                // The cleaned map is converted back to JSON under the same "catalogos" key before
                // saving.
                guardado.put("catalogos", aJson(mapa))
                // Only a successful save is logged.
                if (Datos.guardarYa(clave, guardado))
                    Log.i("PlayerStream", "Quitar addon: sus catálogos, fuera de otro perfil")
            }
        }
    }
}
