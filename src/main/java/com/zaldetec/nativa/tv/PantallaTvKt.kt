package com.zaldetec.nativa.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.Dir
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto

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
        // The number column is 44 wide at escala 1.
        Box(
            Modifier.width((11f * 4f * medidas.escala).dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Texto(numero.toString(), 13f, Piel.TENUE, FontWeight.SemiBold, maxLineas = 1, ajustar = false)
        }
        Box(
            Modifier
                .size((16f * 4f * medidas.escala).dp, (10f * 4f * medidas.escala).dp)
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            // A null label shows as empty text.
            Texto(etiqueta ?: "", 15f, Piel.TENUE, maxLineas = 1, ajustar = false)
            Texto("No disponible", 12f, Piel.AMARILLO, maxLineas = 1)
        }
    }
}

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

    if (canales.isEmpty()) {
        Box(modifier.padding(top = 20.dp), contentAlignment = Alignment.TopStart) {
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
    // The list is known to be non-empty here, so the range is valid; a focus index left over from
    // a longer list is pulled back to the last row.
    val enfocado = EstadoTv.enfocado.coerceIn(0, canales.size - 1)
    BoxWithConstraints(modifier) {
        // At least one row counts as visible, even when the box is shorter than a row; for
        // example, 300 of height with rows of 48 gives 6.
        val visibles = maxOf(1, (maxHeight.value / altoFila).toInt())
        val irA = EstadoTv.irA
        // Lleva la página hasta el canal pedido.
        LaunchedEffect(irA, canales.size) {
            // A null target means no pending jump. The effect also re-runs when the channel count
            // changes.
            val destino = irA ?: return@LaunchedEffect
            mostrar(lista, destino, visibles, canales.size)
            // The focus id uses the row's position inside the window, not its absolute index.
            launchEnfocar(app.nav.alcance, app, "canales ${destino - lista.primero}")
        }

        // Precarga los registros a unas filas de distancia de lo visible.
        Canales.precargar(canales, lista.primero - 5, lista.primero + visibles + 5)
        Canales.precargarGuias(canales, lista.primero - 5, lista.primero + visibles + 5)
        ListaVentana(
            id = "canales",
            total = canales.size,
            altoFila = altoFila,
            enfocadoAbsoluto = enfocado,
            lista = lista,
            modifier = Modifier.fillMaxSize(),
            alEnfocar = { enfocarCanal(it) },
            alActivar = { activarCanal(app, canales, grupo, clave, it) },
            alOpciones = { opcionesCanal(canales, app, clave, it) },
            alMover = { indice, dir -> moverCanal(clave, lista, visibles, canales, app, indice, dir) },
        ) { indice, foc ->
            FilaCanalTv(canales, indice, foc, clave, margenY, medidas)
        }
    }
}

private fun enfocarCanal(i: Int) {
    EstadoTv.enfocado = i
}

private fun activarCanal(
    app: App,
    canales: LongArray,
    grupo: String?,
    clave: String?,
    i: Int,
) {
    // While a channel is being moved, OK ends the move instead of opening the channel.
    if (EstadoTv.moviendo != null) EstadoTv.moviendo = null else abrirCanal(app, canales, i, clave, grupo)
}

private fun opcionesCanal(
    canales: LongArray,
    app: App,
    grupo: String?,
    i: Int,
) {
    // The caller passes the list key here, so `grupo` holds `clave`.
    val fila = Canales.fila(canales[i]) ?: run {
        // Sin el registro del canal solo queda quitarlo de una lista propia
        // por su id.
        val mia = MisListas.deClave(grupo) ?: return
        // The list entry may be missing for this index.
        val (id, nombre) = mia.canales.getOrNull(i) ?: return
        app.menu(nombre, listOf(App.Opcion("Quitar de la lista", Icons.Outlined.RemoveCircleOutline) {
            MisListas.quitar(mia.id, id)
        }), false)
        return
    }
    opcionesDelCanal(app, fila, grupo)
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
    val movido = EstadoTv.moviendo ?: return false
    // A horizontal key cancels the move and returns false, so normal navigation still handles it.
    if (!dir.vertical) {
        EstadoTv.moviendo = null
        return false
    }
    val sube = dir == Dir.ARRIBA
    val porMi = MisListas.deClave(clave)
    val entro = if (porMi != null) {
        MisListas.mover(porMi.id, movido, if (sube) -1 else 1)
    } else {
        Canales.moverFavorito(movido, if (sube) -1 else 1)
    }
    // The key is consumed even when the channel could not move, for example at either end.
    if (!entro) return true
    // Focus follows the moved channel one row up or down.
    val nuevo = enfocadoAbsoluto + if (sube) -1 else 1
    EstadoTv.enfocado = nuevo
    mostrar(lista, nuevo, resto, canales.size)
    launchEnfocar(app.nav.alcance, app, "canales ${nuevo - lista.primero}")
    return true
}
