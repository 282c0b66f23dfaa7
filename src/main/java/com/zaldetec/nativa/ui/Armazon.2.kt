package com.zaldetec.nativa.ui

import androidx.compose.foundation.lazy.LazyListKt
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.SizeKt
import coil3.network.ConnectivityCheckerKt
import kotlin.math.MathKt

private const val SIN_NADA = 5000L

private var estabaEnVertical = false

private var vecesCine = 0

/**
 * The first field is the route. PESTANAS_MOVIL uses these same strings in a different order.
 */
private val SECCIONES = listOf(
    Seccion("inicio", "Inicio", LazyListKt.getHome(), Vista.Inicio),
    Seccion("pelicula", "Películas", MathKt.getMovie(), Vista.Peliculas),
    Seccion("serie", "Series", ConnectivityCheckerKt.getTv(), Vista.Series),
    Seccion("biblioteca", "Biblioteca", MathKt.getVideoLibrary(), Vista.Biblioteca),
    Seccion("buscar", "Buscar", SizeKt.getSearch(), Vista.Buscar),
    Seccion("explorar", "Explorar", ConnectivityCheckerKt.getExplore(), Vista.Explorar),
)

/**
 * Kept out of SECCIONES, so anything iterating that list skips the TV section.
 */
private val SECCION_TV = Seccion("tv", "TV", IconosPropios.tvDirecto, Vista.Tv)

/**
 * Reading this with no provider above it throws, so every composition using it must sit under a
 * provider of App.
 */
val LocalApp: ProvidableCompositionLocal<App> = staticCompositionLocalOf<App> { error("LocalApp no provisto") }

/**
 * Defaults to false wherever no provider sets it.
 */
val LocalEnDialogo: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

// Rutas de las pestañas de la barra inferior en móvil
internal val PESTANAS_MOVIL = listOf("inicio", "pelicula", "serie", "buscar", "biblioteca")
