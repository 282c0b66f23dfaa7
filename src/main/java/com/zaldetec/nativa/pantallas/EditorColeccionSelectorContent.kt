/*
 * Holds three untyped values and a selection callback so a selector composable can be invoked with
 * only a composer and changed flags. What the three values mean depends on kind, and each branch
 * casts them just before the call. Values that don't match the kind therefore fail only when the
 * content is composed, not when it is built. Both flag fields are passed on alongside the
 * composer's own changed flags.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

import com.zaldetec.nativa.reproductor.Opciones
import com.zaldetec.nativa.reproductor.PlayerOptionsContent
import com.zaldetec.nativa.reproductor.SesionVideo

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

/**
 * Composable selector content; for kinds 0 and 1 the first three values are a label, the
 * options and an icon, otherwise a video session, the player options and a callback.
 */
class EditorColeccionSelectorContent(
    val first: Any,
    val second: Any,
    val third: Any,
    val onSelect: Function1<*, *>,
    val changedFlags: Int,
    val defaultFlags: Int,
    val kind: Int,
) : (Composer, Int) -> Any? {

    override fun invoke(composer: Composer, changed: Int): Any? = when (kind) {
        0 -> {
            val label = first as String
            val options = second as List<*>
            val icon = third as ImageVector
            TagSelectorContent(label, options, icon, onSelect, changedFlags, defaultFlags, composer, changed)
        }
        1 -> {
            val label = first as String
            val options = second as List<*>
            val icon = third as ImageVector
            GenreSelectorContent(label, options, icon, onSelect, changedFlags, defaultFlags, composer, changed)
        }
        else -> {
            // Every kind other than 0 or 1 lands here, so the first value must then be a
            // SesionVideo.
            val video = first as SesionVideo
            val opciones = second as Opciones
            val callback = third as Function0<*>
            PlayerOptionsContent(video, opciones, callback, onSelect, changedFlags, defaultFlags, composer, changed)
        }
    }
}
