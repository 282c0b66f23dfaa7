/*
 * Builds the Local addon's card in the addons list, and its settings panel with everything saved
 * for offline viewing. The card reads Local and Addons for its data. It writes changes back
 * through Addons.ponerLocal, ListaEntera.mover and Local's pause, resume and remove calls, and
 * each change to order or settings also sets cambiado to true. Opening the settings panel adds the
 * two checkboxes and ListaDeLocal, which shows a row for each saved item. After a move, a
 * coroutine on app.nav.alcance gives focus back to the button that was pressed.
 */
package com.zaldetec.nativa.pantallas

import kotlinx.coroutines.launch
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ToggleOff
import androidx.compose.material.icons.filled.ToggleOn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.ListaEntera
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Casilla
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Nota
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.grupoDeCristal

import java.util.Locale

/** Ficha del addon Local en la lista de addons. La rueda enseña sus ajustes
 *  y lo guardado. */
@Composable
fun LocalEnAddons(
    app: App,
    ancho: Float = 1000f,
) {
    // Se leen para recomponer cuando cambian.
    Local.version
    Addons.version
    // Panel open/closed state belongs to this composable only. It uses remember, not
    // rememberSaveable, so the panel starts closed again whenever the card leaves composition. It
    // also picks the border and gear colour.
    var mostrarAjustes by remember { mutableStateOf(false) }
    NavColumna(
        Modifier.fillMaxWidth().grupoDeCristal(RoundedCornerShape(14.dp), true)
            .border(
                1.dp,
                if (mostrarAjustes) Piel.ROSA else Piel.BORDE,
                RoundedCornerShape(14.dp),
            )
            .padding(start = 10.dp, end = 10.dp, top = 8.dp, bottom = 10.dp),
        "caja addon:local",
        entera = true,
        espacio = 8.dp,
    ) {
        // Read once per composition. The same value sets the text alpha, the status line, the
        // toggle's label and icon, and what the toggle writes.
        val activo = Addons.localActivo()
        DatosYBotones(
            ancho,
            "addon:local",
            { modifier ->
                Column(
                    modifier = modifier.padding(start = 6.dp).alpha(if (activo) 1f else 0.5f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Texto("Local", tamano = 15f, color = Piel.TEXTO, peso = FontWeight.SemiBold, lineas = 1)
                    Texto("De la app · para ver sin conexión", tamano = 12f, color = Piel.TENUE, lineas = 1)
                    // Only the state "listo" counts as complete. The other count is the remainder,
                    // so paused, queued, downloading, failed and any unknown state all count as
                    // unfinished. For example, 5 items with 3 "listo" show "Completos: 3 · sin
                    // terminar: 2".
                    val hechos = Local.lista.count { it.estado == "listo" }
                    val aMedias = Local.lista.size - hechos
                    if (!activo) {
                        Texto("Desactivado", tamano = 12f, color = Piel.TENUE, lineas = 1)
                    } else {
                        Texto(
                            if (Local.lista.isEmpty()) "Aún no hay nada guardado."
                            else "Completos: $hechos · sin terminar: $aMedias · " +
                                "ocupa ${formatBytes(Local.ocupado())}",
                            tamano = 12f,
                            color = Piel.TENUE,
                            lineas = 2,
                        )
                    }
                }
            },
            {
                // Both move buttons act only when ListaEntera.mover reports that the move
                // happened. At the top or bottom of the list, nothing changes.
                Boton("Subir", { subirAddonLocal(app) }, icono = Icons.Filled.ArrowUpward,
                    estilo = Estilo.ICONO, etiqueta = "addon:local: subir")
                Boton("Bajar", { bajarAddonLocal(app) }, icono = Icons.Filled.ArrowDownward,
                    estilo = Estilo.ICONO, etiqueta = "addon:local: bajar")
                Boton(
                    "Ajustes", { mostrarAjustes = !mostrarAjustes },
                    icono = Icons.Filled.Settings, estilo = Estilo.REDONDO,
                    etiqueta = "addon:local: rueda",
                    colorIcono = if (mostrarAjustes) Piel.ROSA else null,
                )
                // Passes the activo value as it was at this composition. The click stores its
                // negation under "local_activo".
                Boton(
                    if (activo) "Desactivar" else "Activar",
                    { toggleLocalActivo(addons = Addons, actualmente = activo) },
                    icono = if (activo) Icons.Filled.ToggleOn else Icons.Filled.ToggleOff,
                    estilo = Estilo.TENUE,
                    etiqueta = "addon:local: activar",
                )
            },
        )
        // Both checkboxes write through Addons.ponerLocal under their own keys. They read back
        // through localSinFiltros and localSinOrden, so the ticks follow what is stored.
        if (mostrarAjustes) {
            Nota("Contenido guardado en este dispositivo para ver sin conexión, " +
                "cifrado (solo se reproduce en PlayerStream). Para guardar, mantén " +
                "OK sobre un enlace de debrid, descarga directa o Telegram.", 12f)
            Casilla(
                "Ignorar filtros",
                Addons.localSinFiltros(),
                { v ->
                    Addons.ponerLocal("local_sin_filtros", v)
                    // Marks that addon settings changed, the same way moves and the enable toggle
                    // do.
                    cambiado = true
                },
                etiqueta = "addon:local: sin filtros",
            )
            Nota("Muestra todos sus enlaces, sin filtros de idioma, peso ni " +
                "resolución y sin analizar el archivo, con la información del " +
                "propio addon.", 12f)
            Casilla(
                "Ignorar orden",
                Addons.localSinOrden(),
                { v ->
                    Addons.ponerLocal("local_sin_orden", v)
                    cambiado = true
                },
                etiqueta = "addon:local: sin orden",
            )
            Nota("Sus enlaces se muestran los primeros, en el orden en que se " +
                "guardaron.", 12f)
            ListaDeLocal(app)
        }
    }
}

/** Lo guardado, con su estado, y lo que ocupa. */
@Composable
private fun ListaDeLocal(app: App) {
    // Free space in the activity's files directory. A missing activity or a thrown exception gives
    // 0, and 0 hides the free-space part of the line below.
    val libre = runCatching {
        app.actividad?.filesDir?.usableSpace ?: 0L
    }.getOrDefault(0L)
    // Si se sabe el espacio libre, se enseña junto a lo ocupado.
    if (libre > 0L) {
        Texto(
            "Ocupa ${formatBytes(Local.ocupado())} · quedan libres ${formatBytes(libre)}",
            tamano = 13f, color = Piel.TENUE,
        )
    } else {
        Texto("Ocupa ${formatBytes(Local.ocupado())}", tamano = 13f, color = Piel.TENUE)
    }
    // When nothing is saved, only the usage line is shown.
    if (Local.lista.isEmpty()) return
    // De guardado más reciente a más viejo.
    val orden = Local.lista.sortedByDescending { it.cuando }
    // key(guardado.id) ties each row's composition state to its id and not to its position.
    // Without it, when the list is re-sorted or an item is removed, a pending delete confirmation
    // in DosVeces could move to a different item.
    orden.forEach { guardado -> key(guardado.id) {
        NavColumna(
            Modifier.fillMaxWidth()
                .grupoDeCristal(RoundedCornerShape(14.dp), true)
                .border(1.dp, Piel.BORDE, RoundedCornerShape(14.dp))
                .padding(start = 10.dp, end = 10.dp, top = 8.dp, bottom = 10.dp),
            "caja local:${guardado.id}",
            entera = true,
            espacio = 6.dp,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f).padding(start = 6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Texto(guardado.titulo, tamano = 15f, color = Piel.TEXTO, peso = FontWeight.SemiBold, lineas = 1)
                    Texto(guardado.fichero, tamano = 12f, color = Piel.TENUE, lineas = 1)
                    // Integer percentage, rounded down. For example, 750 of 1000 bytes gives "75
                    // %". A size of 0 or less shows "0 %" instead of dividing by zero.
                    val pct = if (guardado.tamano > 0)
                        "${guardado.bajado * 100 / guardado.tamano} %" else "0 %"
                    // Only "pausado" with error "sin_espacio" gets the out-of-space message in
                    // red. Any state not listed here, "error" included, falls through to the red
                    // failure text.
                    when (guardado.estado) {
                        "pausado" -> if (guardado.error == "sin_espacio")
                            Texto("Sin terminar: no cabe en el dispositivo · $pct. Libera espacio y pulsa «Seguir».",
                                tamano = 12f, color = Piel.ROJO, lineas = 2)
                        else
                            Texto("Sin terminar: en pausa · $pct", tamano = 12f, color = Piel.TENUE, lineas = 2)
                        "bajando" -> Texto(
                            "Sin terminar: guardando · $pct · " +
                                "${formatBytes(guardado.bajado)} de ${formatBytes(guardado.tamano)}",
                            tamano = 12f, color = Piel.AMARILLO, lineas = 2)
                        "en cola" -> Texto("Sin terminar: en cola · $pct",
                            tamano = 12f, color = Piel.TENUE, lineas = 2)
                        "listo" -> Texto("Completo · ${formatBytes(guardado.tamano)}",
                            tamano = 12f, color = Piel.VERDE, lineas = 2)
                        else -> Texto(
                            "Sin terminar: ha fallado; al abrir la app, otra vez desde cero",
                            tamano = 12f, color = Piel.ROJO, lineas = 2)
                    }
                }
                NavFila(clave = "local:${guardado.id}", espacio = 10.dp) {
                    // Downloading or queued items get Pausar, and "pausado" or "error" items get
                    // Seguir. "listo" and any other state get no button here, only Borrar.
                    when (guardado.estado) {
                        "bajando", "en cola" -> Boton("Pausar", { Local.pausar(guardado.id) },
                            icono = Icons.Filled.Pause, estilo = Estilo.ICONO,
                            etiqueta = "local:${guardado.id}: pausar")
                        "pausado", "error" -> Boton("Seguir", { Local.seguir(guardado.id) },
                            icono = Icons.Filled.PlayArrow, estilo = Estilo.ICONO,
                            etiqueta = "local:${guardado.id}: seguir")
                    }
                    // Borrar pide una segunda pulsación para confirmar.
                    DosVeces("Borrar", "¿Seguro? Otra vez", Icons.Filled.DeleteOutline, Piel.ROJO,
                        Estilo.TENUE, "local:${guardado.id}: borrar") { borrarLocal(guardado, app) }
                }
            }
        }
    } }
}

