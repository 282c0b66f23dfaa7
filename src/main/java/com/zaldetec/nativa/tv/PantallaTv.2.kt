package com.zaldetec.nativa.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.zaldetec.nativa.ui.Piel.AMARILLO
import com.zaldetec.nativa.ui.Piel.ROSA
import com.zaldetec.nativa.ui.Piel.TENUE
import com.zaldetec.nativa.ui.Piel.TEXTO
import com.zaldetec.nativa.ui.Piel.alfa
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.localMedidas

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
    val medidas = localMedidas.current
    val bloqueado = Canales.bloqueado(canal)
    // Reading this state subscribes the row, so it recomposes once the guide downloads; the value
    // itself is not used.
    @Suppress("UNUSED_VARIABLE") val puestas = Canales.guiasPuestas // recomponer al descargar la guía
    // Locked channels never look up or show guide data.
    val guias = if (!bloqueado) Canales.ahoraYDespuesSiHay(canal) else null
    // A program counts as current when inicio <= ahora < fin, so one ending exactly at ahora is
    // already over.
    val ahora2 = guias?.firstOrNull { it.inicio <= ahora && it.fin > ahora }
    // The next program must be a different entry starting at or after the current one's end, or
    // after ahora when nothing is on. For a current show running 20:00–21:00, a show starting at
    // 20:30 is skipped.
    val despues = guias?.firstOrNull { it !== ahora2 && it.inicio >= (ahora2?.fin ?: ahora) }
    Row(
        Modifier.fillMaxSize()
            .background(
                when {
                    // Focus takes priority over the resaltado tint.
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
        // A fixed-width, end-aligned box keeps channel numbers lined up across rows.
        Box(Modifier.width((44f * medidas.escala).dp), contentAlignment = Alignment.CenterEnd) {
            Texto(numero.toString(), 13f, TENUE, FontWeight.SemiBold)
        }
        Box(
            Modifier.size((64f * medidas.escala).dp, (40f * medidas.escala).dp)
                .background(alfa(TEXTO, 15), RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            if (bloqueado) {
                Icon(Lucide.Lock, null, Modifier.size((18f * medidas.escala).dp), tint = TENUE)
            } else if (canal.logo.isNotEmpty()) {
                AsyncImage(canal.logo, null, Modifier.fillMaxSize().padding(3.dp))
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // With fill = false the name takes only the width it needs, so the star and
                // archive icons sit right after it.
                Texto(canal.nombre, 15f, TEXTO, FontWeight.SemiBold, Modifier.weight(1f, fill = false))
                if (Canales.esFavorito(canal)) {
                    Icon(Lucide.Star, null, Modifier.size((14f * medidas.escala).dp),
                        tint = AMARILLO)
                }
                if (canal.archivoDias > 0) {
                    Icon(Lucide.History, Traducir.t("Con archivo"),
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
                        // The next program is only listed alongside a current one.
                        if (despues != null && !ocultarSiguiente) {
                            append(" · "); append(Traducir.t("A continuación"))
                            append(": "); append(despues.titulo)
                        }
                    },
                    12f, TENUE,
                )
                BarraPrograma(ahora2, ahora, Modifier.fillMaxWidth(0.6f).height(3.dp))
            }
        }
    }
}
