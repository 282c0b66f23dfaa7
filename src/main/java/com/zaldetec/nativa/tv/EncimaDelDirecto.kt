/*
 * Builds the overlays drawn on top of the live player: a side panel of channel groups and
 * channels, a grid guide, and a dialog that picks among channels sharing a number. Each entry
 * point pushes a layer through app.encima and closes it with app.cerrarEncima before acting on a
 * choice. The channel panel takes its groups and id lists from Canales, keyed on Tv.version, and
 * keeps its scroll positions in VentanaLista objects. The guide entry writes its starting group,
 * row and window into the shared EstadoGuia before the overlay is composed. Locked groups and
 * channels stay hidden until Pin.reciente reports a recent PIN.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.zaldetec.nativa.datos.Pin
import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.pantallas.pedirPin
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.cajaOCristal
import com.zaldetec.nativa.ui.LocalMedidas
import kotlin.math.max
import kotlin.math.min

// Paneles que se abren encima del directo.
fun abrirCanalesEncima(app: App, abierto: DirectoAbierto, alVolver: () -> Unit) {
    app.encima(alCerrar = alVolver) {
        PanelCanales(app, abierto)
    }
}

// Fila de un canal: número, logo, nombre y lo que emite ahora.
@Composable
private fun FilaEncima(canal: FilaCanal, actual: Boolean, ahora: Long, numero: Int) {
    // A channel counts as locked only while no PIN has been entered recently, so a recent PIN
    // shows its logo and current programme again.
    val bloqueado = Canales.bloqueado(canal) && !Pin.reciente()
    val emision = if (!bloqueado) {
        // The current programme is the first entry whose interval contains ahora, start inclusive
        // and end exclusive: with inicio 1000 and fin 2000, ahora 1999 matches and 2000 does not.
        // Locked channels skip the lookup entirely.
        Canales.ahoraYDespues(canal).firstOrNull { it.inicio <= ahora && it.fin > ahora }
    } else {
        null
    }
    Row(
        Modifier.fillMaxSize()
            .background(if (actual) Piel.alfa(Piel.ROSA, 46) else Color.Transparent, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Accent bar that is coloured only on the channel being watched and stays transparent
        // elsewhere, so every row keeps the same column alignment.
        Box(
            Modifier.width(4.dp).height(32.dp)
                .background(if (actual) Piel.ROSA else Color.Transparent, RoundedCornerShape(2.dp))
        )
        // The number comes from the caller rather than from the row position.
        Texto(numero.toString(), 12f, Piel.TENUE, FontWeight.SemiBold, Modifier.width(32.dp), 1, traducir = false)
        Box(Modifier.size(44.dp, 28.dp), contentAlignment = Alignment.Center) {
            // The lock takes precedence over the logo. An empty logo leaves the box blank but
            // keeps its width.
            if (bloqueado) {
                Icon(Icons.Filled.Lock, null, Modifier.size(14.dp), Piel.TENUE)
            } else if (canal.logo.isNotEmpty()) {
                AsyncImage(model = canal.logo, contentDescription = null, modifier = Modifier.fillMaxSize())
            }
        }
        Column(Modifier.weight(1f)) {
            Texto(canal.nombre, 14f, Piel.TEXTO, FontWeight.SemiBold, maxLineas = 1, traducir = false)
            // The second line shows the current programme, or "Bloqueado" when locked. An unlocked
            // channel with nothing airing gets no second line.
            if (emision != null) {
                Texto(Traducir.t("Ahora") + ": " + emision.titulo, 11f, Piel.TENUE, maxLineas = 1, traducir = false)
            } else if (bloqueado) {
                Texto("Bloqueado", 11f, Piel.TENUE, maxLineas = 1)
            }
        }
        if (actual) {
            Icon(Icons.Filled.LiveTv, null, Modifier.size(16.dp), Piel.ROSA)
        }
    }
}

// Panel lateral con los grupos a un lado y los canales del grupo elegido al otro.
@Composable
private fun PanelCanales(app: App, abierto: DirectoAbierto) {
    val medidas = LocalMedidas.current
    val version = Tv.version
    // Id of the channel being watched, or -1 when indice is outside ids. That makes idx -1 below
    // and leaves no row highlighted.
    val actual = abierto.ids.getOrNull(abierto.indice) ?: -1L
    val favoritos = Canales.favoritos()
    // Groups come in a fixed order: favourites, recent, user lists, all, then the source groups.
    // The list and its counts are rebuilt only when Tv.version changes.
    val grupos = remember(version) {
        buildList {
            add(GrupoTv("fav", "Favoritos", cuantos = Canales.cuantosVistos(favoritos)))
            add(GrupoTv("rec", "Recientes", cuantos = Canales.cuantosVistos(Canales.recientes())))
            addAll(MisListas.grupos())
            add(GrupoTv("todos", "Todos"))
            addAll(Canales.grupos())
        }
    }
    // Se abre en el grupo de donde vienes, salvo la búsqueda o un grupo cerrado.
    var grupo by remember {
        // Computed once when the panel first composes, so later changes to abierto do not reset
        // the chosen group.
        mutableStateOf(if (abierto.grupo == "buscar" || Canales.cerrado(abierto.grupo) != null) "todos" else abierto.grupo)
    }
    val nombreGrupo = nombreDe(grupo, grupos)
    // Channel ids of the chosen group, recomputed when the group or Tv.version changes.
    val lista = remember(grupo, version) { Canales.ids(grupo) }
    // This is -1 when the watched channel is not in the chosen group.
    val idx = lista.indexOf(actual)
    // The group window starts three rows above the chosen group. If the group is not found, -1 - 3
    // gives -4, which max turns into 0. It has no key, so it survives group changes.
    val ventanaGrupos = remember { VentanaLista(max(0, grupos.indexOfFirst { it.clave == grupo } - 3)) }
    // Rebuilt on every group change. For example, idx 10 makes row 7 the first visible one, and
    // idx -1 gives 0.
    val ventanaCanales = remember(grupo) { VentanaLista(max(0, idx - 3)) }
    // Focused channel row, reset on every group change. When the watched channel is absent, focus
    // starts at row 0.
    val enfocado = remember(grupo) { mutableIntStateOf(max(0, idx)) }
    // Read once per composition, so the "Ahora" lines refresh only when the panel recomposes.
    val ahora = ahora()
    // On TV the width scales with escala (escala 1 gives 820); elsewhere it is 620. Both are
    // capped at screen width minus 24, so a 700-wide phone screen gets min(676, 620) = 620.
    val ancho = min(medidas.ancho - 24f, if (medidas.tv) medidas.escala * 520f + medidas.escala * 300f else 620f)
    // True when there is more than one channel source. Each source group then shows its source
    // name.
    val varias = Tv.fuentesDeCanales().size > 1
    // Cerrado → aviso del plan; bloqueado sin PIN reciente → se pide el PIN.
    val elegirGrupo: (String) -> Unit = { clave ->
        val g = grupos.firstOrNull { it.clave == clave }
        val lock = Canales.cerrado(clave)
        when {
            // A group closed by the plan only shows the notice, and the chosen group stays as it
            // was.
            lock != null -> Planes.avisar(app, lock)
            // Only groups with both a source and a source group can be PIN-locked. Special groups
            // and user lists fall through to the plain switch.
            g != null && g.fuente != null && g.grupo != null &&
                Canales.grupoBloqueado(g.fuente, g.grupo) -> {
                // With no PIN set, or one entered recently, the group switches at once. Otherwise
                // it switches only in the callback that pedirPin runs after a correct PIN.
                if (Pin.hay() && !Pin.reciente()) {
                    app.pedirPin("Este grupo está bloqueado.", { grupo = clave })
                } else {
                    grupo = clave
                }
            }
            else -> grupo = clave
        }
    }
    Box(Modifier.fillMaxSize()) {
        // Un toque fuera del panel lo cierra.
        Box(Modifier.fillMaxSize().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { app.cerrarEncima() })
        // The empty clickable on the panel absorbs taps, so they never reach the full-screen
        // catcher behind it that closes the overlay.
        NavColumna(
            Modifier.fillMaxHeight().width(ancho.dp)
                .cajaOCristal(RectangleShape, Piel.alfa(Piel.FONDO, 242), null)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .padding(16.dp),
            "encima panel",
            espacio = 8.dp,
        ) {
            NavFila(Modifier.fillMaxWidth(), "encima arriba", espacio = 8.dp) {
                Icon(Icons.Filled.LiveTv, null, Modifier.size(20.dp), Piel.ROSA)
                Texto("Canales", 18f, Piel.TEXTO, FontWeight.Bold)
                Texto(
                    nombreGrupo, 13f, Piel.TENUE, modifier = Modifier.weight(1f, false), maxLineas = 1,
                    traducir = !Canales.delUsuario(grupo),
                )
                if (variasFuentes()) {
                    Chip(rotuloFuente(), Canales.fuenteVista() != null, {
                        elegirFuente(app) { grupo = "todos" }
                    }, Icons.Filled.Dns, "encima: fuente", compacto = true)
                }
            }
            NavFila(Modifier.fillMaxWidth().weight(1f), "encima cuerpo", elegido = 1, espacio = 10.dp, alineacion = Alignment.Top) {
                // The group column is 150 on mobile, otherwise 40 + 200 × escala; for example,
                // escala 1.5 gives 340.
                val anchoGrupos = if (medidas.movil) 150f else 40f + medidas.escala * 200f
                // Pressing a group goes through elegirGrupo, so plan locks and PIN checks apply
                // here. Focus moves in this column are ignored.
                ListaVentana("encima grupos", grupos.size, 44f, grupos.indexOfFirst { it.clave == grupo }, ventanaGrupos,
                    Modifier.width(anchoGrupos.dp).fillMaxHeight(), onFoco = {},
                    onPulsar = { elegirGrupo(grupos[it].clave) }) { i, _ ->
                    val g = grupos[i]
                    val activo = g.clave == grupo
                    Row(
                        Modifier.fillMaxSize()
                            .background(if (activo) Piel.alfa(Piel.ROSA, 51) else Color.Transparent, RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // At most one leading icon, with special kinds checked first. The PIN lock
                        // icon here ignores Pin.reciente, so it stays visible after a PIN is
                        // entered.
                        when {
                            g.clave == "fav" -> Icon(Icons.Filled.Star, null, Modifier.size(14.dp), Piel.AMARILLO)
                            g.clave == "rec" -> Icon(Icons.Filled.History, null, Modifier.size(14.dp), Piel.TENUE)
                            g.clave.startsWith("l:") -> Icon(Icons.Filled.PlaylistPlay, null, Modifier.size(14.dp), Piel.ROSA)
                            g.fuente != null && g.grupo != null && Canales.grupoBloqueado(g.fuente, g.grupo) ->
                                Icon(Icons.Filled.Lock, null, Modifier.size(14.dp), Piel.TENUE)
                        }
                        Column(Modifier.weight(1f)) {
                            // Solo se traducen los grupos especiales o sin grupo de origen.
                            Texto(
                                g.nombre, 13f, if (activo) Piel.TEXTO else Piel.TENUE, FontWeight.SemiBold,
                                maxLineas = 1, traducir = g.especial || g.grupo.isNullOrEmpty(),
                            )
                            // The source name appears under source groups only when more than one
                            // source exists.
                            if (varias && g.fuente != null) {
                                Texto(Tv.de(g.fuente)?.nombre.orEmpty(), 10f, Piel.TENUE, maxLineas = 1, traducir = false)
                            }
                        }
                        // Trailing lock for groups closed by the plan, separate from the leading
                        // PIN lock.
                        if (Canales.cerrado(g.clave) != null) {
                            Icon(Icons.Filled.Lock, null, Modifier.size(13.dp), Piel.TENUE)
                        }
                    }
                }
                // An empty group shows a message instead of an empty list.
                if (lista.isEmpty()) {
                    Texto("No hay canales en este grupo.", 13f, Piel.TENUE)
                } else {
                    // Focus moves are stored in enfocado. Pressing a row first closes the overlay,
                    // then opens the channel at that position with the current group and its name.
                    ListaVentana("encima canales", lista.size, 58f, enfocado.intValue, ventanaCanales,
                        Modifier.weight(1f).fillMaxHeight(),
                        onFoco = { enfocado.intValue = it },
                        onPulsar = {
                            app.cerrarEncima()
                            abrirCanal(app, lista, it, grupo, nombreGrupo)
                        }) { i, _ ->
                        Canales.precargar(lista, ventanaCanales.primero - 3, ventanaCanales.primero + 14)
                        // The preload call covers rows from 3 before to 14 after the window's
                        // first row, so primero 20 loads 17 to 34. When no row exists for an id, a
                        // placeholder shows what Canales.queFalta reports and the 1-based
                        // position.
                        val c = Canales.fila(lista[i])
                        if (c != null) {
                            // Only the row whose id matches the watched channel is highlighted.
                            FilaEncima(c, c.id == actual, ahora, Canales.numeroEn(grupo, i, c))
                        } else {
                            FilaNoDisponible(Canales.queFalta(grupo, lista[i]), i + 1, false)
                        }
                    }
                }
            }
        }
    }
    // Runs once after the first composition. It clears porToque, scrolls the window to the watched
    // channel, then passes the same index (possibly -1) to panelCanalesFocus.
    LaunchedEffect(Unit) {
        app.nav.porToque = false
        // Al abrir, la lista se coloca en el canal que se está viendo.
        if (idx >= 0) ventanaCanales.mirar(idx)
        panelCanalesFocus(app, idx, ventanaCanales)
    }
}

// La guía en rejilla, encima del directo. Al abrir vuelve a la hora actual
// y a la fila del canal que se está viendo.
fun abrirGuiaEncima(app: App, abierto: DirectoAbierto, alVolver: () -> Unit) {
    // A search result has no group of its own, so the guide opens on all channels.
    val grupo = if (abierto.grupo == "buscar") "todos" else abierto.grupo
    val lista = Canales.ids(grupo)
    // Row of the watched channel in that list, or 0 when it is not there.
    val fila = lista.indexOf(abierto.ids.getOrNull(abierto.indice) ?: -1L).takeIf { it >= 0 } ?: 0
    // EstadoGuia is shared, and these values are set before app.encima, so the guide starts from
    // them on its first draw.
    EstadoGuia.grupo = grupo
    EstadoGuia.fila = fila
    // The window starts two rows above the watched channel; max keeps it at 0 when the channel is
    // in one of the first two rows.
    EstadoGuia.ventana.primero = max(0, fila - 2)
    EstadoGuia.t = 0L
    app.encima("guía rejilla", alVolver) {
        val medidas = LocalMedidas.current
        Box(Modifier.fillMaxSize()) {
            // A transparent layer that closes the overlay on any tap outside the guide box.
            Box(Modifier.fillMaxSize().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { app.cerrarEncima() })
            // En pantallas altas el panel deja ver el directo arriba.
            Box(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .fillMaxHeight(if (medidas.alto > 520f) 0.72f else 1f)
                    .cajaOCristal(RectangleShape, Piel.alfa(Piel.FONDO, 242), null)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
            ) {
                PantallaGuia(app, abierto)
            }
        }
    }
}

// La hora actual en segundos Unix.
private fun ahora(): Long = System.currentTimeMillis() / 1000

// Varios canales con el mismo número: se elige uno en un diálogo.
fun elegirPorNumero(app: App, n: Int, ids: LongArray, otros: List<Int>, alVolver: () -> Unit, alElegir: (Int) -> Unit) {
    // Solo cuenta la primera elección.
    var elegido = false
    // Every path that picks a channel, whether a tap or the automatic one, goes through this
    // guard.
    val elegir: (Int) -> Unit = { idx ->
        if (!elegido) {
            // The flag is set before closing, so a second call made while the overlay closes is
            // ignored.
            elegido = true
            app.cerrarEncima()
            alElegir(idx)
        }
    }
    app.nav.porToque = false
    app.encima("por número 0", alVolver) {
        Dialogo("Canal $n", 460f) {
            NavColumna(Modifier, "por número", espacio = 2.dp) {
                // otros holds indices into ids. Candidates without a row are skipped, but the
                // focus keys keep their original position i, so the keys can have gaps.
                otros.forEachIndexed { i, idx ->
                    val c = Canales.fila(ids[idx]) ?: return@forEachIndexed
                    Enfocable("por número $i", Modifier.fillMaxWidth(), 10.dp,
                        alPulsar = { elegir(idx) }) {
                        Row(
                            Modifier.fillMaxWidth().padding(10.dp, 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(Modifier.size(48.dp, 30.dp), contentAlignment = Alignment.Center) {
                                if (Canales.bloqueado(c) && !Pin.reciente()) {
                                    Icon(Icons.Filled.Lock, null, Modifier.size(14.dp), Piel.TENUE)
                                } else if (c.logo.isNotEmpty()) {
                                    AsyncImage(model = c.logo, contentDescription = null, modifier = Modifier.fillMaxSize())
                                }
                            }
                            // The label is number, name and source name. The parentheses are empty
                            // when the source is unknown.
                            Texto(
                                "$n · ${c.nombre} (${Tv.de(c.fuente)?.nombre.orEmpty()})", 15f, Piel.TEXTO,
                                maxLineas = 1, traducir = false,
                            )
                        }
                    }
                }
            }
        }
        // Runs once. A single candidate is chosen directly, and an empty list closes the overlay
        // without calling alElegir; otherwise elegirPorNumeroEspera handles the wait.
        LaunchedEffect(Unit) {
            // Sin nada entre lo que elegir, se resuelve solo.
            if (otros.size <= 1) {
                otros.firstOrNull()?.let(elegir) ?: app.cerrarEncima()
            } else {
                elegirPorNumeroEspera(app, elegir, otros)
            }
        }
    }
}
