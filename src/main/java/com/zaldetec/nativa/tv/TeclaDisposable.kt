/*
 * Cleanup for a DisposableEffect: releases the shared key handler and cancels any pending Job.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

internal class TeclaDisposable(
    private val propia: (Int) -> Boolean,
    private val espera: Ref.ObjectRef<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check keeps a handler that another effect set later.
        if (CifrasTv.tecla === propia) CifrasTv.tecla = null
        espera.element?.cancel()
    }
}
