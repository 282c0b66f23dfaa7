package com.zaldetec.nativa.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.datos.Pin
import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.pantallas.pedirPin
import com.zaldetec.nativa.pantallas.pedirPinNuevo
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Traducir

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
    // The combined list is rebuilt only when these keys change; a new groups list with the same
    // keys and counts reuses the cached result.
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
    val filaAlt = m.escala * 48f + 8f

    Column(
        Modifier.width(panelG).fillMaxHeight(),
    ) {
        // This is -1 when selGrupo matches no key in the combined list.
        val idxGSel = colGrupos.indexOfFirst { it.clave == selGrupo }
        // el nombre de la fuente solo se muestra si hay más de una fuente de canales
        val mostrarFuente = Tv.lista.count { !it.esGuia } > 1
        ListaVentana(
            key = "grupos",
            total = colGrupos.size,
            filaAlt = filaAlt,
            idxEnfocado = idxGSel,
            ventana = EstadoTv.ventanaGrupos,
            modifier = Modifier.fillMaxSize(),
            alElegir = { i -> alPulsarGrupo(colGrupos[i].clave) },
        ) { i, _ ->
            filaGrupo(colGrupos, i, selGrupo, m, mostrarFuente)
        }
    }

    // panel de canales y, en pantallas anchas, el del canal seleccionado
    NavColumna(
        Modifier.weight(1f).fillMaxHeight(), "tv canales", orden = 1,
    ) { panelCanalesContenido(app, selGrupo, origen, idx, lista, m, verSel) }
    if (m.ancha) {
        // At escala 1 this panel is 360 dp wide.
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
        // Only the first matching branch draws an icon, so Favorites, Recents and "l:" groups
        // never show the blocked-group lock here.
        when {
            g.clave == "fav" -> Icon(
                Iconos.Star, null, Modifier.size(18.dp * m.escala),
                tint = Piel.AMARILLO,
            )
            g.clave == "rec" -> Icon(
                Iconos.History, null, Modifier.size(18.dp * m.escala),
                tint = Piel.TENUE,
            )
            g.clave.startsWith("l:") -> Icon(
                Iconos.PlaylistPlay, null, Modifier.size(18.dp * m.escala),
                tint = Piel.ROSA,
            )
            // candado en los grupos bloqueados
            g.fuente != null && g.grupo != null &&
                Canales.grupoBloqueado(g.fuente, g.grupo) -> Icon(
                Iconos.Lock, null, Modifier.size(16.dp * m.escala),
                tint = Piel.TENUE,
            )
        }
        Column(Modifier.weight(1f)) {
            Texto(
                g.nombre, 14f, if (activo) Piel.TEXTO else Piel.TENUE,
                FontWeight.SemiBold,
                max = 1,
                ajustar = g.especial || g.grupo.isNullOrEmpty(),
            )
            if (mostrarFuente && g.fuente != null) {
                // If the source is not found, an empty label is shown.
                val fn = Tv.de(g.fuente)?.nombre.orEmpty()
                Texto(fn, 10f, Piel.TENUE, max = 1, ajustar = false)
            }
        }
        // candado si el grupo está cerrado; si no, el número de canales
        if (Canales.cerrado(g.clave) != null) {
            Icon(
                Iconos.Lock, null, Modifier.size(15.dp * m.escala),
                tint = Piel.TENUE,
            )
        } else {
            Texto(Tv.miles(g.cuantos), 11f, Piel.TENUE, max = 1, ajustar = false)
        }
    }
}

/** Panel central de canales (cabecera de grupo + lista). */
@Composable
private fun ColumnScope.panelCanalesContenido(
    app: App, selGrupo: String, origen: String, idx: LongArray,
    lista: VentanaLista, m: Medidas, verSel: State<Long>,
) {
    // At escala 1 each channel row is 70 high.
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
    // The plan check runs before the position is resolved, so a guide request without TV extras
    // always gets the warning.
    if (guia != null && !Planes.tvExtras()) {
        Planes.avisar(app, Planes.Que.ARCHIVO)
        return
    }
    // An out-of-range position or a missing row returns without doing anything.
    val f = Canales.fila(idx.getOrNull(pos) ?: return) ?: return
    // The PIN is asked for only when one is set, so without a PIN a blocked channel opens
    // directly.
    if (Canales.bloqueado(f) && Pin.hay() && !Pin.reciente()) {
        app.pedirPin(
            "Este canal está bloqueado.",
            { abrirDirecto(idx, pos, selGrupo, origen, guia) },
        )
        return
    }
    abrirDirecto(idx, pos, selGrupo, origen, guia)
}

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
    // Unlike abrirCanal, this path requires a PIN: if none exists, one must be created before
    // entering.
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
    // The list index is shifted by one because of the leading "all" entry. If the current source
    // is not in claves, indexOf gives -1, so the "all" entry is selected. Example: with claves [a,
    // b] and current b, the index is 2.
    val idx = if (actual == null) 0 else claves.indexOf(actual) + 1
    app.lista("Fuente", etiquetas, idx, false) { sel ->
        Canales.set("ch_fuente", claves.getOrNull(sel - 1).orEmpty())
        reconstruir()
    }
}
