package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarViewWeek
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.datos.Pin
import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.pantallas.pedirPin
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Campo
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Vista
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Acumula los dígitos pulsados (hasta cinco) y reinicia la espera que procesa el número tecleado.
private fun pulsarDigitoPin(
    app: App,
    texto: Ref.ObjectRef<String>,
    job: Ref.ObjectRef<Job?>,
    scope: CoroutineScope,
    state: State<*>,
    state2: State<*>,
    state3: State<*>,
    i: Int,
): Boolean {
    // Digits are taken only with no live channel open, no overlay layers and fewer than five
    // digits already typed.
    if (Directo.abierto == null && app.capas.isEmpty() && texto.element.length < 5) {
        val s = "${texto.element}$i"
        texto.element = s
        app.avisar(s)
        // Cancelling the previous job restarts the 800 ms wait on every digit, so the buffer
        // clears 800 ms after the last key, not the first.
        job.element?.cancel()
        job.element = scope.launch {
            delay(800)
            texto.element = ""
        }
        return true
    }
    // A rejected digit still counts as handled while a number is being typed, so a sixth key after
    // "12345" is swallowed rather than passed on.
    return texto.element.isNotEmpty()
}

private fun cambiarGrupoSeleccionado(list: List<GrupoTv>, app: App, it: String) {
    val cerrado = Canales.cerrado(it)
    // A group closed by the plan shows the plan notice and stops here, before any PIN check.
    if (cerrado != null) {
        Planes.avisar(app, cerrado)
        return
    }
    // With no matching group, or one lacking fuente or grupo, the lock check is skipped and the
    // group opens directly.
    val grupo = list.find { g -> g.clave == it }
    val accion = { elegirGrupoDirecto(it) }
    // Los grupos bloqueados piden el PIN si no se introdujo hace poco
    if (grupo?.fuente != null && grupo.grupo != null &&
        Canales.grupoBloqueado(grupo.fuente, grupo.grupo) &&
        Pin.hay() && !Pin.reciente()
    ) {
        // The switch runs only from the PIN callback.
        pedirPin(app, "Este grupo está bloqueado.", { accion() })
    } else {
        accion()
    }
}

private fun elegirGrupoDirecto(it: String) {
    EstadoTv.grupo = it
    EstadoTv.moviendo = null
    // Switching to "buscar" keeps the typed search; any other group clears it.
    if (it != "buscar") EstadoTv.texto = ""
    // Focus returns to the first item of the window remembered for that group, or 0 if none is
    // stored.
    EstadoTv.enfocado = EstadoTv.ventanas[it]?.primero ?: 0
}

@Composable
private fun RowScope.BarraTv(medidas: Medidas, app: App, cargando: String?) {
    if (!medidas.movil) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Tv, null, Modifier.size((medidas.escala * 26f).dp), tint = Piel.ROSA)
            Texto("TV en directo", 24f, Piel.TEXTO, FontWeight.Bold, lineas = 1)
        }
    }
    // On mobile the field fills the row minus both margins and 10, e.g. 400 - 2×16 - 10 = 358.
    val ancho = if (medidas.movil) medidas.ancho - medidas.margen * 2 - 10f else 340f
    Campo(
        "Buscar un canal",
        EstadoTv.texto,
        { EstadoTv.texto = it },
        ancho,
        descripcion = "Buscar un canal",
        icono = Icons.Default.Search,
        alConfirmar = {},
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
                    // After a source change the selected group and every stored window are
                    // dropped, so no position from the previous source carries over.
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
    for ((clave, nombre) in listOf("fav" to "Favoritos", "rec" to "Recientes", "todos" to "Todos")) {
        Chip(
            nombre,
            seleccionado == clave,
            { elegirGrupo(clave) },
            iconoFinal = if (Canales.cerrado(clave) != null) Icons.Default.Lock else null,
            compacto = true,
        )
    }
    val texto = if (Canales.delUsuario(seleccionado)) usuario else "Grupos"
    Chip(
        texto,
        Canales.delUsuario(seleccionado),
        { elegirGrupo(app, deportivos + lista, seleccionado, elegirGrupo) },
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
    // The source chip appears only when there is more than one source.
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