/** Quita lo guardado y lo avisa. */
private fun borrarLocal(guardado: Local.Guardado, app: App) {
    // The item is removed first, then the notice uses the title from the Guardado passed in. That
    // object stays readable after removal.
    Local.quitar(guardado.id)
    app.avisar("Borrado de Local: ${guardado.titulo}")
}

/** Sube el addon Local un puesto en la lista; el foco lo sigue. */
private fun subirAddonLocal(app: App) {
    // A delta of -1 moves Local one place up. When the move succeeds, the coroutine refocuses the
    // button by its label, so focus follows the card to its new position.
    if (ListaEntera.mover("local", -1)) {
        cambiado = true
        app.nav.alcance.launch { enfocarAddonLuego(app, "addon:local: subir") }
    }
}

/** Baja el addon Local un puesto en la lista; el foco lo sigue. */
private fun bajarAddonLocal(app: App) {
    // Same as subirAddonLocal, but a delta of 1 moves Local one place down. The bajar button is
    // the one refocused afterwards.
    if (ListaEntera.mover("local", 1)) {
        cambiado = true
        app.nav.alcance.launch { enfocarAddonLuego(app, "addon:local: bajar") }
    }
}

/** Activa o desactiva el addon Local. */
private fun toggleLocalActivo(addons: Addons, actualmente: Boolean) {
    // Writes the opposite of the state the caller saw. Two quick clicks from the same composition
    // would both write the same value.
    addons.ponerLocal("local_activo", !actualmente)
    cambiado = true
}

/**
 * Values from 2^30 bytes up show as GB with one decimal. Smaller values show as whole MB, using
 * 2^20 bytes per MB. For example, 1610612736 gives "1.5 GB", 524288000 gives "500 MB", and 300000
 * rounds to "0 MB". Locale.ROOT keeps a dot as the decimal separator.
 */
private fun formatBytes(n: Long): String = when {
    n >= 1L shl 30 -> "%.1f GB".format(Locale.ROOT, n / (1L shl 30).toDouble())
    else -> "%.0f MB".format(Locale.ROOT, n / (1L shl 20).toDouble())
}
