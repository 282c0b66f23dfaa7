/*
 * Replays one captured set of logo drawing arguments (text, Logo, width, height, alpha, two flags,
 * changed and defaults bits) as a Composer callback.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.Logo

public class SeccionesLogoLambda(
    private val text: String,
    private val logo: Logo,
    private val width: Float,
    private val height: Float,
    private val alpha: Float,
    private val flagA: Boolean,
    private val flagB: Boolean,
    private val changed: Int,
    private val defaults: Int,
    private val kind: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, flags: Int): Unit {
        // Kind 0 goes to logoContent, kind 1 to logoFallback and any other value to logoRestart;
        // all three receive identical arguments in identical order.
        when (kind) {
            0 -> logoContent(text, logo, width, height, alpha, flagA, flagB, changed, defaults, composer, flags)
            1 -> logoFallback(text, logo, width, height, alpha, flagA, flagB, changed, defaults, composer, flags)
            else -> logoRestart(text, logo, width, height, alpha, flagA, flagB, changed, defaults, composer, flags)
        }
    }
}
