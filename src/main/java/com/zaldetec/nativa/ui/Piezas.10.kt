package com.zaldetec.nativa.ui

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.Enfocable

@Composable
fun Selector(
    prefijo: String, opciones: List<String>, elegido: Int,
    alCambiar: (Int) -> Unit, anchoDp: Float? = null, grande: Boolean = true,
    etiqueta: String? = null, enabled: Boolean = true,
) {
    val app = LocalApp.current
    // An explicit etiqueta replaces the option text. An out-of-range elegido shows an empty string
    // instead of throwing.
    val texto = etiqueta ?: opciones.getOrElse(elegido) { "" }
    // Radio de las esquinas; con grande = true el control es más compacto.
    val radio = if (grande) 10.dp else 12.dp
    // The spoken label joins prefijo and the current text. A disabled selector is drawn at 35%
    // opacity and also passes enabled on, so it stays visible but cannot be pressed.
    Enfocable(
        "$prefijo: $texto",
        if (enabled) Modifier else Modifier.alfa(0.35f),
        radio,
        enabled,
        onClick = { app.lista(prefijo, opciones, elegido, onPick = alCambiar) },
    ) { _ ->
        Row(
            (if (anchoDp != null) Modifier.width(anchoDp.aEscala()) else Modifier)
                .controlOCristal(RoundedCornerShape(radio), Color(0x22FFFFFF), Piel.BORDE)
                .padding(
                    if (grande) PaddingValues(10.dp, 1.dp, 4.dp, 1.dp)
                    else PaddingValues(12.dp, 7.dp, 6.dp, 7.dp)
                ),
            horizontalArrangement = Arrangement.spacedBy(if (grande) 2.dp else 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (grande) {
                // The column fills its weight only when a fixed width is given. Otherwise it takes
                // just the text's width, so the arrow stays next to the text.
                Column(
                    Modifier.weight(1f, fill = anchoDp != null).padding(vertical = 3.dp)
                ) {
                    Texto(
                        prefijo,
                        9f,
                        Piel.TENUE,
                        lineas = 1
                    )
                    Texto(
                        texto, 12f, Piel.TEXTO,
                        FontWeight.SemiBold, lineas = 1
                    )
                }
            } else {
                Box(Modifier.weight(1f, fill = anchoDp != null)) {
                    Texto(
                        texto, 13f, Piel.TEXTO,
                        FontWeight.SemiBold, lineas = 1
                    )
                }
            }
            // The arrow size goes through aEscala like the width, so it scales with it.
            Icon(
                Icons.Rounded.ArrowDropDown, null,
                Modifier.size((if (grande) 18f else 22f).aEscala()),
                tint = Piel.TENUE
            )
        }
    }
}

/** Mientras está compuesto, cuenta la ventana de la actividad en [SinCapturasCuenta]; al salir,
 *  la descuenta. */
@Composable
private fun SinCapturas() {
    val view = LocalView.current
    // The Unit key runs the effect once per entry into composition. Each +1 has a matching -1 on
    // dispose, so overlapping instances keep the count balanced.
    DisposableEffect(Unit) {
        // Se recorre la cadena de ContextWrapper hasta dar con la actividad.
        val window = generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>().firstOrNull()?.window
        // The window is null when no Activity is found in the context chain.
        SinCapturasCuenta.poner(window, +1)
        onDispose { SinCapturasCuenta.poner(window, -1) }
    }
}
