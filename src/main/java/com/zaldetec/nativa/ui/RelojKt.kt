package com.zaldetec.nativa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.pantallas.horaDe
import kotlinx.coroutines.delay

/** Indica si el encabezado muestra el reloj en su esquina. */
val LocalRelojEnCabecera = compositionLocalOf { false }

@Composable
fun RelojEnCabecera(modifier: Modifier = Modifier) {
    // This renders nothing unless an ancestor provides true, since the default is false.
    if (!LocalRelojEnCabecera.current) return
    val hora = horaDeAhora()
    Texto(
        hora,
        15f,
        Piel.TEXTO,
        FontWeight.Bold,
        modifier.padding(top = 8.dp, end = 20.dp),
        1,
    )
}

/** Reloj como pastilla oscura semitransparente (para superponer sobre el video). */
@Composable
fun RelojEnPastilla(
    modifier: Modifier = Modifier,
    tamano: Float = 15f,
) {
    val hora = horaDeAhora()
    Texto(
        hora,
        tamano,
        Piel.TEXTO,
        FontWeight.Bold,
        modifier
            .background(Color(0x99000000), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 4.dp),
        1,
    )
}

/** Observa el reloj del sistema una vez por minuto y devuelve la hora actual formateada. */
@Composable
fun horaDeAhora(): String {
    // Starting from the current time lets the first frame show the hour before the loop runs.
    val ahora = produceState(initialValue = System.currentTimeMillis()) {
        while (true) {
            value = System.currentTimeMillis()
            // Espera hasta justo después del siguiente cambio de minuto.
            val espera = 60_000L - (value % 60_000L) + 50L
            delay(espera)
        }
    }
    return horaDe(ahora.value)
}
