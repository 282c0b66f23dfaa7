package com.zaldetec.nativa.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CajaRellena(modifier: Modifier = Modifier, contenido: @Composable() (() -> Unit)) {
    // Caps width at 2000dp; content smaller than the box sits at its top-start corner.
    Box(modifier = modifier.widthIn(max = 2000.dp), contentAlignment = Alignment.TopStart) {
        contenido()
    }
}
