package com.zaldetec.nativa.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.modifier.ProvidableModifierLocal
import androidx.compose.ui.modifier.modifierLocalOf

private const val SIN = Long.MIN_VALUE

/** Ventana del desplazamiento vertical y horizontal del ancestro; null si no hay ninguno. */
internal val VENTANA_V: ProvidableModifierLocal<Ventana?> = modifierLocalOf {
    null
}

internal val VENTANA_H: ProvidableModifierLocal<Ventana?> = modifierLocalOf {
    null
}

/** Desplazamiento horizontal con estado recordado por clave, que publica su ventana. */
@Composable
internal fun correDeLado(modifier: Modifier, s: String): Modifier {
    val estado = desplazado(s)
    // Chaining ventana after the scroll modifier places it inside the scrolling node, so both get
    // the same remembered state.
    return modifier.horizontalScroll(estado).ventana(estado, eje = false)
}

/** Desplazamiento vertical con estado recordado por clave, que publica su ventana. */
@Composable
internal fun correVertical(modifier: Modifier, s: String): Modifier {
    val estado = desplazado(s)
    return modifier.verticalScroll(estado).ventana(estado, eje = true)
}

/** [correDeLado] y [correVertical] en forma de extensión, como los piden las pantallas. */
@Composable
@JvmName("correDeLadoExt")
internal fun Modifier.correDeLado(s: String): Modifier = correDeLado(this, s)

@Composable
@JvmName("correVerticalExt")
internal fun Modifier.correVertical(s: String): Modifier = correVertical(this, s)

fun Modifier.soloALaVista(elementoCercano: Boolean = true): Modifier {
    return then(AsomoElement(elementoCercano))
}

/**
 * eje true selects the vertical axis and false the horizontal one, as correVertical and
 * correDeLado pass it.
 */
fun Modifier.ventana(estado: ScrollState, eje: Boolean): Modifier {
    return then(VentanaElement(estado, eje))
}
