/*
 * Builds the live TV screen: a search bar, a group chooser, the channel list of the chosen group
 * and, on larger screens, a detail panel for the focused channel. Shared state sits in EstadoTv:
 * the group, focused row, typed and applied search text, per-group list windows, the channel being
 * moved and a pending jump target. PantallaTv picks the group, gets its ids from Canales.ids and
 * hands them to ListaCanales, whose rows come from FilaCanalTv. OK goes through activarCanal and
 * abrirCanal, with a PIN check, to Directo.abrir; the menu key opens opcionesDelCanal. Remote
 * digits reach pulsarDigitoPin through CifrasTv.tecla.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.pantallas.DosVeces
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import coil3.compose.AsyncImage
import com.zaldetec.nativa.ui.Piel.AMARILLO
import com.zaldetec.nativa.ui.Piel.ROSA
import com.zaldetec.nativa.ui.Piel.TENUE
import com.zaldetec.nativa.ui.Piel.TEXTO
import com.zaldetec.nativa.ui.Piel.alfa
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.LocalMedidas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.datos.Pin
import com.zaldetec.nativa.ui.grupoDeCristal
import com.zaldetec.nativa.ui.tarjetaDeCristal
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.State
import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.pantallas.pedirPin
import com.zaldetec.nativa.pantallas.pedirPinNuevo
import com.zaldetec.nativa.ui.Medidas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import com.zaldetec.nativa.nav.Dir
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Anuncios
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.compose.material.icons.filled.CalendarViewWeek
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
import com.zaldetec.nativa.ui.Campo
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Vista
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import com.zaldetec.nativa.tv.CanalesKt.tal
import androidx.compose.runtime.produceState

/** Cabecera de un grupo de canales: su nombre, cuántos canales tiene y sus acciones. */
@Composable
private fun CabeceraDelGrupo(
    app: App,
    clave: String,
    etiqueta: String,
    total: Int,
) {
    NavFila(Modifier
        .fillMaxWidth()
        .padding(bottom = 6.dp), "tv cabecera", espacio = 12.dp) {
        // The group name is translated only when Canales.delUsuario reports the key is not the
        // user's own, so names the user typed are shown exactly as written.
        Texto(etiqueta, 17f, Piel.TEXTO, FontWeight.Bold, maxLineas = 1,
            traducir = !Canales.delUsuario(clave))
        // Only a count of exactly one uses the singular form; any other count, zero included, is
        // formatted by Tv.miles, giving for example "0 canales".
        Texto(
            if (total == 1) "1 canal" else "${Tv.miles(total)} canales",
            12f, Piel.TENUE, maxLineas = 1,
        )
        // The clear-recents action appears only on the recents group, and only when it holds at
        // least one channel.
        if (clave == "rec" && total > 0) {
            DosVeces("Vaciar", "¿Vaciar? Otra vez", Icons.Default.DeleteSweep, Piel.ROJO, Estilo.TENUE) {
                Canales.vaciarRecientes(); app.avisar("Recientes vaciados.")
            }
        }
        // The move hint is limited to favourites and user lists, the two orders that moverCanal
        // can change, and it shows only while EstadoTv.moviendo holds a channel.
        if (clave == "fav" || clave.startsWith("l:")) {
            if (EstadoTv.moviendo != null)
                Texto("↑ ↓ para moverlo · OK para terminar", 12f, Piel.ROSA, maxLineas = 1)
        }
        // Solo las listas propias se pueden editar.
        MisListas.deClave(clave)?.let { lista ->
            Boton("Editar la lista", { editarLista(app, lista.id) },
                Icons.Default.Edit, Estilo.TENUE, "tv: editar lista")
        }
    }
}

