package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Vista
import com.zaldetec.nativa.ui.alAsomar
import com.zaldetec.nativa.ui.correDeLado
import com.zaldetec.nativa.ui.filaArriba
import com.zaldetec.nativa.ui.soloALaVista

/** Foto de cada teja, por id de colección; se entrega a `onCartel`. */
private val fotosDeTeja = mutableStateMapOf<String, Any?>()

/** Fila de colecciones del catálogo (sin ocultas ni favoritas sin elementos a
 *  mano), con el título arriba y una [Teja] por colección dentro de un
 *  [NavFila] horizontal: `onCartel` recibe el nombre y la foto de la teja, y
 *  la acción navega a la vista de la colección. */
@Composable private fun FilaColecciones(app: App, titulo: String,
        onCartel: ((String, Any?) -> Unit)? = null) {
    val m = LocalMedidas.current
    val colecciones = Catalogos.leer().colecciones
        .filter { !it.oculta && (!it.fav || it.manual.isNotEmpty()) }
    // Sin colecciones que mostrar, la fila no se dibuja.
    if (colecciones.isEmpty()) return
    val hueco = LocalHuecoCabecera.current
    Column(
        // Con cabecera, la fila le informa su altura al medirse. El padding es
        // solo vertical: el margen izquierdo lo dan el título y el NavFila.
        modifier = (if (hueco != null) Modifier.onSizeChanged {
                // Reported on every size change, so the header follows the row's current measured
                // height.
                hueco.filaMide(it.height, false) }
            else Modifier).alAsomar().then(filaArriba()).soloALaVista()
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(
            modifier = Modifier.padding(start = m.margen),
            contentAlignment = Alignment.TopStart) {
            Texto(titulo, 20f, Piel.TEXTO, FontWeight.Bold)
        }
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = correDeLado(
                Modifier.fillMaxWidth(), "fila $titulo"),
        ) {
            // The row's id is the title, so two rows with the same title share an id.
            NavFila(modifier = Modifier.padding(horizontal = m.margen * 2),
                    id = titulo,
                    sepIzq = m.sepCartel) {
                for (col in colecciones) {
                    // Collections in a saga open the saga view under the key "saga:<saga>", while
                    // colours and photos are still looked up by the collection's own id.
                    val ckey = if (col.saga != null) "saga:${col.saga}" else col.id
                    val coleccion = COLECCIONES.firstOrNull { it.clave == col.id }
                    // A collection with no entry in COLECCIONES falls back to this fixed colour,
                    // and its accent to 0.
                    val color = coleccion?.a ?: 0xFF3B0764L
                    val acento = coleccion?.b ?: 0L
                    Teja(col.id, col.nombre, color, acento,
                        { onCartel?.invoke(col.nombre, fotosDeTeja[col.id]) },
                        { app.ir(Vista.ColeccionV(ckey)) })
                }
            }
        }
    }
}
