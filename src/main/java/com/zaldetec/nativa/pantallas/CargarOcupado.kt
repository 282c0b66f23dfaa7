package com.zaldetec.nativa.pantallas

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Rellena el contador de ocupación, calculado en IO. */
internal suspend fun cargarOcupado(ctx: Context, ocupa: MutableState<Long>) {
    // Assigned after withContext returns, on the caller's dispatcher; -1 means the count failed.
    val ocupado = withContext(Dispatchers.IO) { ocupadoEnHilo(ctx) }
    ocupa.value = ocupado
}
