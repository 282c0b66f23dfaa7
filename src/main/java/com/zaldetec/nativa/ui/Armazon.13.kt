package com.zaldetec.nativa.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.zaldetec.nativa.esTelefono
import com.zaldetec.nativa.nav.Dir
import com.zaldetec.nativa.nav.Elemento
import com.zaldetec.nativa.nav.GrupoUi
import com.zaldetec.nativa.tv.Tv

/** La App en curso, para quien la necesite dentro de la composición. */
val LocalApp: ProvidableCompositionLocal<App?> = compositionLocalOf { null }

/** Si lo compuesto está dentro de un diálogo. */
val LocalEnDialogo: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** Sección de TV en directo: solo aparece si hay canales. */
val SECCION_TV = Seccion("tv", "TV", IconosPropios.tvDirecto, Vista.Tv)

/** Una sección va apartada solo si es "buscar" y hay hijas de inicio. */
fun seccionApartada(id: String, hijasDeInicio: Int): Boolean {
    return hijasDeInicio > 0 && id == "buscar"
}

/** Las secciones del menú, respetando la disposición: en modo "inicio" desaparecen
 *  Películas y Series del menú. */
fun seccionesVisibles(): List<Seccion> {
    // En modo "inicio" Películas/Series no salen en el menú;
    // el resto de secciones se quedan donde están.
    val modoInicio = com.zaldetec.nativa.datos.Ajustes.texto("disposicion", "secciones") == "inicio"
    // filter keeps the order of the remaining sections.
    val base = if (modoInicio) SECCIONES.filter {
        it.vista != Vista.Peliculas && it.vista != Vista.Series
    } else SECCIONES
    // La TV va justo después de la última Series o Inicio (o al principio si no hay).
    val conTele = if (Tv.hayCanales()) {
        val lista = base.toMutableList()
        // indexOfLast gives -1 when there is no match, so the +1 puts TV at the start. For
        // example, [Inicio, Peliculas, Series, Buscar] puts it at index 3.
        val i = lista.indexOfLast { it.vista == Vista.Series || it.vista == Vista.Inicio } + 1
        lista.add(i, SECCION_TV); lista
    } else base
    // Secciones propias de los addons
    return conTele + com.zaldetec.nativa.addons.app.AddonsApp.secciones()
}

/** Fondo de cada barra: un filito sutil en el borde interior, hacia el contenido. */
private fun Modifier.fondoDeBarra(pos: String?): Modifier = this.drawWithContent {
    // Content goes first so the line is drawn over it. Any other pos, including null, draws no
    // line.
    drawContent()
    val linea = Color.White.copy(alpha = 0.10f)
    val g = 1.dp.toPx()
    when (pos) {
        "derecha" -> drawRect(linea, Offset(size.width - g, 0f), Size(g, size.height))
        "abajo" -> drawRect(linea, Offset(0f, size.height - g), Size(size.width, g))
        "arriba" -> drawRect(linea, Offset(0f, 0f), Size(size.width, g))
    }
}

/** Modo cine (fuera de TV): sin barras, en apaisado. Al salir recuerda si
 *  la pantalla estaba en vertical para volver a ella. */
private var estabaEnVertical = false
// Generación del post-retardo de la salida: cada cambio deja vieja la anterior y
// esa ya no actúa.
private var vecesCine = 0

fun modoCine(app: App, inmersivo: Boolean) {
    val act = app.actividad ?: return
    if (app.tv) return // en TV el modo cine no cambia nada
    // Each call takes a new generation, so a delayed exit still pending runs only if no later call
    // came in between. For example, exit then enter within 400ms leaves the exit stale, and the
    // bars stay hidden.
    val gen = ++vecesCine
    // La salida se aplaza 400ms; si entretanto hay otro cambio, no se aplica.
    if (!inmersivo) {
        act.window.decorView.postDelayed({ if (gen == vecesCine) modoCineYa(app, false) }, 400L)
        return
    }
    modoCineYa(app, true)
}

private fun modoCineYa(app: App, inmersivo: Boolean) {
    val act = app.actividad ?: return
    // Modo cine: fuera barras, que vuelven con un gesto por los bordes.
    val win = act.window
    val ctrl = WindowInsetsControllerCompat(win, win.decorView)
    if (!inmersivo) {
        ctrl.show(WindowInsetsCompat.Type.systemBars())
        // Al volver: el teléfono en vertical; el resto, orientación libre.
        val apaisado = if (esTelefono(act))
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        if (estabaEnVertical) {
            // Portrait is forced first. The final orientation is set 1s later, so the screen turns
            // back before it is released.
            act.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            // La orientación definitiva va pospuesta (1s), tras fijar primero el vertical.
            act.window.decorView.postDelayed({ act.setRequestedOrientation(apaisado) }, 1000L)
        } else {
            act.setRequestedOrientation(apaisado)
        }
    } else if (act.getRequestedOrientation() != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
        // Saved only when not already in sensor landscape, so entering twice doesn't overwrite the
        // remembered portrait with landscape.
        estabaEnVertical = act.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT
        ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        ctrl.hide(WindowInsetsCompat.Type.systemBars())
        act.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
    }
}

/** La barra se colorea cuando el foco está en cualquier punto del grupo, por
 *  pertenencia al grupo. Y al pulsar a la derecha desde la barra se vuelve al foco
 *  recordado, si sigue en la pantalla del grupo. */
@Composable
private fun seguirLaBarra(app: App, ui: GrupoUi): Pair<Boolean, (Dir) -> Boolean> {
    val nav = app.nav
    val brillar = remember(ui) {
        // derivedStateOf recomposes only when the boolean flips, not on every focus move. It is
        // rebuilt when the group changes.
        androidx.compose.runtime.derivedStateOf { nav.foco?.let(ui::contiene) == true }
    }
    val recordado = remember { mutableStateOf<Elemento?>(null) }
    // Recuerda el último foco que cayó dentro de la pantalla del grupo.
    LaunchedEffect(ui) {
        // Null foci and foci outside the group's screen are ignored, so the last valid focus is
        // kept.
        snapshotFlow { nav.foco }.collect { foco ->
            if (foco != null && app.pantallaGrupo?.contiene(foco) == true) recordado.value = foco
        }
    }
    val teclear: (Dir) -> Boolean = remember(app, nav, recordado) {
        { dir ->
            if (dir == Dir.DERECHA) {
                val guardado = recordado.value
                val pantallaGrupo = app.pantallaGrupo
                // Checked again on the key press, since the screen or the element may have changed
                // since it was saved. Returns false when the key is not handled.
                if (guardado?.navegable() == true && pantallaGrupo?.contiene(guardado) == true) {
                    nav.enfocar(guardado)
                    true
                } else false
            } else false
        }
    }
    return brillar.value to teclear
}

/** Velo sobre el fondo: el del nivel de cristal; sin nivel, negro al 70%. */
fun velo(): Color =
    // Rendimiento ligero: el fondo de la piel.
    if (Rendimiento.ligero) Piel.FONDO
    else Cristal.nivel()?.let { Color.Black.copy(alpha = it.velo) }
        ?: Color(0xB3000000)
