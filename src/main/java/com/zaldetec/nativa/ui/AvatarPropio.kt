/*
 * Draws a round avatar for cfg: a background colour taken from Piel and Avatares, with the image
 * file for cfg loaded by Coil on top. A file that is already made is looked up directly so it can
 * be drawn on the first frame. Otherwise the file is requested in a coroutine, and the avatar
 * recomposes once the file arrives.
 */
package com.zaldetec.nativa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import coil3.compose.LocalPlatformContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import java.io.File

/**
 * El avatar propio sobre el fondo del tema con el ajuste hecho, recortado al
 * círculo.
 */
@Composable
fun AvatarPropio(cfg: String, radio: Dp) {
    val contexto = LocalContext.current
    val plataforma = LocalPlatformContext.current
    val ajuste = Piel.conAjuste(Avatares.fondoDelTema(Piel.ROSA_BASE))

    // Si ya está hecho se pinta a la primera; si no, se pide en una corrutina.
    val archivoHecho = remember(cfg) { AvataresPropios.yaHecho(contexto, cfg) }
    // Keyed on archivoHecho and cfg, so a new cfg restarts the request. Starting from archivoHecho
    // skips the imagen call whenever the file already exists.
    val archivo by produceState<File?>(archivoHecho, cfg) {
        value = archivoHecho
        if (value == null) {
            value = AvataresPropios.imagen(contexto, cfg)
        }
    }

    // Square side in pixels, kept at least 1 so the request size is never zero: a radius of 0.dp
    // gives 0 px, which becomes 1.
    val lado = with(LocalDensity.current) { radio.roundToPx().coerceAtLeast(1) }

    Box(
        modifier = Modifier
            .size(radio)
            .clip(CircleShape)
            .background(ajuste, RectangleShape),
        contentAlignment = Alignment.TopStart,
    ) {
        // Until the file is known, only the background circle shows.
        archivo?.let { f ->
            val peticion = remember(f, lado) {
                // Built again only when the file or the side changes. The cache key includes the
                // side, so the same file drawn at two sizes gets separate memory entries.
                ImageRequest.Builder(plataforma)
                    .data(f)
                    .size(lado, lado)
                    .memoryCacheKey("propio ${f.name} $lado")
                    .crossfade(true)
                    .build()
            }
            AsyncImage(
                model = peticion,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
