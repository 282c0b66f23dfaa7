package com.zaldetec.nativa.pantallas

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Fuente
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Red
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Rendimiento
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.aEscala
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private val fotosDeTeja = SnapshotStateMap<String, String>()

private val filas = HashMap<String, FilaDeInicio>()

private var filasDe = -1

@Composable
private fun tejaContenido(medidas: Medidas, sobre: Boolean, modelo: String, a: Color, b: Color, icono: ImageVector, titulo: String, contenido: BoxScope, viva: Boolean) {
    Box(
        Modifier
            .size(medidas.anchoTeja, medidas.altoTeja)
            .clip(RoundedCornerShape(14.dp))
            .background(Piel.TARJETA)
    ) {
        // La foto de fondo solo se dibuja cuando la teja no está encima y ya hay una foto para su modelo.
        if (!sobre) {
            val foto = fotosDeTeja[modelo]
            if (foto != null) {
                AsyncImage(
                    model = Tmdb.imagen(foto, "w780"),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        // Degradado con los colores de la teja; translúcido si puede haber foto debajo.
        val colorA = if (sobre) a else a.copy(alpha = 0.78039217f)
        val colorB = if (sobre) b else b.copy(alpha = 0.4509804f)
        Box(
            Modifier.fillMaxSize().background(
                Brush.linearGradient(listOf(colorA, colorB), start = Offset(0f, Float.POSITIVE_INFINITY), end = Offset(Float.POSITIVE_INFINITY, 0f))
            )
        )
        Box(Modifier.align(Alignment.BottomStart).padding(start = 18.dp, bottom = 14.dp)) {
            Texto(titulo, if (medidas.movil) 20f else 26f, Piel.TEXTO, FontWeight.ExtraBold)
        }
        Icon(icono, contentDescription = null, modifier = Modifier.align(Alignment.TopEnd).padding(top = 12.dp, end = 14.dp).size(aEscala(22.dp)), tint = Color(0xCCFFFFFF))
    }
}

/** @return true mientras alguna fila de inicio todavía está buscando. */
fun algunaFilaCargando(): Boolean = filas.values.any { it.buscando }

/** Apunta cuándo falló la fila si la fuente falló sin traer nada; si no, borra la marca. */
private fun apuntarFallo(fila: FilaDeInicio, fuente: Fuente) {
    // 0 means no failure is recorded; a row that already holds works never records one.
    fila.falloEn = if (fila.obras.isEmpty() && fuente.fallo) SystemClock.elapsedRealtime() else 0L
}

/**
 * The carousel is never shown offline; the setting defaults to the catalog's conSecciones.
 */
fun conCarrusel(): Boolean = !Red.sinConexion && Ajustes.si("carrusel_portada", Catalogos.leer().conSecciones)

fun filaDe(clave: String): FilaDeInicio {
    // Si cambió el catálogo se vacían todas las filas y se tiran las portadas.
    if (filasDe != Catalogos.cambiados) {
        filas.clear()
        filasDe = Catalogos.cambiados
        Portadas.tirar()
    }
    // La fila va ligada a la huella del catálogo que la llenó.
    val k = "$clave#${Catalogos.huellaDe(clave)}"
    // With clave "estrenos" and huella 7 the key is "estrenos#7"; a new huella gets a fresh empty
    // row.
    return filas.getOrPut(k) { FilaDeInicio() }
}

fun filaMas(): Int = if (Rendimiento.ligero) 8 else 15

fun filaPrimeros(): Int = if (Rendimiento.ligero) 8 else 15

fun filaTope(): Int = if (Rendimiento.ligero) 24 else 45

private fun miListaPrimeros(): Int = if (Rendimiento.ligero) 8 else 20

/** Llena una fila vacía con su fuente, sin dejar que una cancelación la deje a medias. */
suspend fun precargarFila(clave: String, version: Int, nueva: () -> Fuente) {
    val f = filaDe(clave)
    // A row that is loading, already has works or is finished is left alone, so repeated calls do
    // nothing.
    if (f.buscando || f.obras.isNotEmpty() || f.acabada) return
    f.buscando = true
    try {
        // NonCancellable makes sure that once the fetch starts, version, fuente, obras, acabada
        // and falloEn are all written together, even if the caller is cancelled midway.
        withContext(NonCancellable) {
            // Building the source and fetching its first page run on Dispatchers.Default; the row
            // is written afterwards, back on the caller's dispatcher.
            val l = withContext(Dispatchers.Default) { nueva() }
            val nuevas = withContext(Dispatchers.Default) { l.siguientes() }
            f.version = version
            f.fuente = l
            f.obras.addAll(nuevas)
            f.acabada = !l.hayMas
            apuntarFallo(f, l)
        }
    } finally {
        // Runs even if nueva() or siguientes() throws, so algunaFilaCargando() does not stay true
        // and a later call can try again.
        f.buscando = false
    }
}