/** Fila individual de un canal. */
@Composable
fun FilaDeCanal(
    canal: FilaCanal,
    resaltado: Boolean,
    ahora: Long,
    ocultarSiguiente: Boolean,
    enfocado: Boolean,
    numero: Int = Canales.numero(canal),
) {
    val medidas = LocalMedidas.current
    val bloqueado = Canales.bloqueado(canal)
    @Suppress("UNUSED_VARIABLE") val puestas = Canales.guiasPuestas // recomponer al descargar la guía
    // Guide data is never requested for a blocked channel, so its programme titles stay hidden in
    // the list.
    val guias = if (!bloqueado) Canales.ahoraYDespuesSiHay(canal) else null
    // The current programme is the one whose span contains ahora, with the start inclusive and the
    // end exclusive. With programmes 90–120 and 120–150 and ahora = 120, the second one is
    // current.
    val ahora2 = guias?.firstOrNull { it.inicio <= ahora && it.fin > ahora }
    // The next programme must be a different entry that starts at or after the current one's end,
    // or at or after ahora when nothing is airing. In the example above, no entry starts at 150 or
    // later, so there is no next programme.
    val despues = guias?.firstOrNull { it !== ahora2 && it.inicio >= (ahora2?.fin ?: ahora) }
    Row(
        Modifier.fillMaxSize()
            .background(
                when {
                    // Focus takes precedence over highlight: a focused row is pink even when it is
                    // also the playing channel or the one being moved.
                    enfocado -> alfa(ROSA, 68)
                    resaltado -> alfa(TEXTO, 16)
                    else -> Color.Transparent
                },
                RoundedCornerShape(10.dp),
            )
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Sizes scale with medidas.escala. At scale 1 the number column is 44 dp and the logo box
        // is 64×40 dp, the same sizes FilaNoDisponible reserves so both row kinds line up.
        Box(Modifier.width((44f * medidas.escala).dp), contentAlignment = Alignment.CenterEnd) {
            Texto(numero.toString(), 13f, TENUE, FontWeight.SemiBold)
        }
        Box(
            Modifier.size((64f * medidas.escala).dp, (40f * medidas.escala).dp)
                .background(alfa(TEXTO, 15), RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // A lock replaces the logo for blocked channels. An unblocked channel with an empty
            // logo leaves the tinted box blank.
            if (bloqueado) {
                Icon(Icons.Filled.Lock, null, Modifier.size((18f * medidas.escala).dp), tint = TENUE)
            } else if (canal.logo.isNotEmpty()) {
                AsyncImage(canal.logo, null, Modifier.fillMaxSize().padding(3.dp))
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The weight without fill lets a long name shrink instead of pushing out the star
                // and archive icons that follow it.
                Texto(canal.nombre, 15f, TEXTO, FontWeight.SemiBold, Modifier.weight(1f, fill = false))
                if (Canales.esFavorito(canal)) {
                    Icon(Icons.Filled.Star, null, Modifier.size((14f * medidas.escala).dp),
                        tint = AMARILLO)
                }
                if (canal.archivoDias > 0) {
                    Icon(Icons.Filled.History, Traducir.t("Con archivo"),
                        Modifier.size((14f * medidas.escala).dp), tint = TENUE)
                }
            }
            if (bloqueado) {
                Texto("Bloqueado", 12f, TENUE)
            } else if (ahora2 != null) {
                Texto(
                    buildString {
                        append(Traducir.t("Ahora")); append(": ")
                        append(ahora2.titulo)
                        // When ocultarSiguiente is set (FilaCanalTv passes medidas.movil), only
                        // the current title is shown.
                        if (despues != null && !ocultarSiguiente) {
                            append(" · "); append(Traducir.t("A continuación"))
                            append(": "); append(despues.titulo)
                        }
                    },
                    12f, TENUE,
                )
                // The progress bar is drawn only when a current programme exists.
                BarraPrograma(ahora2, ahora, Modifier.fillMaxWidth(0.6f).height(3.dp))
            }
        }
    }
}

/**
 * Shows the focused channel in detail: logo or live preview, number and name, groups, archive
 * days, and the current and next programmes.
 */
@Composable
private fun PanelDelCanal(ids: LongArray, ahora: Long, modifier: Modifier) {
    val m = LocalMedidas.current
    var mostrado by remember { mutableLongStateOf(-1L) }
    // El panel sigue al canal enfocado con 180 ms de retraso.
    val quiero = ids.getOrNull(EstadoTv.enfocado.coerceIn(0, maxOf(0, ids.size - 1))) ?: -1L
    // The effect is keyed by the wanted id, so moving focus again within 180 ms cancels the
    // pending update. maxOf(0, size - 1) keeps coerceIn from receiving an empty range when ids is
    // empty; in that case getOrNull returns null and -1 is wanted.
    LaunchedEffect(quiero) {
        delay(180)
        mostrado = quiero
    }
    // A negative id means no channel has been shown yet, so the panel is drawn empty.
    val canal = if (mostrado >= 0L) Canales.fila(mostrado) else null
    Column(modifier.background(Piel.alfa(Piel.TEXTO, 8), RoundedCornerShape(14.dp))
        .grupoDeCristal(RoundedCornerShape(14.dp))
        .border(1.dp, Piel.BORDE, RoundedCornerShape(14.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (canal != null) {
            // Unlike FilaDeCanal, the panel treats a recently entered PIN as unlocking the
            // channel, so its preview and guide appear.
            val bloqueado = Canales.bloqueado(canal) && !Pin.reciente()
            // Vista previa en vivo solo si está activada y el canal no está bloqueado.
            val modoPreview = vistaPrevia() && !bloqueado
            Box(
                Modifier.fillMaxWidth()
                    .then(if (modoPreview) Modifier.aspectRatio(1f) else Modifier.height((110 * m.escala).dp))
                    .background(Piel.alfa(Piel.TEXTO, 15), RoundedCornerShape(10.dp))
                    .tarjetaDeCristal(RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center) {
                if (modoPreview) VistaPrevia(canal, Modifier.fillMaxSize())
                if (bloqueado) Icon(Icons.Filled.Lock, null, Modifier.size((36 * m.escala).dp), tint = Piel.TENUE)
                else if (canal.logo.isNotEmpty() && !(modoPreview && Previa.viendose))
                    AsyncImage(model = canal.logo, contentDescription = null,
                    modifier = Modifier.fillMaxSize().padding(14.dp))
            }
            val grupoAct = EstadoTv.grupo ?: ""
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The shown number comes from Canales.numeroEn, using the active group key and the
                // channel's position in ids.
                val numPanel = Canales.numeroEn(grupoAct, ids.indexOf(canal.id), canal)
                Texto("$numPanel · ${canal.nombre}", 18f, Piel.TEXTO, peso = FontWeight.Bold,
                    modifier = Modifier.weight(1f, false), lineas = 2)
                if (canal.archivoDias > 0) Icon(Icons.Filled.History, null, Modifier.size(16.dp), tint = Piel.TENUE)
            }
            if (canal.grupo.isNotEmpty())
                Texto(Canales.gruposDe(canal).joinToString(" · "), 12f, Piel.TENUE, lineas = 1)
            if (canal.archivoDias > 0) {
                // One day takes the singular text. For example, archivoDias = 7 gives "los últimos
                // 7 días".
                val txtArchivo = if (canal.archivoDias == 1) "Con archivo: lo emitido en el último día."
                    else "Con archivo: lo emitido en los últimos ${canal.archivoDias} días."
                Texto(txtArchivo, 11f, Piel.TENUE, lineas = 2)
            }
            if (!bloqueado) {
                // The current and next programmes are chosen by the same rules as in FilaDeCanal.
                val programas = Canales.ahoraYDespues(canal)
                val ahoraP = programas.firstOrNull { it.inicio <= ahora && it.fin > ahora }
                val despues = programas.firstOrNull { it !== ahoraP && it.inicio >= (ahoraP?.fin ?: ahora) }
                if (ahoraP != null) {
                    Texto("Ahora", 12f, Piel.ROSA, peso = FontWeight.Bold)
                    Texto(ahoraP.titulo, 15f, Piel.TEXTO, peso = FontWeight.SemiBold, lineas = 2)
                    Texto("${hora(ahoraP.inicio)} – ${hora(ahoraP.fin)}", 12f, Piel.TENUE)
                    BarraPrograma(ahoraP, ahora, Modifier.fillMaxWidth().height(4.dp))
                    if (ahoraP.desc.isNotEmpty())
                        Texto(ahoraP.desc, 12f, Piel.TENUE, lineas = 5)
                }
                if (despues != null) {
                    Texto("A continuación", 12f, Piel.TENUE, peso = FontWeight.Bold)
                    Texto("${hora(despues.inicio)} · ${despues.titulo}", 13f, Piel.TEXTO, lineas = 2)
                }
                // The no-guide text appears only when neither a current nor a next programme was
                // found.
                if (ahoraP == null && despues == null)
                    Texto("Sin guía para este canal.", 13f, Piel.TENUE)
            } else Texto("Canal bloqueado.", 13f, Piel.TENUE)
        }
    }
}

/** Panel de grupos + panel de canales + panel del canal seleccionado. */
@Composable
private fun RowScope.panelGruposContenido(
    groups: List<GrupoTv>,
    gruposFinales: List<GrupoTv>,
    favoritos: List<String>,
    recientes: List<String>,
    m: Medidas,
    idx: LongArray,
    alPulsarGrupo: (String) -> Unit,
    selGrupo: String,
    app: App,
    origen: String,
    lista: VentanaLista,
    verSel: State<Long>,
) {
    // La lista se memoriza por las claves y cuentas de los grupos, no por su identidad.
    val gClaves = groups.map { it.clave to it.cuantos }
    val colGrupos = remember(gruposFinales, favoritos, recientes, gClaves) {
        val especiales = listOf(
            GrupoTv("fav", "Favoritos", cuantos = Canales.cuantosVistos(favoritos)),
            GrupoTv("rec", "Recientes", cuantos = Canales.cuantosVistos(recientes)),
        )
        val todos = GrupoTv("todos", "Todos",
            cuantos = gruposFinales.sumOf { it.cuantos })
        especiales + groups + todos + gruposFinales
    }
    // ancho del panel de grupos y alto de cada fila
    val panelG = 30.dp + 250.dp * m.escala
    // At scale 1 each group row is 56 units tall and the panel is 280 dp wide.
    val filaAlt = m.escala * 48f + 8f

    Column(
        Modifier.width(panelG).fillMaxHeight(),
    ) {
        // This is -1 when selGrupo is not in the column, so no row is selected.
        val idxGSel = colGrupos.indexOfFirst { it.clave == selGrupo }
        // el nombre de la fuente solo se muestra si hay más de una fuente de canales
        val mostrarFuente = Tv.lista.count { !it.esGuia } > 1
        ListaVentana(
            prefijo = "grupos",
            total = colGrupos.size,
            altoFila = filaAlt,
            seleccionado = idxGSel,
            lista = EstadoTv.ventanaGrupos,
            modifier = Modifier.fillMaxSize(),
            onFoco = {},
            onPulsar = { i -> alPulsarGrupo(colGrupos[i].clave) },
        ) { i, _ ->
            filaGrupo(colGrupos, i, selGrupo, m, mostrarFuente)
        }
    }

    // panel de canales y, en pantallas anchas, el del canal seleccionado
    NavColumna(
        Modifier.weight(1f).fillMaxHeight(), "tv canales", elegido = 1,
    ) { panelCanalesContenido(app, selGrupo, origen, idx, lista, m, verSel) }
    // The detail panel is added only on wide screens; at scale 1 it is 360 dp wide.
    if (m.ancha) {
        PanelDelCanal(idx, verSel.value, Modifier.width(20.dp + 340.dp * m.escala).fillMaxHeight())
    }
}

/** Una fila del panel de grupos. */
@Composable
private fun filaGrupo(
    colGrupos: List<GrupoTv>,
    i: Int,
    selGrupo: String,
    m: Medidas,
    mostrarFuente: Boolean,
) {
    val g = colGrupos[i]
    val activo = g.clave == selGrupo
    // Only the selected group gets a tinted background.
    val bg = when {
        activo -> Piel.alfa(Piel.ROSA, 51)
        else -> Color.Transparent
    }
    Row(
        Modifier
            .fillMaxSize()
            .background(bg, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon cases are tried in order, so a list key never gets the blocked-group lock. A
        // group matching none of the cases gets no leading icon.
        when {
            g.clave == "fav" -> Icon(
                Icons.Filled.Star, null, Modifier.size(18.dp * m.escala),
                tint = Piel.AMARILLO,
            )
            g.clave == "rec" -> Icon(
                Icons.Filled.History, null, Modifier.size(18.dp * m.escala),
                tint = Piel.TENUE,
            )
            g.clave.startsWith("l:") -> Icon(
                Icons.Filled.PlaylistPlay, null, Modifier.size(18.dp * m.escala),
                tint = Piel.ROSA,
            )
            // candado en los grupos bloqueados
            g.fuente != null && g.grupo != null &&
                Canales.grupoBloqueado(g.fuente, g.grupo) -> Icon(
                Icons.Filled.Lock, null, Modifier.size(16.dp * m.escala),
                tint = Piel.TENUE,
            )
        }
        Column(Modifier.weight(1f)) {
            // Special groups and rows without a source group name are translated; real source
            // group names are shown as they are.
            Texto(
                g.nombre, 14f, if (activo) Piel.TEXTO else Piel.TENUE,
                FontWeight.SemiBold,
                maxLineas = 1,
                traducir = g.especial || g.grupo.isNullOrEmpty(),
            )
            // The source name line appears only when several sources exist. A source Tv.de cannot
            // resolve shows an empty line.
            if (mostrarFuente && g.fuente != null) {
                val fn = Tv.de(g.fuente)?.nombre.orEmpty()
                Texto(fn, 10f, Piel.TENUE, maxLineas = 1, traducir = false)
            }
        }
        // candado si el grupo está cerrado; si no, el número de canales
        if (Canales.cerrado(g.clave) != null) {
            Icon(
                Icons.Filled.Lock, null, Modifier.size(15.dp * m.escala),
                tint = Piel.TENUE,
            )
        } else {
            Texto(Tv.miles(g.cuantos), 11f, Piel.TENUE, maxLineas = 1, traducir = false)
        }
    }
}

/** Panel central de canales (cabecera de grupo + lista). */
@Composable
private fun ColumnScope.panelCanalesContenido(
    app: App, selGrupo: String, origen: String, idx: LongArray,
    lista: VentanaLista, m: Medidas, verSel: State<Long>,
) {
    // The header count is idx.size. Rows are escala * 60 + 10 tall, which is 70 at scale 1.
    CabeceraDelGrupo(app, selGrupo, origen, idx.size)
    ListaCanales(
        app, idx, lista, selGrupo, origen, verSel.value,
        Modifier.weight(1f).fillMaxWidth(), m.escala * 60f + 10f,
    )
}

/** Abre el canal en la posición [pos] de [idx]. Abrir desde la guía exige los extras
 * de TV del plan; un canal bloqueado pide el PIN si no se introdujo hace poco. */
fun abrirCanal(
    app: App, idx: LongArray, pos: Int, selGrupo: String, origen: String,
    guia: ProgramaGuia? = null,
) {
    // The plan check runs before anything else, so a guide opening without the extras is refused
    // even if the position is invalid.
    if (guia != null && !Planes.tvExtras()) {
        Planes.avisar(app, Planes.Que.ARCHIVO)
        return
    }
    // The call returns silently when pos is outside idx or the channel's record is not available.
    val f = Canales.fila(idx.getOrNull(pos) ?: return) ?: return
    // A PIN is requested only when one exists and was not entered recently. The callback repeats
    // the open with the same arguments, so a blocked channel with no PIN set opens directly.
    if (Canales.bloqueado(f) && Pin.hay() && !Pin.reciente()) {
        app.pedirPin(
            "Este canal está bloqueado.",
            { abrirDirecto(idx, pos, selGrupo, origen, guia) },
        )
        return
    }
    abrirDirecto(idx, pos, selGrupo, origen, guia)
}

/**
 * This is a single call to Directo.abrir. It is kept apart so that the PIN callback and the direct
 * path open the channel the same way.
 */
private fun abrirDirecto(
    idx: LongArray, pos: Int, selGrupo: String, origen: String,
    guia: ProgramaGuia?,
) {
    Directo.abrir(idx, pos, selGrupo, origen, guia)
}

/**
 * Ejecuta [entrar] tras comprobar el PIN de control parental: si no hay PIN pide
 * crear uno, y si se introdujo hace poco no lo vuelve a pedir.
 */
private fun conPin(app: App, entrar: () -> Unit) {
    // Unlike abrirCanal, a missing PIN here makes the user create one first. As a result, changing
    // a block always leaves a PIN set.
    if (!Pin.hay()) {
        app.pedirPinNuevo { entrar() }
        return
    }
    if (Pin.reciente()) {
        entrar()
        return
    }
    app.pedirPin("Introduce el PIN de control parental.", entrar)
}

/**
 * Selector de la fuente de los canales; la primera opción es "Todas las fuentes".
 */
fun elegirFuente(app: App, reconstruir: () -> Unit = {}) {
    val claves = Tv.fuentesDeCanales()
    val etiquetas = listOf(Traducir.t("Todas las fuentes")) +
        claves.map { Tv.de(it)?.nombre ?: it }
    val actual = Canales.fuenteVista()
    // Option 0 is "all sources" and option n is claves[n - 1]. With claves [a, b] and b currently
    // viewed, idx = 2. A current source missing from claves gives -1 + 1 = 0.
    val idx = if (actual == null) 0 else claves.indexOf(actual) + 1
    app.lista("Fuente", etiquetas, idx, false) { sel ->
        Canales.ponerFuenteVista(claves.getOrNull(sel - 1))
        reconstruir()
    }
}

/**
 * A placeholder row for an id whose record is missing: its number, its label or an empty string,
 * and "No disponible".
 */
@Composable
fun FilaNoDisponible(etiqueta: String?, numero: Int, enfocada: Boolean) {
    val medidas = LocalMedidas.current
    val dp: Float = 10f
    val forma = RoundedCornerShape(dp.dp)
    Row(
        Modifier
            .fillMaxSize()
            .background(
                if (enfocada) Piel.alfa(Piel.TEXTO, 0x10) else Color.Transparent,
                forma,
            )
            .padding(horizontal = dp.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 11 × 4 = 44 and 16 × 4 by 10 × 4 = 64×40, matching FilaDeCanal's number column and logo
        // box so the name columns line up.
        Box(
            Modifier.width((11f * 4f * medidas.escala).dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Texto(numero.toString(), 13f, Piel.TENUE, FontWeight.SemiBold, maxLineas = 1, traducir = false)
        }
        Box(
            Modifier
                .size((16f * 4f * medidas.escala).dp, (10f * 4f * medidas.escala).dp)
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Texto(etiqueta ?: "", 15f, Piel.TENUE, maxLineas = 1, traducir = false)
            Texto("No disponible", 12f, Piel.AMARILLO, maxLineas = 1)
        }
    }
}

/**
 * clave is the group key and grupo receives the shown label. margenY is passed to each row as the
 * current time, in the clock's seconds.
 */
@Composable
private fun ListaCanales(
    app: App,
    canales: LongArray,
    lista: VentanaLista,
    clave: String?,
    grupo: String?,
    margenY: Long,
    modifier: Modifier,
    altoFila: Float,
) {
    val medidas = LocalMedidas.current

    // For an empty list no ListaVentana is created; a message is shown instead.
    if (canales.isEmpty()) {
        Box(modifier.padding(top = 20.dp), contentAlignment = Alignment.TopStart) {
            // While any list is being read, the loading text replaces the per-group messages.
            val escribiendo = Tv.leyendo.isNotEmpty()
            Texto(
                when {
                    escribiendo -> "Leyendo la lista…"
                    clave == "fav" -> "Sin favoritos. Mantén pulsado OK sobre un canal para añadirlo."
                    clave == "rec" -> "Aún no has visto ningún canal."
                    clave == "buscar" -> "Ningún canal se llama así."
                    else -> "No hay canales en este grupo."
                },
                14f,
                Piel.TENUE,
            )
        }
        return
    }
    // The clamp cannot get an empty range here, because the empty case returned above.
    val enfocado = EstadoTv.enfocado.coerceIn(0, canales.size - 1)
    BoxWithConstraints(modifier) {
        // At least one row is counted. For example, 600 dp of height with 66-unit rows gives 9
        // visible rows.
        val visibles = maxOf(1, (maxHeight.value / altoFila).toInt())
        val irA = EstadoTv.irA
        // Lleva la página hasta el canal pedido.
        LaunchedEffect(irA, canales.size) {
            val destino = irA ?: return@LaunchedEffect
            mostrar(lista, destino, visibles, canales.size)
            // Focus is requested by the row's offset inside the window, computed after mostrar has
            // moved it. For example, destino 25 with primero 20 focuses "canales 5".
            launchEnfocar(app.nav.alcance, app, "canales ${destino - lista.primero}")
        }

        // Precarga los registros a unas filas de distancia de lo visible.
        Canales.precargar(canales, lista.primero - 5, lista.primero + visibles + 5)
        Canales.precargarGuias(canales, lista.primero - 5, lista.primero + visibles + 5)
        // Keys are routed as follows: focus updates EstadoTv.enfocado, OK goes to activarCanal,
        // menu to opcionesCanal, and other keys to moverCanal, which decides whether it consumes
        // them.
        ListaVentana(
            prefijo = "canales",
            total = canales.size,
            altoFila = altoFila,
            seleccionado = enfocado,
            lista = lista,
            modifier = Modifier.fillMaxSize(),
            onFoco = { enfocarCanal(it) },
            onPulsar = { activarCanal(app, canales, grupo, clave, it) },
            onMenu = { opcionesCanal(canales, app, clave, it) },
            onTecla = { indice, dir -> moverCanal(clave, lista, visibles, canales, app, indice, dir) },
        ) { indice, foc ->
            FilaCanalTv(canales, indice, foc, clave, margenY, medidas)
        }
    }
}

private fun enfocarCanal(i: Int) {
    // The focused row is stored as an absolute index into the current ids, not relative to the
    // window.
    EstadoTv.enfocado = i
}

private fun activarCanal(
    app: App,
    canales: LongArray,
    grupo: String?,
    clave: String?,
    i: Int,
) {
    // While a channel is being moved, OK only ends move mode, as the header hint says; otherwise
    // it opens the channel, using the group key and label as selGrupo and origen.
    if (EstadoTv.moviendo != null) EstadoTv.moviendo = null else abrirCanal(app, canales, i, clave.orEmpty(), grupo.orEmpty())
}

private fun opcionesCanal(
    canales: LongArray,
    app: App,
    grupo: String?,
    i: Int,
) {
    // The menu is built from the channel's record when it is loaded.
    val fila = Canales.fila(canales[i]) ?: run {
        // Sin el registro del canal solo queda quitarlo de una lista propia
        // por su id.
        val mia = MisListas.deClave(grupo.orEmpty()) ?: return
        // Without a record, the channel is found by its position i among the user list's own (id,
        // name) pairs. Outside a user list, nothing is shown.
        val (id, nombre) = mia.canales.getOrNull(i) ?: return
        app.menu(nombre, listOf(App.Opcion("Quitar de la lista", Icons.Outlined.RemoveCircleOutline) {
            MisListas.quitar(mia.id, id)
        }), false)
        return
    }
    val vista = grupo.orEmpty()
    val lista = MisListas.deClave(vista)
    val cl = Canales.claveDe(fila)
    // Positions for moving come from the user list's order or, otherwise, from the favourites. es
    // is -1 when the channel's canonical key is not in that order.
    val orden = lista?.canales?.map { it.first } ?: Canales.favoritosVistos()
    opcionesDelCanal(
        fila, cl, orden.indexOfFirst { Canales.canonica(it) == cl }, orden.size, lista, vista == Canales.FAVORITOS,
        Canales.bloqueado(fila), Canales.gruposDe(fila).any { Canales.grupoBloqueado(fila.fuente, it) }, app, Planes,
    )
}

private fun moverCanal(
    clave: String?,
    lista: VentanaLista,
    resto: Int,
    canales: LongArray,
    app: App,
    enfocadoAbsoluto: Int,
    dir: Dir,
): Boolean {
    // Returning false leaves the key unconsumed, so normal navigation handles it when nothing is
    // being moved.
    val movido = EstadoTv.moviendo ?: return false
    // Any horizontal key ends move mode and still navigates, because false is returned.
    if (!dir.vertical) {
        EstadoTv.moviendo = null
        return false
    }
    val sube = dir == Dir.ARRIBA
    val porMi = MisListas.deClave(clave.orEmpty())
    val entro = if (porMi != null) {
        MisListas.mover(porMi.id, movido, if (sube) -1 else 1)
    } else {
        Canales.moverFavorito(movido, if (sube) -1 else 1)
    }
    // A refused move, such as at either end of the order, still consumes the key but leaves focus
    // where it is.
    if (!entro) return true
    // Focus follows the moved channel. For example, moving up from index 4 focuses 3 and scrolls
    // the window to it.
    val nuevo = enfocadoAbsoluto + if (sube) -1 else 1
    EstadoTv.enfocado = nuevo
    mostrar(lista, nuevo, resto, canales.size)
    launchEnfocar(app.nav.alcance, app, "canales ${nuevo - lista.primero}")
    return true
}

/**
 * La vista de IPTV por TV: la cabecera arriba y, debajo, los grupos, la lista de canales y el
 * panel del canal.
 */
@Composable
fun PantallaTv(app: App) {
    val m = LocalMedidas.current
    val v = Tv.version // todo lo que depende de las listas vuelve a leerse al cambiar la versión
    // The Unit key makes this run once each time the screen enters composition.
    LaunchedEffect(Unit) { Anuncios.alEntrarEnLaTv(app) }

    // The group list is recomputed only when Tv.version changes.
    val grupos = remember(v) { Canales.grupos() }
    val favoritos = Canales.favoritos()
    val recientes = Canales.recientes()
    // The pair of channel blocks and group blocks is used as an effect key further down.
    val bloqueos = Canales.canalesBloqueados() to Canales.gruposBloqueados()
    // El grupo a abrir: el último visto, si no está cerrado; si no, ★ si hay favoritos y no está
    // cerrado; si no, Todos.
    val grupo = EstadoTv.grupo?.takeIf { Canales.cerrado(it) == null }
        ?: if (favoritos.isNotEmpty() && Canales.cerrado("fav") == null) "fav"
        else "todos"
    // Search results are treated as a group with the key "buscar".
    val buscando = grupo == "buscar"
    // La búsqueda en vivo, atada al texto: cada tecla cancela la tarea anterior, así que el filtro
    // se aplica a los 300 ms de quedarse quieto. Sin texto, se sale del grupo "buscar".
    LaunchedEffect(EstadoTv.texto) {
        val q = EstadoTv.texto.trim()
        if (q.isEmpty()) {
            if (EstadoTv.grupo == "buscar") EstadoTv.grupo = null
            EstadoTv.buscado = ""
            return@LaunchedEffect
        }
        delay(300)
        EstadoTv.buscado = q
        EstadoTv.grupo = "buscar"
        // The saved search window is dropped and focus reset, so new results start from the top.
        EstadoTv.ventanas.remove("buscar")
        EstadoTv.enfocado = 0
    }

    val listas = MisListas
    val gruposListas = listas.grupos()
    val qBusquedaLocal = EstadoTv.buscado
    // Si el grupo activo es ★, recientes o una lista propia, su contenido también decide cuándo
    // se recalculan los ids.
    val visibles = when {
        grupo == "fav" -> favoritos
        grupo == "rec" -> recientes
        grupo.startsWith("l:") -> listas.deClave(grupo)
        else -> null
    }
    // Canales.ids reads EstadoTv.buscado directly; qBusquedaLocal holds the same value so that a
    // new search is part of the memo key.
    val ids = remember(grupo, qBusquedaLocal, v, visibles) {
        Canales.ids(grupo, EstadoTv.buscado)
    }
    // Cada grupo guarda su propia ventana de la lista.
    val ventana = EstadoTv.ventanas.getOrPut(grupo) { VentanaLista() }
    // The header shows "Buscar: " plus the applied text during a search, and otherwise the name
    // from nombreDe.
    val etiqueta = if (buscando) "Buscar: ${EstadoTv.buscado}" else nombreDe(grupo, grupos)
    // The shared clock, in seconds, feeds both the rows and the detail panel.
    val reloj by produceReloj()
    // The first entry of Tv.leyendo, if any, becomes the spinner text in BarraTv.
    val olvidado = Tv.leyendo.values.firstOrNull()
    val abrirGuia: (String) -> Unit = remember(app, grupos) {
        { id: String -> abrirGuiaTv(app, id, grupos) }
    }

    // Margen propio a los lados; en el móvil, menos espacio arriba.
    Column(Modifier.fillMaxSize()
        .padding(start = m.margen.dp, top = if (m.movil) 6.dp else 18.dp * m.escala, end = m.margen.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        NavFila(Modifier.fillMaxWidth(), "tv arriba", espacio = 14.dp) {
            BarraTv(m, app, olvidado)
        }
        Spacer(Modifier.height(8.dp))
        // Móvil: bloques apilados a todo el ancho; escritorio: una fila que ocupa el resto del alto.
        if (m.movil) {
            NavFila(Modifier.fillMaxWidth(), "tv grupos", espacio = 8.dp) { CalleGrupos(app, grupos, gruposListas, grupo, etiqueta, abrirGuia, vertical = false) }
            Spacer(Modifier.height(6.dp))
            NavFila(Modifier.fillMaxWidth(), "tv guía", espacio = 8.dp) { AccesosTv(app) }
            Spacer(Modifier.height(6.dp))
            CabeceraDelGrupo(app, grupo, etiqueta, ids.size)
            // On mobile the row height is a flat 66, without scaling.
            ListaCanales(app, ids, ventana, grupo, etiqueta, reloj, Modifier.weight(1f).fillMaxWidth(), 66f)
        } else {
            NavFila(Modifier.weight(1f).fillMaxWidth(), "tv cuerpo", espacio = 16.dp, alineacion = Alignment.Top) {
                // On desktop the rows scale: 66 × escala.
                val tamanoV = 66f * m.escala
                CalleGrupos(app, grupos, gruposListas, grupo, etiqueta, abrirGuia, vertical = true)
                Spacer(Modifier.width(8.dp * m.escala))
                ListaCanales(app, ids, ventana, grupo, etiqueta, reloj, Modifier.weight(1f).fillMaxHeight(), tamanoV)
                Spacer(Modifier.width(8.dp * m.escala))
                // The detail panel is 340 dp wide at scale 1 and follows the focused row of the
                // same ids.
                PanelDelCanal(ids, reloj, Modifier.width(340.dp * m.escala).fillMaxHeight())
            }
        }
    }

    // Al cambiar los bloqueos, los canales olvidan lo que tenían guardado.
    LaunchedEffect(bloqueos) { Canales.olvidar() }

    // DisposableEffect(Unit) builds its handler only once. The delayed job reads these holders, so
    // it sees the ids, group and label current when the timer fires, not those from the first
    // composition.
    val idsActuales = rememberUpdatedState(ids)
    val grupoActual = rememberUpdatedState(grupo)
    val etiquetaActual = rememberUpdatedState(etiqueta)
    val ambito = rememberCoroutineScope()
    // Los números del mando: las cifras se juntan y, tras una pausa, llevan al canal de esa
    // posición en la lista actual.
    DisposableEffect(Unit) {
        // These mutable boxes hold the typed digits and the pending job, shared across every key
        // press handled by the same handler.
        val cifras = Ref.ObjectRef<String>().apply { element = "" }
        val espera = Ref.ObjectRef<Job?>()
        val alPulsar: (Int) -> Boolean = { cifra ->
            pulsarDigitoPin(app, cifras, espera, ambito, idsActuales, grupoActual, etiquetaActual, cifra)
        }
        // The handler is registered for remote digits while this screen is composed.
        CifrasTv.tecla = alPulsar
        onDispose {
            // The handler is cleared only if it is still the registered one, so a newer screen's
            // handler is kept. A pending number is cancelled.
            if (CifrasTv.tecla === alPulsar) CifrasTv.tecla = null
            espera.element?.cancel()
        }
    }

    // Al cerrar el reproductor, el cursor vuelve a la posición que se dejó, solo si el panel
    // sigue en el mismo grupo. La petición se consume en cualquier caso.
    LaunchedEffect(Directo.abierto == null) {
        // The key flips when the player opens or closes. Only the transition to closed does
        // anything.
        if (Directo.abierto != null) return@LaunchedEffect
        val a = Directo.ultimo ?: return@LaunchedEffect
        val grupoDeRegreso = a.first
        val posDeRegreso = a.second
        // The return request is cleared before the group comparison, so a stale position is never
        // applied later.
        Directo.ultimo = null
        if (grupoDeRegreso == grupo) EstadoTv.irA = posDeRegreso
    }
}

// Acumula los dígitos pulsados (hasta cinco) y reinicia la espera que procesa el número tecleado:
// tras ella, abre el canal de esa posición en la lista actual ([state]), de su grupo ([state2]) y
// rótulo ([state3]).
private fun pulsarDigitoPin(
    app: App,
    texto: Ref.ObjectRef<String>,
    job: Ref.ObjectRef<Job?>,
    scope: CoroutineScope,
    state: State<LongArray>,
    state2: State<String>,
    state3: State<String>,
    i: Int,
): Boolean {
    // Digits are taken only when the player is closed, no overlay is open in app.capas, and fewer
    // than five digits are pending. Each digit is echoed to the user.
    if (Directo.abierto == null && app.capas.isEmpty() && texto.element.length < 5) {
        val s = "${texto.element}$i"
        texto.element = s
        app.avisar(s)
        // Cancelling the previous job restarts the 1.5 s wait on every digit, so the number is
        // taken 1.5 s after the last key, not the first.
        job.element?.cancel()
        // The job is launched in the screen's scope, so leaving the screen cancels it along with
        // the disposal above.
        job.element = scope.launch {
            delay(1500)
            // Digits "12" open index 11. "0" gives a negative position, which is out of range, so
            // nothing opens.
            val pos = (texto.element.toIntOrNull() ?: 0) - 1
            texto.element = ""
            val lista = state.value
            if (pos in lista.indices) abrirCanal(app, lista, pos, state2.value, state3.value)
        }
        return true
    }
    // Outside those conditions, the key counts as handled only while a number is pending, for
    // example when a sixth digit is pressed.
    return texto.element.isNotEmpty()
}

private fun cambiarGrupoSeleccionado(list: List<GrupoTv>, app: App, it: String) {
    // A group closed by the plan shows the plan notice and is never selected.
    val cerrado = Canales.cerrado(it)
    if (cerrado != null) {
        Planes.avisar(app, cerrado)
        return
    }
    val grupo = list.find { g -> g.clave == it }
    val accion = { elegirGrupoDirecto(it) }
    // Los grupos bloqueados piden el PIN si no se introdujo hace poco
    if (grupo?.fuente != null && grupo.grupo != null &&
        Canales.grupoBloqueado(grupo.fuente, grupo.grupo) &&
        Pin.hay() && !Pin.reciente()
    ) {
        app.pedirPin("Este grupo está bloqueado.", { accion() })
    } else {
        accion()
    }
}

private fun elegirGrupoDirecto(it: String) {
    EstadoTv.grupo = it
    // Changing group ends any pending channel move.
    EstadoTv.moviendo = null
    // Clearing the text for any group but search lets the search effect reset buscado.
    if (it != "buscar") EstadoTv.texto = ""
    // Focus returns to the first visible row of the group's saved window, or to 0 for a group
    // never shown.
    EstadoTv.enfocado = EstadoTv.ventanas[it]?.primero ?: 0
}

@Composable
private fun RowScope.BarraTv(medidas: Medidas, app: App, cargando: String?) {
    // The title and the Guide, Sports and source actions appear only off mobile; on mobile
    // AccesosTv supplies them.
    if (!medidas.movil) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Tv, null, Modifier.size((medidas.escala * 26f).dp), tint = Piel.ROSA)
            Texto("TV en directo", 24f, Piel.TEXTO, FontWeight.Bold, lineas = 1)
        }
    }
    // On mobile the field fills the screen minus both margins and 10. For example, width 400 with
    // margin 16 gives 358; elsewhere it is 340.
    val ancho = if (medidas.movil) medidas.ancho - medidas.margen * 2 - 10f else 340f
    Campo(
        "Buscar un canal",
        EstadoTv.texto,
        { EstadoTv.texto = it },
        ancho,
        descripcion = "Buscar un canal",
        icono = Icons.Default.Search,
        alEntrar = {},
    )
    if (!medidas.movil) {
        Boton("Guía", { app.ir(Vista.TvGuia("guia")) }, Icons.Default.CalendarViewWeek, Estilo.CONTORNO, "tv: guía")
        Boton(
            "Deportes",
            { irADeportes(app) },
            if (Planes.tvExtras()) Icons.Default.SportsSoccer else Icons.Default.Lock,
            Estilo.CONTORNO,
            "tv: deportes",
        )
        if (variasFuentes()) {
            Chip(
                rotuloFuente(),
                Canales.fuenteVista() != null,
                {
                    // After a source change, the group and every saved window are reset, because
                    // group keys and row positions may no longer match.
                    elegirFuente(app) {
                        EstadoTv.grupo = null
                        EstadoTv.ventanas.clear()
                    }
                },
                Icons.Default.Dns,
                "tv: fuente",
            )
        }
    }
    if (cargando != null) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(Modifier.size(16.dp), color = Piel.ROSA, strokeWidth = 2.dp)
            Texto(cargando, 12f, Piel.TENUE, lineas = 1)
        }
    }
}

@Composable
private fun RowScope.ChipsGrupos(
    seleccionado: String,
    elegirGrupo: (String) -> Unit,
    usuario: String,
    app: App,
    deportivos: List<GrupoTv>,
    lista: List<GrupoTv>,
) {
    // The fixed chips show a lock at the end when the plan closes that group.
    for ((clave, nombre) in listOf("fav" to "Favoritos", "rec" to "Recientes", "todos" to "Todos")) {
        Chip(
            nombre,
            seleccionado == clave,
            { elegirGrupo(clave) },
            iconoFinal = if (Canales.cerrado(clave) != null) Icons.Default.Lock else null,
            compacto = true,
        )
    }
    // The last chip shows the current label while a user group is selected, and "Grupos"
    // otherwise.
    val texto = if (Canales.delUsuario(seleccionado)) usuario else "Grupos"
    // The chooser offers deportivos followed by lista, and the pick goes through elegirGrupo,
    // which runs the same closed-group and PIN checks.
    Chip(
        texto,
        Canales.delUsuario(seleccionado),
        { com.zaldetec.nativa.tv.elegirGrupo(app, deportivos + lista, seleccionado, elegirGrupo) },
        Icons.Default.List,
        compacto = true,
    )
}

@Composable
private fun RowScope.AccesosTv(app: App) {
    Chip(
        "Guía",
        false,
        { app.ir(Vista.TvGuia("guia")) },
        Icons.Default.CalendarViewWeek,
        compacto = true,
    )
    Chip(
        "Deportes",
        false,
        { irADeportes(app) },
        if (Planes.tvExtras()) Icons.Default.SportsSoccer else Icons.Default.Lock,
        compacto = true,
    )
    // The source chip appears only when more than one source has channels.
    if (variasFuentes()) {
        Chip(
            rotuloFuente(),
            Canales.fuenteVista() != null,
            {
                elegirFuente(app) {
                    EstadoTv.grupo = null
                    EstadoTv.ventanas.clear()
                }
            },
            Icons.Default.Dns,
            "tv: fuente",
            compacto = true,
        )
    }
}

private fun opcionesDelCanal(
    canal: FilaCanal,
    fuente: String,
    es: Int,
    totalPos: Int,
    lista: MiLista?,
    soloFav: Boolean,
    bloqueado: Boolean,
    grupoBloqueado: Boolean,
    app: App,
    planes: Planes,
) {
    // Rows with a false condition become null and are filtered out. Disabled rows are later
    // dropped by menuEn, so with es = 0 "Subir" is missing, and with totalPos = 3 and es = 2
    // "Bajar" is missing.
    val filas = listOf(
        if (soloFav) Fila("Subir en favoritos", "subir_fav", enabled = es > 0) else null,
        if (soloFav) Fila("Bajar en favoritos", "bajar_fav", enabled = es < totalPos - 1) else null,
        if (soloFav) Fila("Mover a otra posición…", "mover") else null,
        Fila("Quitar de «Recientes»", "quitar_nav"),
        Fila("Buscar en esta fuente", "buscar"),
        Fila("Añadir a una lista…", "lista"),
        Fila("Mis listas…", "listas"),
        if (lista != null) Fila("Subir en esta lista", "lista_subir", enabled = es > 0) else null,
        if (lista != null) Fila("Bajar en esta lista", "lista_bajar", enabled = es < totalPos - 1) else null,
        if (lista != null) Fila("Mover a otra posición…", "lista_mover") else null,
        if (lista != null) Fila("Quitar de esta lista", "lista_quitar") else null,
        Fila(if (bloqueado) "Desbloquear" else "Bloquear", "bloq_canal"),
        Fila(if (grupoBloqueado) "Quitar el bloqueo al grupo" else "Bloquear grupo", "bloq_grupo"),
    ).filterNotNull()
    // After a successful step up or down, irA is set to the new position so the list scrolls and
    // focuses the moved channel.
    menuEn(app, TvMenu(canal.nombre, filas, onElegir = { accion ->
        when (accion) {
            "subir_fav" -> if (Canales.moverFavorito(fuente, -1)) EstadoTv.irA = es - 1
            "bajar_fav" -> if (Canales.moverFavorito(fuente, 1)) EstadoTv.irA = es + 1
            "mover", "lista_mover" -> EstadoTv.moviendo = fuente
            "quitar_nav" -> Canales.quitarReciente(fuente)
            "buscar" -> {
                // The channel opens in its first group of its own source, as "bloq_grupo" names it.
                // If the channel is not in that list (pos -1), nothing opens.
                val vista = "g:${canal.fuente}|${Canales.gruposDe(canal).first()}"
                // The current applied search text is passed along with the group key.
                val ls = Canales.ids(vista, EstadoTv.buscado)
                val pos = ls.indexOf(canal.id)
                // The label passed as origen comes from nombreDe with a fresh group list.
                if (pos >= 0) abrirCanal(app, ls, pos, vista, nombreDe(vista, Canales.grupos()))
            }
            "lista" -> anadirALista(app, canal)
            "listas" -> if (!Planes.tvExtras()) planes.avisar(app, Planes.Que.MIS_LISTAS) else {
                // Con el plan, se elige una de «Mis listas» y se abre como un grupo más.
                val listas = MisListas.todas()
                // The current group is preselected; this is -1 when it is not one of the user's
                // lists.
                app.lista("Mis listas", listas.map { it.nombre }, listas.indexOfFirst { it.clave == EstadoTv.grupo }, false) { i ->
                    cambiarGrupoSeleccionado(MisListas.grupos(), app, listas[i].clave)
                }
            }
            "lista_subir" -> if (lista != null && MisListas.mover(lista.id, fuente, -1)) EstadoTv.irA = es - 1
            "lista_bajar" -> if (lista != null && MisListas.mover(lista.id, fuente, 1)) EstadoTv.irA = es + 1
            "lista_quitar" -> if (lista != null) {
                // The list is changed directly, without a PIN.
                MisListas.quitar(lista.id, fuente)
                app.avisar("${tal(canal.nombre)}: fuera de la lista.")
            }
            "bloq_canal", "bloq_grupo" -> conPin(app) {
                // Both toggles run through conPin and then call Canales.olvidar. The notice text
                // uses the state before the toggle, so an unblocked group reports "bloqueado".
                if (accion == "bloq_grupo") {
                    Canales.bloquearGrupo(canal.fuente, Canales.gruposDe(canal).first(), !grupoBloqueado)
                    Canales.olvidar()
                    app.avisar(if (grupoBloqueado) "Grupo desbloqueado." else "Grupo bloqueado.")
                } else {
                    Canales.bloquearCanal(canal, !bloqueado)
                    Canales.olvidar()
                    app.avisar(tal(canal.nombre) + if (bloqueado) ": desbloqueado." else ": bloqueado.")
                }
            }
        }
    }))
}

/** Un reloj que se actualiza solo cada 30 s. */
@Composable
private fun produceReloj(): State<Long> = produceState(System.currentTimeMillis() / 1000) {
    // The first value is set immediately; later values come every 30 s. Times are in seconds since
    // the epoch.
    while (true) { delay(30_000L); value = System.currentTimeMillis() / 1000 }
}

/** El nombre de la fuente vista, o «Todas las fuentes» si no hay ninguna. */
fun rotuloFuente(): String =
    Canales.fuenteVista()?.let { Tv.de(it)?.nombre } ?: "Todas las fuentes"

/** ¿Hay más de una fuente con canales? */
fun variasFuentes(): Boolean = Tv.fuentesDeCanales().size > 1

/** El nombre que se enseña de una vista: los fijos, el de la lista propia o el del grupo. */
fun nombreDe(clave: String, grupos: List<GrupoTv>): String = when {
    // The checks run in order. A key that is not a known group falls back to the text after '|',
    // so "g:x|News" gives "News"; a key without '|' is returned whole.
    clave == Canales.FAVORITOS -> "Favoritos"
    clave == Canales.RECIENTES -> "Recientes"
    clave == Canales.TODOS -> "Todos"
    clave == Canales.BUSCAR -> "Buscar"
    clave.startsWith(Canales.DEPORTES) -> Deportes.nombreDeGrupo(clave.removePrefix(Canales.DEPORTES))
    clave.startsWith("l:") -> MisListas.deClave(clave)?.nombre ?: "?"
    else -> grupos.firstOrNull { it.clave == clave }?.nombre ?: clave.substringAfter('|')
}

/** Abre la guía en el grupo [id]. */
fun abrirGuiaTv(app: App, id: String, grupos: List<GrupoTv>) {
    EstadoGuia.grupo = id.takeIf { it == Canales.TODOS || it == Canales.FAVORITOS || it.startsWith("l:") || grupos.any { g -> g.clave == it } }
    EstadoGuia.fila = 0
    EstadoGuia.ventana.primero = 0
    app.ir(Vista.TvGuia("guia"))
}

/** La agenda de deportes, si el plan la trae. */
fun irADeportes(app: App) {
    // Without the plan's extras, the user sees the plan notice instead of the sports agenda.
    if (!Planes.tvExtras()) Planes.avisar(app, Planes.Que.DEPORTES) else app.ir(Vista.TvGuia("deportes"))
}

/** Si se ve la previa en vivo del canal enfocado (el plan y el ajuste). */
fun vistaPrevia(): Boolean = Planes.tvExtras() && Ajustes.si("tv_vista_previa", true)

/** Elige un grupo en una lista; [alElegir] recibe su clave. */
fun elegirGrupo(app: App, grupos: List<GrupoTv>, seleccionado: String, alElegir: (String) -> Unit) {
    // The current group is preselected. getOrNull ignores an index outside the list, so nothing is
    // chosen.
    app.lista("Grupos", grupos.map { it.nombre }, grupos.indexOfFirst { it.clave == seleccionado }, false) { i ->
        grupos.getOrNull(i)?.let { alElegir(it.clave) }
    }
}

/** La barra de lo emitido del programa, de su comienzo a su fin. */
@Composable
fun BarraPrograma(programa: ProgramaGuia, ahora: Long, modifier: Modifier) {
    // The fraction is elapsed time over duration, clamped to 0..1. Start 1000, end 2800 and now
    // 1450 give 450 / 1800 = 0.25. A programme with zero or negative length shows an empty bar.
    val hecho = if (programa.fin > programa.inicio)
        ((ahora - programa.inicio).toFloat() / (programa.fin - programa.inicio)).coerceIn(0f, 1f) else 0f
    Box(modifier.background(alfa(TEXTO, 30), RoundedCornerShape(2.dp))) {
        // The filled part is the pink inner box, whose width is that fraction of the track.
        Box(Modifier.fillMaxHeight().fillMaxWidth(hecho).background(ROSA, RoundedCornerShape(2.dp)))
    }
}

/** Una fila de la lista de canales: el canal, o su hueco si ya no está. */
@Composable
private fun FilaCanalTv(canales: LongArray, indice: Int, enfocado: Boolean, clave: String?, ahora: Long, medidas: Medidas) {
    // The record is looked up for every row that is drawn.
    val c = Canales.fila(canales[indice])
    if (c == null) {
        // The displayed number is indice + 1, so the first row shows 1 even when its record is
        // missing.
        FilaNoDisponible(Canales.queFalta(clave.orEmpty(), canales[indice]), indice + 1, enfocado)
        return
    }
    // A row is highlighted when its channel is the one open in the player, or the one being moved.
    val viendo = Directo.abierto?.let { it.ids.getOrNull(it.indice) } == c.id
    // medidas.movil hides the next programme in the row; the number comes from the group key and
    // the row position.
    FilaDeCanal(c, viendo || EstadoTv.moviendo == Canales.claveDe(c), ahora, medidas.movil, enfocado,
        Canales.numeroEn(clave.orEmpty(), indice, c))
}

/** Los grupos: en fila de chips en el móvil; en columna, con su lista, en pantallas grandes. */
@Composable
private fun RowScope.CalleGrupos(
    app: App, grupos: List<GrupoTv>, gruposListas: List<GrupoTv>, grupo: String, etiqueta: String,
    abrirGuia: (String) -> Unit, vertical: Boolean,
) {
    // Lists come first, so when a key exists in both lists, find in cambiarGrupoSeleccionado
    // matches the list entry.
    val todos = gruposListas + grupos
    val elegir: (String) -> Unit = { cambiarGrupoSeleccionado(todos, app, it) }
    if (!vertical) {
        ChipsGrupos(grupo, elegir, etiqueta, app, gruposListas, grupos)
        return
    }
    val m = LocalMedidas.current
    val columna = listOf(
        GrupoTv(Canales.FAVORITOS, "Favoritos", cuantos = Canales.cuantosVistos(Canales.favoritos())),
        GrupoTv(Canales.RECIENTES, "Recientes", cuantos = Canales.cuantosVistos(Canales.recientes())),
    ) + gruposListas + GrupoTv(Canales.TODOS, "Todos", cuantos = grupos.sumOf { it.cuantos }) + grupos
    val mostrarFuente = Tv.fuentesDeCanales().size > 1
    // Rows are escala * 48 + 8 tall. The menu key on a group opens the guide at that group instead
    // of selecting it.
    ListaVentana(
        "grupos", columna.size, m.escala * 48f + 8f, columna.indexOfFirst { it.clave == grupo }, EstadoTv.ventanaGrupos,
        Modifier.width(30.dp + 250.dp * m.escala).fillMaxHeight(),
        onFoco = {}, onPulsar = { elegir(columna[it].clave) }, onMenu = { abrirGuia(columna[it].clave) },
    ) { i, _ ->
        filaGrupo(columna, i, grupo, m, mostrarFuente)
    }
}

// Las opciones del menú de un canal.
private class Fila(val texto: String, val accion: String, val enabled: Boolean = true)

/**
 * A menu title, its rows and the callback that receives the chosen row's action key.
 */
private class TvMenu(val titulo: String, val filas: List<Fila>, val onElegir: (String) -> Unit)

private fun menuEn(app: App, m: TvMenu) {
    /**
     * Disabled rows are removed rather than shown greyed out. Each option passes its action key
     * back to onElegir.
     */
    app.menu(m.titulo, m.filas.filter { it.enabled }.map { f -> App.Opcion(f.texto, null) { m.onElegir(f.accion) } }, false)
}
