package com.zaldetec.nativa.tv

import androidx.compose.runtime.monotonicFrameClock
import com.zaldetec.nativa.ui.App
import kotlin.coroutines.coroutineContext

//  Si se entra por mando (no por toque), la rejilla gana el foco.
@OptIn(androidx.compose.runtime.ExperimentalComposeApi::class)
internal suspend fun enfocarGuiaRejilla(app: App) {
	//  Espera dos fotogramas antes de buscar la rejilla.
	coroutineContext.monotonicFrameClock.withFrameNanos { }
	coroutineContext.monotonicFrameClock.withFrameNanos { }
	// If buscar returns null, focus is left unchanged.
	if (!app.nav.porToque) app.nav.buscar("guía rejilla")?.let(app.nav::enfocar)
}
