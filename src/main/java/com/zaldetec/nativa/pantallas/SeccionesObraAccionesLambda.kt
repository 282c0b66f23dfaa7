/*
 * Captures an Obra, a text, three callbacks, an optional progress value and two flags, and hands
 * them with the composer to one of three targets chosen by kind.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.Obra

/**
 * The three Function0 callbacks are only stored here; they run only if the target function calls
 * them, and a null progress is passed on as is.
 */
public class SeccionesObraAccionesLambda(
    private val obra: Obra,
    private val text: String,
    private val onFirst: Function0<Unit>,
    private val onSecond: Function0<Unit>,
    private val progress: Float?,
    private val flagA: Boolean,
    private val flagB: Boolean,
    private val onThird: Function0<Unit>,
    private val changed: Int,
    private val defaults: Int,
    private val kind: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, flags: Int): Unit {
        // Kind 0 calls obraActionsContent, kind 1 calls obraActionsOverlay and any other kind
        // calls obraActionsRestart.
        when (kind) {
            0 -> obraActionsContent(obra, text, onFirst, onSecond, progress, flagA, flagB, onThird, changed, defaults, composer, flags)
            1 -> obraActionsOverlay(obra, text, onFirst, onSecond, progress, flagA, flagB, onThird, changed, defaults, composer, flags)
            else -> obraActionsRestart(obra, text, onFirst, onSecond, progress, flagA, flagB, onThird, changed, defaults, composer, flags)
        }
    }
}
