package com.zaldetec.nativa.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.zaldetec.nativa.datos.Pin
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.grupoDeCristal
import com.zaldetec.nativa.ui.tarjetaDeCristal
import com.zaldetec.nativa.ui.localMedidas
import kotlinx.coroutines.delay

@Composable
private fun PanelDelCanal(ids: LongArray, ahora: Long, modifier: Modifier) {
    val m = localMedidas.current
    // -1 means nothing is shown yet. The panel body stays empty until the first delay has elapsed,
    // and an empty ids also yields -1.
    var mostrado by remember { mutableLongStateOf(-1L) }
    // El panel sigue al canal enfocado con 180 ms de retraso.
    val quiero = ids.getOrNull(EstadoTv.enfocado.coerceIn(0, maxOf(0, ids.size - 1))) ?: -1L
    // Keying on quiero restarts the effect on each focus change, which cancels the pending delay.
    // While focus keeps moving, the panel stays on the previous channel until focus rests for 180
    // ms.
    LaunchedEffect(quiero) {
        delay(180)
        mostrado = quiero
    }
    val canal = if (mostrado >= 0L) Canales.fila(mostrado) else null
    Column(modifier.background(Piel.alfa(Piel.TEXTO, 8), RoundedCornerShape(14.dp))
        .grupoDeCristal(RoundedCornerShape(14.dp))
        .border(1.dp, Piel.BORDE, RoundedCornerShape(14.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (canal != null) {
            // A recent PIN entry lets a blocked channel show its preview, logo and guide.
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
                // indexOf is -1 when the channel is not in ids.
                val numPanel = Canales.numeroEn(grupoAct, ids.indexOf(canal.id), canal)
                Texto("$numPanel · ${canal.nombre}", 18f, Piel.TEXTO, peso = FontWeight.Bold,
                    modifier = Modifier.weight(1f, false), lineas = 2, escalar = false)
                if (canal.archivoDias > 0) Icon(Icons.Filled.History, null, Modifier.size(16.dp), tint = Piel.TENUE)
            }
            if (canal.grupo.isNotEmpty())
                Texto(Canales.gruposDe(canal).joinToString(" · "), 12f, Piel.TENUE, lineas = 1, escalar = false)
            if (canal.archivoDias > 0) {
                // One day gets its own singular wording.
                val txtArchivo = if (canal.archivoDias == 1) "Con archivo: lo emitido en el último día."
                    else "Con archivo: lo emitido en los últimos ${canal.archivoDias} días."
                Texto(txtArchivo, 11f, Piel.TENUE, lineas = 2)
            }
            if (!bloqueado) {
                val programas = Canales.ahoraYDespues(canal)
                // End is exclusive, so a programme ending exactly at ahora is no longer current.
                val ahoraP = programas.firstOrNull { it.inicio <= ahora && it.fin > ahora }
                // The next programme is the first in list order that starts at or after the
                // current one ends, or at or after now when nothing is on. The identity check
                // keeps ahoraP itself out.
                val despues = programas.firstOrNull { it !== ahoraP && it.inicio >= (ahoraP?.fin ?: ahora) }
                if (ahoraP != null) {
                    Texto("Ahora", 12f, Piel.ROSA, peso = FontWeight.Bold)
                    Texto(ahoraP.titulo, 15f, Piel.TEXTO, peso = FontWeight.SemiBold, lineas = 2, escalar = false)
                    Texto("${hora(ahoraP.inicio)} – ${hora(ahoraP.fin)}", 12f, Piel.TENUE, escalar = false)
                    BarraPrograma(ahoraP, ahora, Modifier.fillMaxWidth().height(4.dp))
                    if (ahoraP.desc.isNotEmpty())
                        Texto(ahoraP.desc, 12f, Piel.TENUE, lineas = 5, escalar = false)
                }
                if (despues != null) {
                    Texto("A continuación", 12f, Piel.TENUE, peso = FontWeight.Bold)
                    Texto("${hora(despues.inicio)} · ${despues.titulo}", 13f, Piel.TEXTO, lineas = 2, escalar = false)
                }
                if (ahoraP == null && despues == null)
                    Texto("Sin guía para este canal.", 13f, Piel.TENUE)
            } else Texto("Canal bloqueado.", 13f, Piel.TENUE)
        }
    }
}
